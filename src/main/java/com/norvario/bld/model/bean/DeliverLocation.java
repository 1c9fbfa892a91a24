/*
 * A courier position: address text plus latitude and longitude as strings.
 */
package com.norvario.bld.model.bean;

/**
 * 获取骑手位置用的model
 */
public class DeliverLocation {

    public String address;
    public String latitude;
    public String longitude;
}
