/*
 * Local singleton that forwards query execution and query validation to the injected
 * SearchService. Every argument, including the session keys, is passed through unchanged, and
 * results and exceptions come straight back from the delegate.
 */
package com.galroto.ctf.search.service.impl;

import com.galroto.ctf.search.service.RestrictedSearchService;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.server.apps.search.SearchResults;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

/**
 * The RestrictedSearchService wraps the SearchService and delegates
 * its calls to it.
 *
 */
@Singleton
@Local({RestrictedSearchService.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedSearchServiceImpl implements RestrictedSearchService {
	
	// This is the only state. The container injects it, and all callers share it.
	@EJB
	private SearchService mSearchHelper;


	
	@Override
	public SearchResults findIds(String queryStringObject,
			String queryStringCommentAndAttachment, String rbacQueryString,
			ObjectType objectType, boolean searchObject,
			boolean searchComments, boolean searchAttachments,
			boolean increaseNumHits, UserSessionKey... userSessionKey)
			throws SearchException, SearchQuerySyntaxException {
		// With bean-managed concurrency the container adds no locking, so concurrent calls reach
		// the delegate in parallel. The argument order is kept exactly, with searchComments placed
		// before searchAttachments.
		return mSearchHelper.findIds(queryStringObject,
				queryStringCommentAndAttachment, rbacQueryString, objectType,
				searchObject, searchComments, searchAttachments,
				increaseNumHits, userSessionKey);
	}



	@SuppressWarnings("rawtypes")
	@Override
	public void validateQueryString(String queryString,
			String queryStringCommentAndAttachment, boolean searchComments,
			boolean searchAttachments, UserSessionKey... userSessionKey)
			throws SearchException, SearchQuerySyntaxException {
		// Validation returns nothing, so a bad query is reported only through the thrown
		// SearchException or SearchQuerySyntaxException.
		mSearchHelper.validateQueryString(queryString,
				queryStringCommentAndAttachment, searchComments,
				searchAttachments, userSessionKey);
	}

}
