package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.codesearch.indexing.Index;
import com.galroto.codesearch.indexing.IndexManager;
import com.galroto.codesearch.indexing.IndexingException;
import com.galroto.codesearch.indexing.elastic.resources.BulkResource;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.rest.codesearch.entities.PostIndexRequestEntity;
import com.jalvinex.sf.server.services.scm.RepositoryDO;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

@Path("/index")
public class CodeSearchIndexController extends AbstractCodeSearchController {

    private final static Logger smLogger = Logger.getLogger(CodeSearchIndexController.class);

    @Inject CodeSearchService codeSearchService;

    /**
     * systemId must be "exsy" followed by digits, and ref must be "default" or start with
     * "heads_". Other values don't match this route.
     */
    @POST
    @Path("/{systemId:exsy(\\d+)}/{repositoryDirectory}/{ref:default|heads_.*}")
    public Response postIndex(@PathParam("systemId") String systemId,
                              @PathParam("repositoryDirectory") String repositoryDirectory,
                              @PathParam("ref") String ref,
                              PostIndexRequestEntity codeSearchEntity)
    throws SfApplicationException {
        // 1. validate entity
        codeSearchEntity.validate();

        // 2. check the request key
        verifyKey(codeSearchEntity);
        // The transaction is opened only after the key passes. It is cleared in finally, even when
        // indexing throws.
        TransactionUtil.createSystemUserTransaction();

        // 3. try to perform the indexing
        try {
            // validate systemId/repositoryDirectory - if that's bad, we'll get an exception here
            return doPostIndex(systemId, repositoryDirectory, ref, codeSearchEntity);
        } finally {
            // make sure to clear the transaction context
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Returns 409 when the repository is no longer search-enabled (its index data is deleted
     * first) or the base commit doesn't match. Returns 501 when there is no index manager.
     * Otherwise returns 200 with the bulk response.
     */
    private Response doPostIndex(String systemId,
                              String repositoryDirectory,
                              String ref,
                              PostIndexRequestEntity codeSearchEntity)
    throws SfApplicationException {

        final String indexName = configurationHelperBean.getConfiguration().getElasticCodeSearchIndexName();
        // The manager is closed by try-with-resources. A null manager means code search is not
        // configured.
        try (final IndexManager manager = codeSearchService.createIndexManager()) {
            if (manager != null) {
                final Index index = manager.openIndex(indexName);

                final RepositoryDO repositoryData = getRepositoryDO(systemId, repositoryDirectory);
                final String routing = getRouting(repositoryData);
                final String repoId = repositoryData.getId().getGuid();

                if (!repositoryData.getSearchEnabled()) {
                    // The repository was switched to not be searchable after
                    // indexing scheduled but before this request is handled.
                    // Delete the index data for the repository.
                    codeSearchService.deleteElasticIndex(repoId);

                    // Return a 409 CONFLICT to signal we are not going to
                    // do anything
                    return Response.status(Response.Status.CONFLICT).build();
                }

                final String baseCommitId = codeSearchEntity.getBaseCommitId();
                if (!confirmCommitId(baseCommitId, routing, systemId, repositoryDirectory, ref, index)) {
                    // Return a 409 CONFLICT to signal user our base commit ID does not match the highest
                    // indexed revision.
                    return Response.status(Response.Status.CONFLICT).build();
                }

                BulkResource.ResponseEntity bulkResponse;
                String actions = codeSearchEntity.getActions();
                if (actions != null && actions.length() > 0) {
                    bulkResponse = index.apply(routing, actions);
                    if (bulkResponse.hasErrors()) {
                        throw new CodeSearchException("Elasticsearch error in _bulk request for index: " + indexName);
                    }
                } else {
                    // Null or empty actions give an empty bulk response, so a request can move
                    // only the head commit.
                    bulkResponse = new BulkResource.ResponseEntity(0, false, null);
                }

                // Update the head commit revision, which must be done after
                // the _bulk update, which is idempotent.
                // Note: Technically, we cannot ensure idempotency unless the committer pre-specifies the commit id
                try {
                    final String commitId = codeSearchEntity.getCommitId();
                    if (commitId != null) {
                        // Checked again just before storing. A 409 here leaves the bulk changes
                        // applied and the stored head unchanged.
                        if (!confirmCommitId(baseCommitId, routing, systemId, repositoryDirectory, ref, index)) {
                            // Return a 409 CONFLICT to signal user our base commit ID does not match the highest
                            // indexed revision.
                            return Response.status(Response.Status.CONFLICT).build();
                        }
                        index.storeHeadCommitId(routing, systemId, repositoryDirectory, repoId, ref, commitId);
                        smLogger.info("Index " + indexName + " ref=" + ref
                                + " updated to commit: " + commitId);
                    } else if (smLogger.isDebugEnabled()) {
                        smLogger.debug("Index " + indexName + " partial update");
                    }
                } catch (IndexingException ise) {
                    throw new CodeSearchException(
                        "Indexing of " + indexName + " completed, but failed to update the head commit. " + ise.getMessage(),
                        ise);
                }

                // 200 OK
                return Response.ok().entity(bulkResponse).build();
            }
            // not configured
            return Response.status(Response.Status.NOT_IMPLEMENTED).entity("codesearch is not configured").build();
        } catch (SfApplicationException sfe) {
            // CodeSearchException is an SfApplicationException, so it passes through as is.
            // Everything else is wrapped.
            throw sfe;
        } catch (Exception e) {
            throw new CodeSearchException("Error in CodeSearchController.postIndex", e);
        }
    }

    /**
     * A null base commit skips the check. Otherwise it must equal the stored head for this ref,
     * and a ref with no stored head fails. With stored {default: "abc"} and base "abc", ref
     * "default" passes and "heads_x" fails.
     */
    private boolean confirmCommitId(final String baseCommitId,
                                    final String routing,
                                    final String systemId,
                                    final String repositoryDirectory,
                                    final String ref,
                                    final Index index)
    throws IndexingException {
        if (baseCommitId != null) {
            final Map<String,String> commitIds = // Map of ref name to commit ID
                index.getHeadCommitIds(routing, systemId, repositoryDirectory);
            if (!baseCommitId.equals(commitIds.get(ref))) {
                return false;
            }
        }
        return true;
    }
}
