package com.norvario.bld.model.bean;

/**
 * WeChat pay request signed by the server; the names match its JSON fields.
 */
public class WXSign {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
}
