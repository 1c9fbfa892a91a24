/*
 * A banner entry pairing an image address with the address it opens.
 */
package com.norvario.bld.model.bean;

public class AdvertImg {

    /**
     * 图片链接
     */
    public String imgUrl;
    /**
     * 跳转链接
     */
    public String jumpUrl;
}
