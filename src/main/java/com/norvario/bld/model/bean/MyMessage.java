/*
 * Paged message list response; each item has an id, a title, content and createTime as text.
 */
package com.norvario.bld.model.bean;

import java.util.List;

/**
 * 消息列表
 */
public class MyMessage extends BaseModel<List<MyMessage.Message>> {

    public int currentPage;
    public int totalPage;


    public static class Message {
        public int id;
        public String title;
        public String content;
        public String createTime;
    }
}
