/*
 * Result of ListUsers: a response type, a total member count and one page of username and
 * full-name pairs.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.ArrayList;
import java.util.List;

public class ListUsersResponse {

    private int mCount;

    /**
     * Starts as an empty list, so a response never filled in returns an empty list rather than
     * null.
     */
    private List<KeyValue> mListUsers = new ArrayList<KeyValue>();

    /**
     * Stays null unless set; ListUsers leaves it null for locked projects.
     */
    private ListUsersResponseType mresponseType;

    public ListUsersResponseType getResponseType() {
        return mresponseType;
    }

    public void setResponseType(ListUsersResponseType responseType) {
        this.mresponseType = responseType;
    }

    public List<KeyValue> getListUsers() {
        return mListUsers;
    }

    public void setListUsers(List<KeyValue> listUsers) {
        this.mListUsers = listUsers;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

}
