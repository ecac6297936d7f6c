/*
 * Singleton that offers search, indexing and saved search or filter operations, both locally and
 * remotely. Query and index work goes to SearchHelperBean, and saved search or filter work goes to
 * SearchOrFilterHelperBean. Operations tied to an owner look up the caller through the
 * authentication service and pass that user's key on. None of the userSessionKey varargs are
 * forwarded to either helper. At startup the bean registers an asynchronous listener for search
 * events and a synchronous event storer, and at shutdown it unregisters the listener.
 */
package com.galroto.ctf.search.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.search.ejb.impl.SearchHelperBean;
import com.galroto.ctf.search.ejb.impl.SearchOrFilterHelperBean;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.search.service.SearchServiceRemote;
import com.jalvinex.sf.common.util.StoredMessageUtil;
import com.jalvinex.sf.server.apps.search.SearchEventListener;
import com.jalvinex.sf.server.apps.search.SearchEventStorer;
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
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * DependsOn makes the two event services initialize first, because start registers listeners with
 * both. With bean-managed concurrency there is no container locking, so calls run in parallel
 * against the shared helpers.
 */
@Profiled
@Singleton
@Local({SearchService.class})
@Remote({SearchServiceRemote.class})
@DependsOn({"events-impl.jar#EventServiceImpl", "events-impl.jar#Event2ServiceImpl"})
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class SearchServiceImpl implements SearchService {
	
	// Kept in a field so that stop can unregister the same instance that start registered.
	private SearchEventListener mSearchEventListener;
	// This storer is registered with the synchronous event service, using the filter the storer
	// supplies itself.
	private SearchEventStorer mSearchEventStorer;
	
	// This helper handles all query execution, query validation and indexing calls.
	@Inject
	private SearchHelperBean mSearchHelper;
	
	// This helper handles all saved search and filter operations.
	@Inject
	private SearchOrFilterHelperBean mSearchOrFilterHelper;

	// Used to find the current user, whose id becomes the owner key for user-scoped saved search
	// calls.
	@EJB
	private AuthenticationService authService;
	
	@EJB
	private EventService eventService;
	
	@EJB
	private Event2Service event2Service;
	
    // Runs once after injection, so the event services are already available here. Each listener
    // must be created before it is registered.
    @PostConstruct
    private void start() {
		// Init and register the asynchronous search event listener
		mSearchEventListener = new SearchEventListener();
		// The topic pattern subscribes the listener to every topic that begins with
		// "SearchEvent.".
		event2Service.registerAsynchronousEventListener(
				mSearchEventListener, 1000, null,
				new String[] { "SearchEvent.*" });

		// Init and register the search event storer
		mSearchEventStorer = new SearchEventStorer();
		eventService.registerEventListener(
				mSearchEventStorer, mSearchEventStorer.getEventFilter());
	}
    
    @PreDestroy
    private void stop() {
    	// Releases the asynchronous registration made in start.
    	event2Service.unregisterAsynchronousEventListener(mSearchEventListener);
    }
    
    @Override
	public String status() throws SfApplicationException {
		// Returns a fixed string, so a successful call shows only that the bean is reachable.
		return "SearchService is thrumming along merrily...";
	}
	
	/**
	 * Searches across the given object types and returns the keys of all types that match.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map findSomething(String queryString, ObjectType[] objectTypes, ProjectPath[] projects, 
		boolean searchObject, boolean searchAttachments, boolean searchComments, boolean currentVersionsOnly,
		UserSessionKey... userSessionKey) 
		throws SearchException, SearchQuerySyntaxException, UnsearchableObjectTypeException {
		// This overload covers several object types and returns a map. The flags are passed in the
		// same order as the parameters, and userSessionKey is dropped.
		return mSearchHelper.findSomething(queryString, objectTypes, projects, 
				searchObject, searchAttachments, searchComments, currentVersionsOnly);
	}

	@Override
	public DataList findSomething(String queryString, ObjectType objectType,
			ProjectPath[] projects, boolean searchObject,
			boolean searchAttachments, boolean searchComments,
			boolean currentVersionsOnly, UserSessionKey... userSessionKey)
			throws SearchException, SearchQuerySyntaxException,
			UnsearchableObjectTypeException {
		return mSearchHelper.findSomething(queryString, objectType, projects,
				searchObject, searchAttachments, searchComments, currentVersionsOnly);
	}

	public DataList findSomething(String queryString, ObjectType objectType,
			ProjectPath[] projects, boolean searchObject,
			boolean searchAttachments, boolean searchComments,
			boolean currentVersionsOnly, boolean fetchHierarchyPath,
			UserSessionKey... userSessionKey) throws SearchException,
			SearchQuerySyntaxException, UnsearchableObjectTypeException {
		// This is the same as the single-type overload, plus fetchHierarchyPath, which goes to the
		// helper unchanged.
		return mSearchHelper.findSomething(queryString, objectType, projects,
				searchObject, searchAttachments, searchComments, currentVersionsOnly, fetchHierarchyPath);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map findByKeys(ObjectKey[] objectKeys,
			UserSessionKey... userSessionKey) throws SearchException {
		return mSearchHelper.findByKeys(objectKeys);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map findIds(String queryString, ObjectType objectType,
			UserSessionKey... userSessionKey) throws SearchException,
			SearchQuerySyntaxException {
		// Passes null for both the comment/attachment query and the RBAC query, then unwraps the
		// SearchResults and returns only its results map.
		return mSearchHelper.findIds(queryString, null, null, objectType).getResults();
	}

	@Override
	public SearchResults findIds(String queryStringObject,
			String queryStringCommentAndAttachment, String rbacQueryString,
			ObjectType objectType, boolean searchObject,
			boolean searchComments, boolean searchAttachments,
			boolean increaseNumHits, UserSessionKey... userSessionKey)
			throws SearchException, SearchQuerySyntaxException {
		// Unlike findSomething, this passes searchComments before searchAttachments, which matches
		// this method's own parameter order.
		return mSearchHelper.findIds(queryStringObject,
				queryStringCommentAndAttachment, rbacQueryString, objectType,
				searchObject, searchComments, searchAttachments, increaseNumHits);

	}


	@SuppressWarnings("rawtypes")
	@Override
	public void validateQueryString(String queryString,
			String queryStringCommentAndAttachment, boolean searchComments,
			boolean searchAttachments, UserSessionKey... userSessionKey)
			throws SearchException, SearchQuerySyntaxException {
		// The helper reports a bad query only by throwing.
		mSearchHelper.validateQueryString(queryString,
				queryStringCommentAndAttachment, searchComments,
				searchAttachments);

	}

	@Override
	public void indexObject(ObjectKey objectKey,
			UserSessionKey... userSessionKey) {
		// Always passes false as the helper's second argument, whatever the caller wants.
		mSearchHelper.indexObject(objectKey, false);
	}

	@Override
	public void indexProjectContents(ProjectKey projectKey, 
			UserSessionKey... userSessionKey) {
		mSearchHelper.indexProjectContents(projectKey);
	}

	/**
	 * Index the contents of the specified folder
	 * @param folderKey The folder
	 */
	@Override
	public void indexFolderContents(FolderKey folderKey, 
			UserSessionKey... userSessionKey) {
		mSearchHelper.indexFolderContents(folderKey);
	}
	
	@Override
	public void indexAllUsers(UserSessionKey... userSessionKey) {
		mSearchHelper.indexAllUsers();		
	}

	/**
	 * Wait for the search event queue to be empty, then check the search index queue
	 * @return True if both the event queue and the indexer queue are empty
	 */
	public boolean waitForEmptySearchQueue(UserSessionKey... userSessionKey) {
		// This waits on the event queue named "SearchQueue" first.
		boolean isEventQueueEmpty = StoredMessageUtil.waitForEmptyEventQueue("SearchQueue");
		boolean isIndexerQueueEmpty = false;
		// The index queue is checked only when the event queue has drained. For example, if events
		// are still queued, the method returns false without asking the helper about the index.
		if (isEventQueueEmpty) {
			isIndexerQueueEmpty = mSearchHelper.isEmptySearchIndex();
		}
		// Returns true only when both checks succeed.
		return (isEventQueueEmpty && isIndexerQueueEmpty);
	}
	
	/**
	 * Wait for any reopened searchers (after a commit call) to be really refreshed (live) before applying any further updates
	 */
	@Override
	public boolean waitForRefreshedSearcher(UserSessionKey... userSessionKey) {
		return mSearchHelper.waitForRefreshedSearcher();
	}
	
	/**
	 * Simple utility method to test if the search server is reachable.  You may 
	 * use this for monitoring and/or functional testing.
	 */
	@Override
	public boolean isSearchServerReachable(UserSessionKey... userSessionKey) {
		return mSearchHelper.isSearchServerReachable();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public SearchOrFilterDO createSearchOrFilter(FolderKey folderId,
			String name, String type, SearchOrFilterFieldMap fieldValuesMap,
			UserSessionKey... userSessionKey)
			throws InvalidSearchOrFilterFieldValueMapException,
			SearchOrFilterAlreadyExistsException {
		User currentUser = authService.getCurrentUserPOJO();
		// The owner always comes from the authenticated user, never from a parameter, so callers
		// cannot create saved searches for anyone else.
		return mSearchOrFilterHelper.createSearchOrFilter(new UserKey(currentUser.getId()),folderId,name,type,fieldValuesMap);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public SearchOrFilterDO updateSearchOrFilter(
			SearchOrFilterKey searchOrFilterId, String name,
			SearchOrFilterFieldMap fieldValuesMap,
			UserSessionKey... userSessionKey)
			throws InvalidSearchOrFilterFieldValueMapException,
			NoSuchObjectException {
		// Unlike create, update does not look up the current user, so ownership is left to the
		// helper.
		return mSearchOrFilterHelper.updateSearchOrFilter(searchOrFilterId, name, fieldValuesMap);
	}

	@Override
	public SearchOrFilterDO getSearchOrFilterData(
			SearchOrFilterKey searchOrFilterId, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		return mSearchOrFilterHelper.getSearchOrFilterData(searchOrFilterId);
	}

	@Override
	public SearchOrFilterList getPartialSearchOrFilterList(
			List filterKeyStrList, String saveType,
			UserSessionKey... userSessionKey) {
		// filterKeyStrList is passed through as it is, with no user lookup.
		return mSearchOrFilterHelper.getPartialSearchOrFilterList(filterKeyStrList, saveType);
	}

	@Override
	public FolderPath getSearchOrFilterFolderPath(
			SearchOrFilterKey searchOrFilterId, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		return mSearchOrFilterHelper.getSearchOrFilterFolderPath(searchOrFilterId);
	}

	@Override
	public SearchOrFilterKey getSearchOrFilterKey(FolderKey folderId,
			String name, String saveType, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		User currentUser = authService.getCurrentUserPOJO();
		// The same folder, name and type can give a different key for each caller, because the
		// lookup is made under the current user.
		return mSearchOrFilterHelper.getSearchOrFilterKey(new UserKey(currentUser.getId()),folderId,name,saveType);
	}

	@Override
	public void validate(SearchOrFilterKey searchOrFilterKey,
			UserSessionKey... userSessionKey) throws NoSuchObjectException {
		mSearchOrFilterHelper.validate(searchOrFilterKey);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Map getSearchOrFilterListMap(FolderKey folderId, String type,
			boolean showCurrentLevelOnly, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		User currentUser = authService.getCurrentUserPOJO();
		// Lists are scoped to the current user. showCurrentLevelOnly goes through unchanged.
		return mSearchOrFilterHelper.getSearchOrFilterListMap(new UserKey(currentUser.getId()),folderId,type,showCurrentLevelOnly);
	}

	@Override
	public SearchOrFilterDetailList getSearchOrFilterDetailList(
			FolderKey folderId, String type, boolean showCurrentLevelOnly,
			UserSessionKey... userSessionKey) throws NoSuchObjectException {
		User currentUser = authService.getCurrentUserPOJO();
		return mSearchOrFilterHelper.getSearchOrFilterDetailList(new UserKey(currentUser.getId()),folderId,type,showCurrentLevelOnly);
	}

	@Override
	public void deleteSearchOrFilter(SearchOrFilterKey searchOrFilterId,
			UserSessionKey... userSessionKey) throws NoSuchObjectException {
		User currentUser = authService.getCurrentUserPOJO();
		// The current user's key goes with the id, so the helper can check the deletion against
		// that owner.
		mSearchOrFilterHelper.deleteSearchOrFilter(new UserKey(currentUser.getId()), searchOrFilterId);
	}
	
    @Override
	public void copySharedSavedSearches(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
    	throws NoSuchObjectException {
        // This method takes no session argument and does no user lookup. Copying is done between
        // the two projects by the helper alone.
        mSearchOrFilterHelper.copySharedSavedSearches(sourceProjectKey, targetProjectKey);
    }


	@Override
	public String getKeyFieldNameFromObjectType(ObjectType objectType) {
		// Maps an object type to the name of its key field in the search index, using the helper's
		// logic.
		return mSearchHelper.getKeyFieldNameFromObjectType(objectType);
	}
	
	

}
