/*
 * Paged list of saved addresses; each holds contact name and mobile, province, city, district,
 * address and detail text, string coordinates, an addressId and an isDefault flag.
 */
package com.norvario.bld.model.bean;

import java.util.List;

public class ListOften extends BaseModel<List<ListOften.OftenAddress>> {
    public int currentPage;
    public int totalPage;

    public static class OftenAddress {
        public String city;
        public String province;
        public String district;
        public String mobile;
        public String name;
        public String address;
        public String longitude;
        public String latitude;
        public String detail;
        public int addressId;
        public int isDefault;
    }
}
