package com.norvario.bld.model.bean;

import java.util.List;

/**
 * Generic paged list response. The item list sits in object.
 */
public class ListModel<E> extends BaseModel<List<E>> {

    /**
     * currentPage : 1
     * totalPage : 1
     * object : []
     * code : 200
     * message : 加载完成。
     * success : true
     */

    public int currentPage;
    public int totalPage;
}
