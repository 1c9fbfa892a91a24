/*
 * Extends Order with an id, a checked flag and a type.
 */
package com.norvario.bld.model.bean;

/**
 * 外卖通道
 */

public class TakeAwayModel extends Order {
    public long takeAwayOrderId;
    public boolean checked;
    public int takeAwayType;
}
