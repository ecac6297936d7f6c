package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.AuditableEvent;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event.DocumentVersionEvent;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.search.SearchEvent;
import com.jalvinex.sf.server.types.ArtifactHistoryType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageComponentType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives notification of internal events, translates them to Search events
 */

public class SearchEventStorer implements EventListener {

    /**
     * Keys of the indexParam map that SearchEventListener reads back. Flag values are the string
     * "true" when set and absent otherwise.
     */
    public static final String DOCUMENT_VERSION = "docVersion";
    public static final String COMMENT_EXISTS = "commentExists";
    public static final String ATTACHMENT_EXISTS = "attachmentExists";
    public static final String TRANSACTION_ID = "transactionId";
    public static final String OPERATION = "operation";


    /**
     * Every event is cast to ObjectEvent. Events on project templates are ignored. Deleted
     * document versions are deindexed first, each on its own. The folder move branch must stay
     * ahead of the generic move branch, or folder moves would lose their recursion. Operations not
     * listed below are ignored.
     */
    public void notifyEvent(Event event) {

        String docVersionStr = null;
        ObjectEvent objectEvent = (ObjectEvent) event;
        String operation = objectEvent.getEventOperation();

        // check to see if the event is on a project template
        if (event instanceof AuditableEvent) {

            AuditableEvent auditEvent = (AuditableEvent) event;
            if (auditEvent.isEventOnTemplate()) {
                // nothing to do for a project template
                return;
            }
        }
        // now see if this is a document content delete event and process accordingly
        if (event instanceof DocumentVersionEvent) {
            DocumentVersionEvent documentVersionEvent = (DocumentVersionEvent) event;
            Collection<DocumentVersionKey> deletedVersions = documentVersionEvent.getDeletedVersions();
            // no need to recursively delete the doc version since delete contents comes
            // after delete doc meta data
            for (DocumentVersionKey docVersion : deletedVersions) {
                SearchEvent.requestObjectDeindex(docVersion, false);
            }
        }

        ObjectKey objId = objectEvent.getObjectId();

        if ("update".equals(objectEvent.getEventOperation()) && DocumentType.getType().equals(objectEvent.getObjectType())) {
            DocumentDO originalDO = (DocumentDO) objectEvent.getOriginalDO();
            DocumentDO updateDO = (DocumentDO) objectEvent.getUpdateDO();

            // the new version is indexed as its own entry only if the version changed
            // and the metadata did not
            if (!(originalDO.getVersionId().getGuid().equals(updateDO.getVersionId().getGuid())
                || isDocumentMetadataChanged(originalDO, updateDO))) {
                // Example: the version changes and the title stays the same, so the new version
                // guid is stored. The listener then sends "add". If the title also changed, this
                // stays null and an "update" is sent instead.
                docVersionStr = updateDO.getVersionId().getGuid();
            }
        }
        if (objectEvent.getEventOperation().equals("move") && 
            DocumentFolderType.getType().equals(objectEvent.getObjectType())) {
            // reindex this and all its descendant folders and documents
            SearchEvent.requestObjectReindex(objId, true);
        }
        else if (operation.equals("update") && DocumentType.getType().equals(objectEvent.getObjectType())) {
            // this is an update operation on a document -- if the update is a document content update, requestObjectReindex
            // will cause the Document version to be added and not updated
            DocumentDO originalDO = (DocumentDO) objectEvent.getOriginalDO();
            DocumentDO updateDO = (DocumentDO) objectEvent.getUpdateDO();
            // check to see if the version has changed or the meta data has changed
            if (!originalDO.getVersionId().getGuid().equals(updateDO.getVersionId().getGuid()) ||
                isDocumentMetadataChanged(originalDO, updateDO)) {
                // add the event info to the search event so that we can switch on it at the server
                Map<String, String> indexParam = new HashMap<String, String>(5);
                indexParam.put(OPERATION, "update");
                // May store null, and the listener treats a null docVersion as a plain update.
                indexParam.put(DOCUMENT_VERSION, docVersionStr);
                if (objectEvent.hasComment()) {
                    indexParam.put(COMMENT_EXISTS, "true");
                }
                if (objectEvent.hasAttachments()) {
                    indexParam.put(ATTACHMENT_EXISTS, "true");
                }
                // if the event occurred in a transaction store the transactionId
                String transactionId = null;
                CoreService coreService = ServiceUtil.getCoreService();
                if (coreService.hasTransactionKey()) {
                    transactionId = coreService.getTransactionKey().getGuid();
                }
                // Null when the event happened outside a transaction.
                indexParam.put(TRANSACTION_ID, transactionId);
                SearchEvent.requestObjectReindex(objId, indexParam);
            }
        }
        else if (operation.equals("update") && !DocumentType.getType().equals(objectEvent.getObjectType())) {
            // this is not an update on a document
            Map<String, String> indexParam = new HashMap<String, String>(5);
            indexParam.put(OPERATION, "update");
            // Always null in this branch, because docVersionStr is only set for document updates.
            indexParam.put(DOCUMENT_VERSION, docVersionStr);
            if (objectEvent.hasComment()) {
                indexParam.put(COMMENT_EXISTS, "true");
            }
            if (objectEvent.hasAttachments()) {
                indexParam.put(ATTACHMENT_EXISTS, "true");
            }
            // if the event occurred in a transaction store the transactionId
            String transactionId = null;
            CoreService coreService = ServiceUtil.getCoreService();
            if (coreService.hasTransactionKey()) {
                transactionId = coreService.getTransactionKey().getGuid();
            }
            indexParam.put(TRANSACTION_ID, transactionId);
            SearchEvent.requestObjectReindex(objId, indexParam);
        }
        else if (operation.equals("move")) {
            // Moves of objects other than document folders are reindexed without recursion.
            SearchEvent.requestObjectReindex(objId);
        }
        else if (operation.equals("create")) {
            SearchEvent.requestObjectIndex(objId);
        }
        else if (operation.equals("delete")) {
            SearchEvent.requestObjectDeindex(objId);
        }
    }

    /**
     * Only the version comment is compared null-safely. Title, description and flex fields must be
     * non-null on the original.
     */
    private boolean isDocumentMetadataChanged(DocumentDO originalDO, DocumentDO updatedDO) {
        return (!originalDO.getTitle().equals(updatedDO.getTitle()) 
            || !originalDO.getDescription().equals(updatedDO.getDescription()) 
            || !(originalDO.getVersionComment() == null ? 
                updatedDO.getVersionComment() == null : originalDO.getVersionComment().equals(updatedDO.getVersionComment())) 
            || !originalDO.getFlexFields().equals(updatedDO.getFlexFields()));
    }

    public EventFilter getEventFilter() {
        return new SearchEventFilter();
    }

    /**
     * Determines interesting events.
     */
    class SearchEventFilter implements EventFilter {

        /**
         * Rejects events inside a project delete, events outside the "object" and
         * "DocumentVersionEvent" categories, page components and artifact history. The category
         * check comes before the ObjectEvent casts.
         */
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.isProjectDeleteContext()) {
                // If this is a delete event that is part of a project
                // then we don't care - we will delete the entire project
                return false;
            }
            if (!event.eventInCategory("object") 
                && !event.eventInCategory("DocumentVersionEvent")) {
                return false;
            }
            if (PageComponentType.getType().equals(((ObjectEvent) event).getObjectType()) 
                || ArtifactHistoryType.getType().equals(((ObjectEvent) event).getObjectType())) {
                return false;
            }
            return true;
        }
    }
}
