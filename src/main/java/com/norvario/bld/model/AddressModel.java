package com.norvario.bld.model;

/**
 * One place in the address picker's list: the device's fix, the current choice or an address-book
 * entry. poiName is null when the place has none.
 */
public class AddressModel {
    public String poiName;
    public String address;
    public String detail;
    public double latitude;
    public double longitude;
    public String province;
    public String city;
    public String district;
    // 地址簿条目的联系人，其他来源为 null
    public String name;
    public String mobile;
}
