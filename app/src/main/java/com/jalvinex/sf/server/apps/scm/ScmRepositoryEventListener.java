/*
 * Reacts to repository folder events in two steps. First it passes create, update, delete and move
 * operations to the SCM adapter of the repository's external system. Then, if elastic code search
 * is enabled in the configuration, it deletes the repository's search index when search is
 * switched off or the repository is deleted. Events with no wrapped older-style event are dropped
 * before any transaction opens. Adapter lookup failures are logged, while search failures are
 * rethrown unchecked. The nested filter admits only folder events in the repository type's
 * category.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.codesearch.searching.SearchException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.integration.service.IntegrationService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ScmAdapter;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

public class ScmRepositoryEventListener implements AsynchronousEvent2Listener {

    private static Logger smLogger = Logger.getLogger(ScmRepositoryEventListener.class);

    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        // The null check comes before the transaction is created, so an event with nothing wrapped
        // opens no transaction at all.
        if (oldEvent != null) {
            TransactionUtil.createSystemUserTransaction();
            try {
                if (oldEvent instanceof FolderEvent) {
                    FolderEvent repoEvent = (FolderEvent) oldEvent;
                    // The adapter step runs first, so an unchecked exception from it skips the
                    // index cleanup; the two logged lookup failures do not.
                    triggerScmAdapter(repoEvent);
                    ConfigurationDO config = SfConfiguration.getConfiguration();
                    if (config.isElasticCodeSearchEnabled()) {
                        handleElasticSearch(repoEvent);
                    }
                }
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    /**
     * Decides from the repository data whether the elastic index must go. On update it is deleted
     * only when search goes from enabled to disabled, for example original true and updated false;
     * original false with updated true, or true with true, leaves it. On delete it is removed only
     * if the update object still has search enabled. Other operations never touch the index.
     */
    private void handleElasticSearch(FolderEvent repoEvent) {

        try {
            CodeSearchService codeSearchService = ServiceUtil.getCodeSearchService();

            RepositoryDO updatedRepositoryDO = (RepositoryDO) repoEvent.getUpdateDO();
            boolean searchEnabledUpdated = updatedRepositoryDO.getSearchEnabled();
            if (repoEvent.getEventOperation().equals("update")) {
                RepositoryDO originalRepositoryDO = (RepositoryDO) repoEvent.getOriginalDO();
                boolean searchEnabledOriginal = originalRepositoryDO.getSearchEnabled();
                if (searchEnabledOriginal && !searchEnabledUpdated) {
                    codeSearchService
                            .deleteElasticIndex(updatedRepositoryDO.getId().getGuid(), new UserSessionKey[0]);
                }
            } else if (searchEnabledUpdated && repoEvent.getEventOperation().equals("delete")) {
                codeSearchService.deleteElasticIndex(updatedRepositoryDO.getId().getGuid(), new UserSessionKey[0]);
            }

        } catch (SearchException e) {
            // SearchException is wrapped in the unchecked SfSystemException, so it leaves
            // notifyAsynchronousEvent after the finally block has cleared the transaction.
            throw new SfSystemException(e);
        }
    }

    /**
     * Exact, case-sensitive matches only; any other value, including null, returns false, which
     * makes triggerScmAdapter do nothing.
     */
    private boolean supportedByScmAdapter(String operation) {
        return "create".equals(operation) || "update".equals(operation)
                || "delete".equals(operation) || "move".equals(operation);
    }

    private void triggerScmAdapter(FolderEvent folderEvent) {
        String operation = folderEvent.getEventOperation();
        if (!supportedByScmAdapter(operation)) {
            return;
        }
        IntegrationService integrationService = ServiceUtil.getIntegrationService();
        try {
            ExternalSystemKey externalSystemKey = getExternalSystemKey(folderEvent);
            // The connection for the repository's external system is cast to ScmAdapter and is
            // given the whole folder event.
            ScmAdapter scmAdapter = (ScmAdapter) integrationService.getConnection(externalSystemKey,
                    new UserSessionKey[0]);
            scmAdapter.handleRepositoryEvent(folderEvent);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Unable to obtain externalSystemKey", e);
        } catch (ExternalSystemInvalidException e) {
            smLogger.warn("Unable to get scmAdapter.", e);
        }
    }

    /**
     * For a move, the repository data is loaded again from the SCM service by the event's object
     * id; other operations use the event's update object. A null result in either case becomes
     * NoSuchObjectException, which triggerScmAdapter logs.
     */
    private ExternalSystemKey getExternalSystemKey(FolderEvent folderEvent) throws NoSuchObjectException {
        RepositoryDO repoDo;
        if (folderEvent.getEventOperation().equals("move")) {
            repoDo = ServiceUtil.getScmService().getRepositoryData(
                    new RepositoryKey(folderEvent.getObjectId()), new UserSessionKey[0]);
        } else {
            repoDo = (RepositoryDO) folderEvent.getUpdateDO();
        }
        if (repoDo == null) {
            throw new NoSuchObjectException("Repository not found.");
        }

        return repoDo.getSystemId();
    }

    public static class ScmRepositoryEventFilter implements Event2Filter {
        public boolean filterPass(Event event) {
            // Both must hold: the event is a FolderEvent, and its category equals the folder-event
            // category derived from the repository type.
            return event instanceof FolderEvent
                    && FolderEvent.getEventCategory(RepositoryType.getType()).equals(event.getEventCategory());
        }

        public boolean match(Map<String, Object> properties) {
            // This filter is only going to match object-based events
            return false;
        }

    }

}
