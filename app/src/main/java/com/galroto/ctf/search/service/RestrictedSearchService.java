/*
 * Declares two search operations whose signatures match SearchService's findIds and
 * validateQueryString exactly, so a class implementing both interfaces satisfies each pair with
 * one method.
 */
package com.galroto.ctf.search.service;

import com.jalvinex.sf.server.apps.search.SearchResults;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedSearchServiceImpl session bean.
 */
public interface RestrictedSearchService {

    /**
     * The session key is a trailing vararg, so callers may leave it out and the method then
     * receives an empty array.
     */
    SearchResults findIds(String queryStringObject, String queryStringCommentAndAttachment, String rbacQueryString,
            ObjectType objectType, boolean searchObject, boolean searchComments, boolean searchAttachments,
            boolean increaseNumHits, UserSessionKey... userSessionKey) throws SearchException,
            SearchQuerySyntaxException;

    void validateQueryString(String queryString, String queryStringCommentAndAttachment, boolean searchComments,
            boolean searchAttachments, UserSessionKey... userSessionKey) throws SearchException,
            SearchQuerySyntaxException;
}
