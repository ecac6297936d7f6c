/*
 * Declares the search operations: text queries over one or several object types and projects,
 * lookup by object keys, query validation, indexing of objects, projects, folders and users, and
 * waiting on the search queues. It also declares creating, reading, listing, copying and deleting
 * saved searches and filters by folder, name and type. All methods except status,
 * copySharedSavedSearches and getKeyFieldNameFromObjectType end in a UserSessionKey vararg, so
 * callers may omit the session key. Results come back as raw Maps, DataLists or search result and
 * saved-search types.
 */
package com.galroto.ctf.search.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.apps.search.SearchResults;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.InvalidSearchOrFilterFieldValueMapException;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchOrFilterAlreadyExistsException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterDetailList;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.search.UnsearchableObjectTypeException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface of the SearchServiceImpl session bean.
 */
public interface SearchService {

    /**
     * This is the only method that declares SfApplicationException, and one of three that take no
     * session key.
     */
    String status() throws SfApplicationException;

    /**
     * Searches across the given object types and returns the keys of all types that match.
     */
    Map findSomething(String queryString, ObjectType[] objectTypes, ProjectPath[] projects, boolean searchObject,
            boolean searchAttachments, boolean searchComments, boolean currentVersionsOnly,
            UserSessionKey... userSessionKey) throws SearchException, SearchQuerySyntaxException,
            UnsearchableObjectTypeException;

    /**
     * This single-type overload returns a DataList instead of the Map of the multi-type form. Its
     * boolean order is object, attachments, comments.
     */
    DataList findSomething(String queryString, ObjectType objectType, ProjectPath[] projects, boolean searchObject,
            boolean searchAttachments, boolean searchComments, boolean currentVersionsOnly,
            UserSessionKey... userSessionKey) throws SearchException, SearchQuerySyntaxException,
            UnsearchableObjectTypeException;

    /**
     * Adds fetchHierarchyPath as a fifth boolean. Because a boolean cannot bind to the
     * UserSessionKey vararg, the number of booleans passed chooses between this method and the
     * overload above.
     */
    DataList findSomething(String queryString, ObjectType objectType, ProjectPath[] projects, boolean searchObject,
            boolean searchAttachments, boolean searchComments, boolean currentVersionsOnly, boolean fetchHierarchyPath,
            UserSessionKey... userSessionKey) throws SearchException, SearchQuerySyntaxException,
            UnsearchableObjectTypeException;

    /**
     * Returns a raw Map and declares no SearchQuerySyntaxException, since it takes keys rather
     * than a query string.
     */
    Map findByKeys(ObjectKey[] objectKeys, UserSessionKey... userSessionKey) throws SearchException;

    Map findIds(String queryString, ObjectType objectType, UserSessionKey... userSessionKey) throws SearchException,
            SearchQuerySyntaxException;

    /**
     * Takes its flags in the order object, comments, attachments, whereas findSomething takes
     * attachments before comments. Swapping them in either call compiles but searches the wrong
     * parts.
     */
    SearchResults findIds(String queryStringObject, String queryStringCommentAndAttachment, String rbacQueryString,
            ObjectType objectType, boolean searchObject, boolean searchComments, boolean searchAttachments,
            boolean increaseNumHits, UserSessionKey... userSessionKey) throws SearchException,
            SearchQuerySyntaxException;

    /**
     * Returns nothing, so an invalid query is reported only through the declared exceptions.
     */
    void validateQueryString(String queryString, String queryStringCommentAndAttachment, boolean searchComments,
            boolean searchAttachments, UserSessionKey... userSessionKey) throws SearchException,
            SearchQuerySyntaxException;

    /**
     * The indexing methods declare no checked exceptions, so a failure can reach the caller only
     * as an unchecked one.
     */
    void indexObject(ObjectKey objectKey, UserSessionKey... userSessionKey);

    void indexProjectContents(ProjectKey projectKey, UserSessionKey... userSessionKey);

    /**
     * Index the contents of the specified folder
     * @param folderKey The folder
     */
    void indexFolderContents(FolderKey folderKey, UserSessionKey... userSessionKey);

    void indexAllUsers(UserSessionKey... userSessionKey);

    /**
     * Wait for the search event queue to be empty, then check the search index queue
     * @return True if both the event queue and the indexer queue are empty
     */
    boolean waitForEmptySearchQueue(UserSessionKey... userSessionKey);

    /**
     * Wait for any reopened searchers (after a commit call) to be really refreshed (live) before applying any further updates
     */
    boolean waitForRefreshedSearcher(UserSessionKey... userSessionKey);

    /**
     * Simple utility method to test if the search server is reachable.  You may
     * use this for monitoring and/or functional testing.
     */
    boolean isSearchServerReachable(UserSessionKey... userSessionKey);

    /**
     * This is the only method that declares SearchOrFilterAlreadyExistsException. The parameter
     * named folderId is a FolderKey.
     */
    SearchOrFilterDO createSearchOrFilter(FolderKey folderId, String name, String type,
            SearchOrFilterFieldMap fieldValuesMap, UserSessionKey... userSessionKey)
            throws InvalidSearchOrFilterFieldValueMapException, SearchOrFilterAlreadyExistsException;

    /**
     * Takes no type, so this update cannot change the type of a saved search or filter.
     */
    SearchOrFilterDO updateSearchOrFilter(SearchOrFilterKey searchOrFilterId, String name,
            SearchOrFilterFieldMap fieldValuesMap, UserSessionKey... userSessionKey)
            throws InvalidSearchOrFilterFieldValueMapException, NoSuchObjectException;

    SearchOrFilterDO getSearchOrFilterData(SearchOrFilterKey searchOrFilterId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Takes a raw List of key strings plus a save type, and unlike the methods around it declares
     * no NoSuchObjectException.
     */
    SearchOrFilterList getPartialSearchOrFilterList(List filterKeyStrList, String saveType,
            UserSessionKey... userSessionKey);

    FolderPath getSearchOrFilterFolderPath(SearchOrFilterKey searchOrFilterId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    SearchOrFilterKey getSearchOrFilterKey(FolderKey folderId, String name, String saveType,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    /**
     * Returns nothing, so an unknown key is reported only through NoSuchObjectException.
     */
    void validate(SearchOrFilterKey searchOrFilterKey, UserSessionKey... userSessionKey) throws NoSuchObjectException;

    /**
     * Takes the same parameters as getSearchOrFilterDetailList below; the two differ only in their
     * result type.
     */
    Map getSearchOrFilterListMap(FolderKey folderId, String type, boolean showCurrentLevelOnly,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    SearchOrFilterDetailList getSearchOrFilterDetailList(FolderKey folderId, String type, boolean showCurrentLevelOnly,
            UserSessionKey... userSessionKey) throws NoSuchObjectException;

    void deleteSearchOrFilter(SearchOrFilterKey searchOrFilterId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Works between two projects and takes no session key.
     */
    void copySharedSavedSearches(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException;

    /**
     * Declares no exceptions and takes no session key.
     */
    String getKeyFieldNameFromObjectType(ObjectType objectType);
}
