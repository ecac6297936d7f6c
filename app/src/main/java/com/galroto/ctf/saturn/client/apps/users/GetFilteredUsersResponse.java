/*
 * Holds the filtered-users result: the matched users as key/value pairs, plus an outcome type.
 * Both stay null for an empty filter string, and only the type is set on a search syntax error.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public class GetFilteredUsersResponse {

    private List<KeyValue> mListUsers;

    private GetFilteredUsersResponseType mResponseType;

    public GetFilteredUsersResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(GetFilteredUsersResponseType responseType) {
        mResponseType = responseType;
    }

    public List<KeyValue> getListUsers() {
        return mListUsers;
    }

    public void setListUsers(List<KeyValue> listUsers) {
        mListUsers = listUsers;
    }
}
