/*
 * Lists the searchable repositories of one SCM system, most recently changed first, and attaches
 * the last-indexed commit for each ref from the code-search index. postRepositories validates the
 * entity and its request key, opens a system-user transaction, and clears it in a finally block.
 * doPostRepositories builds the response from the sorted repositories, then fills in the commit
 * maps one repository at a time. When no index manager is available it returns 501 instead of the
 * list.
 */
package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.codesearch.indexing.Index;
import com.galroto.codesearch.indexing.IndexManager;
import com.galroto.codesearch.indexing.IndexingException;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.rest.codesearch.entities.PostRepositoriesResponseEntity;
import com.galroto.ctf.rest.codesearch.entities.RequestKeyRequestEntity;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitRow;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * systemId must match exsy followed by digits, for example exsy1001; other values do not match
 * this path.
 */
@Path("/{systemId:exsy(\\d+)}/repositories")
public class SearchableRepositoriesController extends AbstractCodeSearchController {

    private final static Logger smLogger = Logger.getLogger(SearchableRepositoriesController.class);

    private static final String SORT_BY_LASTCOMMITDATE = "lastCommitDate";

    @POST
    public Response postRepositories(@PathParam("systemId") String systemId,
                                     RequestKeyRequestEntity entity)
    throws SfApplicationException {
        // validate request data
        entity.validate();

        // 1. check the request key
        verifyKey(entity);
        // The transaction is opened only after the key check passes, so a rejected request never
        // gets one; the finally below clears it whether the listing succeeds or throws.
        TransactionUtil.createSystemUserTransaction();

        // 2. list the searchable repositories
        try {
            // validate systemId - if that's bad, we'll get an exception here
            return doPostRepositories(systemId, entity);
        } finally {
            // make sure to clear the transaction context
            TransactionUtil.clearTransactionContext();
        }
    }

    private Response doPostRepositories(String systemId,
                                        RequestKeyRequestEntity entity)
    throws SfApplicationException {
        ExternalSystemKey systemKey = new ExternalSystemKey(systemId);
        RepositoryList repos = scmService.listRepositories(systemKey);
        // A null or empty list yields an empty response rather than an error.
        List<RepositoryDO> repositories = repos != null && repos.size() > 0
                ? getSortedRepositories(repos) : new ArrayList<>(0);

        PostRepositoriesResponseEntity result =
                PostRepositoriesResponseEntity.fromRepositoryList(repositories);

        final String indexName =
                configurationHelperBean.getConfiguration().getElasticCodeSearchIndexName();
        // createIndexManager may return null; try-with-resources skips closing a null resource, so
        // the null check inside is enough.
        try (final IndexManager manager = codeSearchService.createIndexManager()) {
            if (manager != null) {
                final Index index = manager.openIndex(indexName);
                for (PostRepositoriesResponseEntity.RepositoryEntity re : result) {
                    // Only the last path segment is passed to the index lookup: /svn/repos/proj
                    // gives proj.
                    final String repositoryDirectory = new File(re.getRepositoryDirectory()).getName();
                    // The entity id is passed as the routing key for the lookup.
                    final String routing = re.getId();
                    // A failed lookup leaves that repository's commits unset and moves on, so one
                    // unindexed repository does not fail the whole list.
                    try {
                        Map<String,String> commitIds = // Map of ref name to commit ID
                            index.getHeadCommitIds(routing, systemId, repositoryDirectory);
                        re.setLastIndexedCommits(commitIds);
                    } catch (IndexingException ise) {
                        // Any lookup error is an indication that the repository hasn't been indexed.
                        smLogger.debug("Unable to lookup head commit ID", ise);
                    }
                }
            } else {
                // not configured
                return Response.status(Response.Status.NOT_IMPLEMENTED).entity("codesearch is not configured").build();
            }
        } catch (SfApplicationException sfe) {
            // Application exceptions pass through unchanged; anything else is wrapped in
            // CodeSearchException.
            throw sfe;
        } catch (Exception e) {
            throw new CodeSearchException("Error in CodeSearchController.postIndex", e);
        }

        // 200 OK
        return Response.ok().entity(result).build();
    }

    /**
     * Keeps only rows flagged search-enabled and loads each full record. If the newest commit is
     * later than the row's last-modified date, that commit date is copied into the record. The
     * list is then sorted newest first.
     */
    private List<RepositoryDO> getSortedRepositories(
            RepositoryList repoList)
    throws SfApplicationException {
        List<RepositoryDO> repositories = new ArrayList<>(repoList.size());
        for (Object rRowObj : repoList) {
            RepositoryRow rRow = (RepositoryRow) rRowObj;
            if (rRow.getIsSearchEnabled()) {
                RepositoryKey repoKey = new RepositoryKey(rRow.getId());
                RepositoryDO repoData = scmService.getRepositoryData(repoKey);
                repositories.add(repoData);
                try {
                    CommitList commitList =
                        scmService.listRecentCommits(rRow.getPath(), 1);
                    if (commitList != null && !commitList.isEmpty()) {
                        CommitRow cr = (CommitRow) commitList.iterator().next();
                        // If the row was last modified on day 10 and the newest commit is from day
                        // 12, the record gets day 12; a commit from day 8 leaves the date
                        // unchanged.
                        if (cr.getDateCreated().after(rRow.getDateLastModified())) {
                            repoData.setLastModifiedDate(cr.getDateCreated());
                        }
                    }
                } catch (RBACPermissionDeniedException e) {
                    // A permission denial is only logged: the repository was already added, so it
                    // stays in the list with its stored date.
                    smLogger.warn(
                        "Unable to sort searchable repositories by last commit date.", e);
                }
            }
        }
        // Sort by last modified date, most recent first; it holds the
        // last commit date where that one is later.
        Collections.sort(repositories,
            new Comparator<RepositoryDO>() {
                // Comparing r2 against r1 reverses the natural order, so the latest date comes
                // first.
                public int compare(RepositoryDO r1, RepositoryDO r2) {
                    return r2.getLastModifiedDate()
                        .compareTo(r1.getLastModifiedDate());
                }
            }
        );
        return repositories;
    }
}
