/*
 * Generic response envelope: status code, message, success flag and a typed payload object.
 */
package com.norvario.bld.model.bean;

public class BaseModel<T> {

    public int code;
    public String message;
    public boolean success;
    public T object;

}
