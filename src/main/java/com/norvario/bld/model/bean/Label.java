/*
 * Wraps one text label.
 */
package com.norvario.bld.model.bean;

public class Label {
    public String label;
}
