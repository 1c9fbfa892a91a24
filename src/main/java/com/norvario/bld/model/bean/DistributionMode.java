/*
 * A delivery mode option: display name plus its integer type iType.
 */
package com.norvario.bld.model.bean;

public class DistributionMode {


    /**
     * name : 市内闪送
     * iType : 1
     */

    public String name;
    public int iType;

}
