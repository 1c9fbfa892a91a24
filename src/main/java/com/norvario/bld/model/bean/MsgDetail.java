/*
 * Full record of one message, with numeric type and status and createTime as a long number.
 */
package com.norvario.bld.model.bean;

/**
 * 消息详情
 */
public class MsgDetail {
    public int id;
    public int userId;
    public String title;
    public String content;
    public String briefIntroduction;
    public String url;
    public int type;
    public int status;
    public long createTime;

    //消息列表中的位置，用于删除数据
    public int index;

}
