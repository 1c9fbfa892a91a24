/*
 * A discount application record: id, name, examineBiz code and a numeric updateTime.
 */
package com.norvario.bld.model.bean;

public class DiscountApply {

    public int id;
    public String name;
    /**
     * 安排类型 20000:升重商家折扣方案
     */
    public String examineBiz;

    public long updateTime;
}
