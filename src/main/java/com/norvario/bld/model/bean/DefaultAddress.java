/*
 * A contact address with region parts, coordinates held as strings, and an isDefault flag.
 */
package com.norvario.bld.model.bean;

public class DefaultAddress {
    public String name;
    public String mobile;
    public String address;
    public String detail;
    public String province;
    public String city;
    public String district;
    public String latitude;
    public String longitude;
    public int isDefault;
}
