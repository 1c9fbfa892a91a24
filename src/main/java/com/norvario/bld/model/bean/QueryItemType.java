/*
 * An item type option: numeric id and display name.
 */
package com.norvario.bld.model.bean;

public class QueryItemType {

    /**
     * itemTypeId : 1
     * itemTypeName : 中件
     */

    public int itemTypeId;
    public String itemTypeName;
}
