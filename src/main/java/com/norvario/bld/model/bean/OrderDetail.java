/*
 * Response wrapping a single Order, plus page counters.
 */
package com.norvario.bld.model.bean;

public class OrderDetail extends BaseModel<Order> {

    public int currentPage;
    public int totalPage;
}
