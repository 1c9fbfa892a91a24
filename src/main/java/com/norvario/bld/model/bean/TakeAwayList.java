/*
 * Paged list of TakeAwayModel items, plus a token status and a discount.
 */
package com.norvario.bld.model.bean;

public class TakeAwayList extends ListModel<TakeAwayModel> {

    public int takeAwayTokenStatus;

    public int discount;
}
