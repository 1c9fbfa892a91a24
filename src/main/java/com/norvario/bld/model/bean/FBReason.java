/*
 * Holds a single feedback reason string.
 */
package com.norvario.bld.model.bean;

public class FBReason {
    /**
     * 反馈原因
     */
    public String reason;
}
