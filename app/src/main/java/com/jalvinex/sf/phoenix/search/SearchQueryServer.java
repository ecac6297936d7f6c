package com.jalvinex.sf.phoenix.search;

import com.jalvinex.sf.server.apps.search.SearchResults;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectType;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the search query server, bound as "SearchQueryServer" in the RMI
 * registry of the configured search host and port. It runs queries against the search index.
 */
public interface SearchQueryServer extends Remote {

    /**
     * Answers when the server is up.
     *
     * @throws RemoteException if it cannot be reached
     */
    void ping() throws RemoteException;

    /**
     * Finds the objects of one type matching a query and returns a key field of each.
     *
     * @param queryStringObject the query on the objects' own fields
     * @param queryStringCommentAndAttachment the query on their comments and attachments
     * @param queryStringRBAC the query limiting the result to what the user may see
     * @param objectType the type of the objects
     * @param keyFieldName the field identifying the objects
     * @param returnFieldName the field whose values are returned
     * @param searchObject whether the objects' own fields are searched
     * @param searchComments whether their comments are searched
     * @param searchAttachments whether their attachments are searched
     * @param increaseNumHits whether more hits than the usual maximum are returned
     * @return the values found and the number of hits
     * @throws RemoteException if the server cannot be reached
     * @throws SearchQuerySyntaxException if a query is not valid
     */
    SearchResults findFieldValues(String queryStringObject, String queryStringCommentAndAttachment,
            String queryStringRBAC, ObjectType objectType, String keyFieldName, String returnFieldName,
            boolean searchObject, boolean searchComments, boolean searchAttachments, boolean increaseNumHits)
            throws RemoteException, SearchQuerySyntaxException;

    /**
     * Checks the syntax of queries without running them.
     *
     * @param queryStringObject the query on the objects' own fields
     * @param queryStringCommentAndAttachment the query on their comments and attachments
     * @param searchComments whether comments would be searched
     * @param searchAttachments whether attachments would be searched
     * @throws RemoteException if the server cannot be reached
     * @throws SearchQuerySyntaxException if a query is not valid
     */
    void validateQueryString(String queryStringObject, String queryStringCommentAndAttachment,
            boolean searchComments, boolean searchAttachments) throws RemoteException, SearchQuerySyntaxException;

    /**
     * Waits until the searcher sees the latest index changes.
     *
     * @return true if it does
     * @throws RemoteException if the server cannot be reached
     */
    boolean waitForRefreshedSearcher() throws RemoteException;
}
