/*
 * Response whose payload lists cities, each with a name and its areas, given as id and name.
 */
package com.norvario.bld.model.bean;

import java.util.List;

public class CityModel extends BaseModel<List<CityModel.Data>> {
    public static class Data {
        public List<Areas> areas;
        public String name;
    }

    public static class Areas {
        public int areaId;
        public String name;
    }
}
