/*
 * Declares the code-search operations: queries that return rows or raw search results, highlight
 * lookup for chosen documents, index removal and index data per repository, and creation of an
 * index manager. Every method takes the session key as a trailing varargs parameter, so a caller
 * may omit it.
 */
package com.galroto.ctf.codesearch.service;

import com.galroto.codesearch.indexing.IndexManager;
import com.galroto.codesearch.searching.SearchException;
import com.galroto.codesearch.searching.SearchResult;
import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataList;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface of the CodeSearchServiceImpl session bean.
 */
public interface CodeSearchService {

    CodeSearchDataList<CodeSearchDataRow> search(String query, int limit, UserSessionKey... sessionKey)
            throws Exception;

    /**
     * projectNames is a raw List, so the compiler does not check its element type.
     */
    CodeSearchDataList<CodeSearchDataRow> search(List projectNames, String query, String language, int limit,
            UserSessionKey... sessionKey) throws Exception;

    /**
     * Declares only SearchException, unlike the SearchResult methods, which also declare
     * SfApplicationException.
     */
    void deleteElasticIndex(String repositoryId, UserSessionKey... sessionKey) throws SearchException;

    SearchResult search(String queryString, String docType, String field, List<String> values, int numFragments,
            int limit, UserSessionKey... sessionKey) throws SearchException, SfApplicationException;

    /**
     * Differs from the overload above only by the extensions and notExtensions arrays.
     */
    SearchResult search(String queryString, String docType, String field, List<String> values, String[] extensions,
            String[] notExtensions, int numFragments, int limit, UserSessionKey... sessionKey) throws SearchException,
            SfApplicationException;

    /**
     * Returns highlight text for the specified snippets in the code-search index
     */
    SearchResult getHighlights(List<String> documentIds, String query, String field, List<String> values,
            String[] extensions, String[] notExtensions, int numFragments, UserSessionKey... sessionKey)
            throws SearchException, SfApplicationException;

    Map<String, String> getIndexData(RepositoryDO repo, UserSessionKey... sessionKey) throws SfApplicationException;

    /**
     * Declares no checked exception, so callers need no try block for it.
     */
    IndexManager createIndexManager(UserSessionKey... sessionKey);
}
