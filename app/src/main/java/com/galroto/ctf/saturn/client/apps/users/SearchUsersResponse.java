package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * Both fields stay null when the search text is empty. listUsers is null on Error and empty for an
 * unknown field name.
 */
public class SearchUsersResponse {

    /** searched users list */
    private List<KeyValue> mListUsers;
    /** searched response type */
    private SearchUsersResponseType mResponseType;
    
    
    /**
     * @return the responseType
     */
    public SearchUsersResponseType getResponseType() {
        return mResponseType;
    }
    
    /**
     * @param responseType the responseType to set
     */
    public void setResponseType(SearchUsersResponseType responseType) {
        mResponseType = responseType;
    }
    
    /**
     * @return the listUsers
     */
    public List<KeyValue> getListUsers() {
        return mListUsers;
    }
    
    /**
     * @param listUsers the listUsers to set
     */
    public void setListUsers(List<KeyValue> listUsers) {
        mListUsers = listUsers;
    }

}
