/*
 * Turns asynchronous search events into index requests and sends them over RMI to a remote
 * SearchIndexServer. notifyAsynchronousEvent maps the event operation to an add, update or delete
 * action. It then calls indexObject for the object and, for recursive project or document folder
 * events, for every folder or item found by query. indexObject builds IndexRequest objects, and
 * processIndexRequest fills them with an XML export of the object before
 * sendRequestToIndexingServer delivers them. The export handle cache and the RMI stub are instance
 * state, created lazily and shared by all calls on the same listener.
 */
package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.applicationexport.service.ApplicationExportService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.phoenix.search.SearchIndexServer;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.applicationexport.ApplicationExportHandle;
import com.jalvinex.sf.server.services.applicationexport.CouldNotExportException;
import com.jalvinex.sf.server.services.applicationexport.ExportDO;
import com.jalvinex.sf.server.services.applicationexport.ExportResult;
import com.jalvinex.sf.server.services.applicationexport.NoSuchExportHandleException;
import com.jalvinex.sf.server.services.applicationexport.UnsupportedTransformationException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.search.SearchEvent;
import com.jalvinex.sf.server.types.AttachmentType;
import com.jalvinex.sf.server.types.CommentType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageComponentType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives notification of internal events, translates them to index modification requests and hands them off to the SearchIndexServer.
 *
 */
public class SearchEventListener implements AsynchronousEvent2Listener {

    private static final Logger smLogger = Logger.getLogger(SearchEventListener.class);

    /**
     * Cache from ObjectType to ApplicationExportHandle, filled lazily by processIndexRequest the
     * first time a type is exported; nothing in this class removes entries.
     */
    private Map mExportHandles = new HashMap();

    /**
     * isNewItem treats an item whose version equals this value as newly created.
     */
    private static final int ITEM_INITIAL_VERSION = 100;
    /**
     * RMI stub, looked up on first send and replaced after each failed send attempt.
     */
    private SearchIndexServer mSearchIndexingServer = null;
    /**
     * Upper bound on delivery attempts for one request in sendRequestToIndexingServer.
     */
    private static final int MAX_INDEXING_TRIES = 3;
    /**
     * Pause in milliseconds (15 * 1000 = 15000) used between RMI lookups and between failed send
     * attempts.
     */
    public static final long PHOENIX_SERVER_CHECK_DELAY = 15 * 1000;

    /**
     * Attaches exported object data to the request, unless it is a delete, and then sends it.
     * Several early returns drop the request entirely, so nothing reaches the index server in
     * those cases.
     */
    private void processIndexRequest(SfKey id, IndexRequest indexRequest) throws SearchServerException {
        if (indexRequest.getObjectType() == null) {
            smLogger.error("Received indexRequest with null object type");
            return;
        }

        // Delete requests skip the export step and go straight to sendRequestToIndexingServer with
        // no object data.
        if (!"delete".equals(indexRequest.getIndexAction())) { // delete requests do not carry a payload to export
            // Does the indexRequest object carry any data to export?
            ApplicationExportHandle exportHandle = (ApplicationExportHandle) mExportHandles.get(indexRequest.getObjectType());

            // Cache miss: the registry is asked for a handle name and the handle is fetched from
            // the export service.
            if (exportHandle == null) { // this is the first time we encountered this object type
                ApplicationRegistryService applicationRegistryService = ServiceUtil.getApplicationRegistryService();
                String handleName = applicationRegistryService.getExportHandleName(indexRequest.getObjectType());

                // Object types with no registered export handle are skipped without logging and
                // without contacting the index server.
                if (handleName == null) {
                    return;
                }
                ApplicationExportService applicationExportService = ServiceUtil.getApplicationExportService();
                try {
                    exportHandle = applicationExportService.getHandle(indexRequest.getObjectType().getApplicationName(), handleName);
                    // A handle is cached only after getHandle succeeds, so a
                    // NoSuchExportHandleException leads to a fresh lookup the next time the same
                    // type arrives.
                    mExportHandles.put(indexRequest.getObjectType(), exportHandle);
                } catch (NoSuchExportHandleException e) {
                    smLogger.error("NoSuchExportHandleException while attempting to index " + indexRequest.getObjectType().toString());
                    return;
                }
            }
            HashMap optionsMap = new HashMap();
            ObjectKey objId = indexRequest.getObjectKey();
            ObjectType objType = indexRequest.getObjectType();

            // The object's GUID under "id" identifies the object for doExport; extra parameters
            // are added under "additionalIndexParameters" only when present.
            optionsMap.put("id", objId.getGuid());

            // the exportOptions param is a hashmap containing additional key-value pairs used in doExport
            Map addParam = indexRequest.getAdditionalIndexParameters();
            if (addParam != null) {
                // There are some additional params for this indexRequestObject.
                // Add it to the list of options
                optionsMap.put("additionalIndexParameters", addParam);
            }

            ExportResult exportResult = null;
            try {
                exportResult = exportHandle.doExport(optionsMap);
                // A null export result drops the request.
                if (exportResult == null) {
                    return;
                }
                // An empty result is still translated and sent, except for a comment or attachment
                // request on an item at its initial version.
                if (exportResult.isEmpty()) {
                    // The export doc returned contains no items. If we are trying to add a comment for
                    // a new item, return since the Item was gotten from an item add event and it will be handled a result of that.
                    if ((objType instanceof CommentType || objType instanceof AttachmentType) &&
                            objId instanceof ItemKey && isNewItem((ItemKey) objId)) {
                        return;
                    }
                }
            } catch (CouldNotExportException e) {
                smLogger.error("CouldNotExportException while attempting to index " + indexRequest.getObjectType().toString());
                return;
            }
            // Converts the export result to XML; an UnsupportedTransformationException is logged
            // and the request is dropped.
            ExportDO exportResultXmlRepresentation;
            try {
                // an XML representation of the exportResult
                exportResultXmlRepresentation = exportResult.translate("xml", null);
            } catch (UnsupportedTransformationException e) {
                smLogger.error("UnSupportedTransformationException while attepting to index "
                    + indexRequest.getObjectType().toString());
                return;
            }
            // add the XML representation of the exportResult to the indexRequest, which will be passed to
            // the search indexing server                       
            indexRequest.setObjectData(exportResultXmlRepresentation);
        }
        // Reached by delete requests and by successfully exported add or update requests.
        sendRequestToIndexingServer(id, indexRequest);
    }

    /**
     * Reports true only when the item exists and its version equals ITEM_INITIAL_VERSION. A
     * missing item gives false, so processIndexRequest still sends the empty export.
     */
    private boolean isNewItem(ItemKey itemKey) {
        CoreService coreService = ServiceUtil.getCoreService();

        try {
            Item item = coreService.getItem(itemKey);
            return item.getVersion() == ITEM_INITIAL_VERSION;
        } catch (NoSuchObjectException e) {
            return false;
        }
    }

    /**
     * Delivers the request with at most MAX_INDEXING_TRIES attempts and blocks the calling thread
     * during every wait.
     */
    private void sendRequestToIndexingServer(SfKey id, Serializable indexRequest) {
        if (mSearchIndexingServer == null) {
            // On first use this blocks in waitAndGetSearchIndexingServer until a server answers
            // ping.
            mSearchIndexingServer = waitAndGetSearchIndexingServer();
        }

        int numTries = 0;
        // Example: if the first call throws RemoteException, the thread sleeps 15000 ms, looks the
        // server up again and tries a second time. If all three attempts fail, the loop ends and
        // the request is given up with only the error logs.
        while (numTries < MAX_INDEXING_TRIES) {
            try {
                numTries++;
                mSearchIndexingServer.processIndexRequest(id.getGuid(), indexRequest);
                break;
            } catch (RemoteException e) {
                smLogger.error("Error sending indexing request to server [" + id.getGuid() + "]: " + indexRequest);

                try {
                    // wait another 15 seconds on connection error
                    Thread.sleep(PHOENIX_SERVER_CHECK_DELAY);
                    mSearchIndexingServer = waitAndGetSearchIndexingServer();
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag and abandons this request without further
                    // attempts.
                    Thread.currentThread().interrupt();
                    return;
                }
            } catch (SearchServerException e) {
                smLogger.error("Error sending indexing request to server [" + id.getGuid() + "]: " + indexRequest);

                try {
                    // wait another 15 seconds on connection error
                    Thread.sleep(PHOENIX_SERVER_CHECK_DELAY);
                    mSearchIndexingServer = waitAndGetSearchIndexingServer();
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Only events carrying an old event are processed, and that old event must be a SearchEvent.
     * The object is indexed first, then recursive project or document folder events fan out to
     * their contents, all inside one system user transaction.
     */
    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        if (oldEvent != null) {
            // find the right operation for this event
            SearchEvent searchEvent = (SearchEvent) oldEvent;
            ObjectKey objectId = searchEvent.getObjectKey();
            ObjectType objectType = objectId.getObjectType();
            boolean recursive = searchEvent.isRecursive();
            String objectAction;
            Map<String, String> indexParam = searchEvent.getIndexParam();

            // Maps operations: "index" becomes add, "deindex" becomes delete, and "reindex"
            // becomes add or update. Any other value throws before a transaction is created.
            if ("index".equals(searchEvent.getEventOperation())) {
                objectAction = "add";
            }
            else if ("reindex".equals(searchEvent.getEventOperation())) {
                // Check if the event's indexParam map contains an entry for the docVersion -- if so, this is a document version add
                // and we need to send a AddIndexRequest not a UpdateIndexRequest
                if (indexParam != null && indexParam.get(SearchEventStorer.DOCUMENT_VERSION) != null) {
                    // SearchEventStorer puts DOCUMENT_VERSION into update maps even when its value
                    // is null, so only a non-null version string selects add here.
                    objectAction = "add";
                } 
                else {
                    objectAction = "update";
                }
            }
            else if ("deindex".equals(searchEvent.getEventOperation())) {
                objectAction = "delete";
            }
            else {
                // this cannot happen!
                throw new SfSystemException("Unknown search event operation: " + searchEvent.getEventOperation());
            }
            // Opened before any query or index call; the finally block clears the context on both
            // success and exceptions.
            TransactionUtil.createSystemUserTransaction();
            try {
                // Only the root object receives indexParam. Descendants go through the
                // four-argument overload with null parameters, so indexObject always issues
                // comment and attachment requests for descendant items.
                indexObject(id, objectId, objectType, objectAction, indexParam);
                // Types are compared by name, so recursion applies only when the root key's type
                // name matches the project type or the document folder type.
                if (recursive && objectType.getObjectTypeName().equals(ProjectType.getType().getObjectTypeName())) {
                    smLogger.debug("will index all the project content");
                    // get all folders and index them
                    Query folderQuery = new Query();
                    FolderFields folderFields = new FolderFields();
                    FieldElement folderIdElement = folderQuery.addMember(folderFields.id(), "folderId");
                    FieldElement folderDeletedElement = folderQuery.addMember(folderFields.deleted(), "folderIsDeleted");
                    FieldElement folderProjectIdElement = folderQuery.addMember(folderFields.project().id(), "folderProjectId");
                    // Selects every folder whose project id equals the project's GUID, including
                    // deleted ones, together with its deleted flag.
                    folderQuery.addWhere(new EqualityClause(folderProjectIdElement, EqualityClause.EQUALS, objectId.getGuid()));
                    folderQuery.addSelect(folderIdElement);
                    folderQuery.addSelect(folderDeletedElement);
                    DataList folderList = folderQuery.execute();
                    DataListIterator folderListIterator = folderList.getListIterator();
                    smLogger.debug("will index " + folderList.size() + " folders");
                    while (folderListIterator.next()) {
                        FolderKey folderKey = (FolderKey) folderListIterator.getKey("folderId");
                        // index the folder
                        if (folderListIterator.getBoolean("folderIsDeleted")) {
                            // Deleted folders are removed from the index regardless of the event's
                            // action, so a project reindex also clears stale folder entries.
                            indexObject(id, folderKey, folderKey.getObjectType(), "delete");
                        }
                        else {
                            indexObject(id, folderKey, folderKey.getObjectType(), objectAction);
                        }
                    }
                    smLogger.debug("done index all the project folders");
                    // get all items and index them
                    Query itemQuery = new Query();
                    ItemFields itemFields = new ItemFields();
                    FieldElement itemIdElement = itemQuery.addMember(itemFields.id(), "itemId");
                    FieldElement itemDeletedElement = itemQuery.addMember(itemFields.deleted(), "itemIsDeleted");
                    // Items are tied to the project through their folder's project id.
                    FieldElement itemProjectIdElement = itemQuery.addMember(itemFields.folder().project().id(), "itemProjectId");
                    itemQuery.addWhere(new EqualityClause(itemProjectIdElement, EqualityClause.EQUALS, objectId.getGuid()));
                    itemQuery.addSelect(itemIdElement);
                    itemQuery.addSelect(itemDeletedElement);
                    DataList itemList = itemQuery.execute();
                    DataListIterator itemListIterator = itemList.getListIterator();
                    smLogger.debug("will index " + itemList.size() + " items");
                    while (itemListIterator.next()) {
                        ItemKey itemKey = (ItemKey) itemListIterator.getKey("itemId");
                        // index the item
                        if (itemListIterator.getBoolean("itemIsDeleted")) {
                            // Deleted items become delete requests whatever objectAction is; the
                            // rest reuse the event's action.
                            indexObject(id, itemKey, itemKey.getObjectType(), "delete");
                        }
                        else {
                            indexObject(id, itemKey, itemKey.getObjectType(), objectAction);
                        }
                    }
                }
                else if (recursive && objectType.getObjectTypeName().equals(DocumentFolderType.getType().getObjectTypeName())) {
                    // get all items under this folder and index them
                    CoreService coreService = ServiceUtil.getCoreService();
                    // The folder path drives the hierarchy clause below; an empty session key
                    // array is passed.
                    FolderPath folderPath = coreService.getFolderPath((FolderKey) objectId, new UserSessionKey[]{});
                    Query itemQuery = new Query();
                    ItemFields itemFields = new ItemFields();
                    FieldElement itemIdElement = itemQuery.addMember(itemFields.id(), "itemId");
                    FieldElement itemDeletedElement = itemQuery.addMember(itemFields.deleted(), "itemIsDeleted");
                    FieldElement itemFolderPathElement = itemQuery.addMember(itemFields.folder().path(), "itemFolderPath");
                    FieldElement itemProjectPathElement = itemQuery.addMember(itemFields.folder().project().path(), "itemProjectPath");
                    // Restricts items to the folder hierarchy defined by folderPath and to the
                    // same project path, so folders in other projects with matching paths are
                    // excluded.
                    itemQuery.addWhere(QueryUtils.getFolderHierarchyClause(itemQuery, itemFolderPathElement, folderPath));
                    itemQuery.addWhere(new EqualityClause(itemProjectPathElement, EqualityClause.EQUALS,
                            folderPath.getProjectPathString()));
                    itemQuery.addSelect(itemIdElement);
                    itemQuery.addSelect(itemDeletedElement);
                    DataList itemList = itemQuery.execute();
                    DataListIterator itemListIterator = itemList.getListIterator();
                    if (smLogger.isDebugEnabled()) {
                        smLogger.debug("will index " + itemList.size() + " items");
                    }
                    while (itemListIterator.next()) {
                        ItemKey itemKey = (ItemKey) itemListIterator.getKey("itemId");
                        // index the item
                        if (itemListIterator.getBoolean("itemIsDeleted")) {
                            indexObject(id, itemKey, itemKey.getObjectType(), "delete");
                        }
                        else {
                            indexObject(id, itemKey, itemKey.getObjectType(), objectAction);
                        }
                    }
                }
                // This message is logged for every processed event when debug is on, including
                // non-recursive ones.
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("done indexing all the folder items");
                }
            }
            catch (NoSuchObjectException nsoe) {
                // Logs the object and the old event, then rethrows unchecked so the failure
                // reaches the event dispatcher.
                smLogger.error("NoSuchObjectException while attempting to reindex " + objectId.toString()
                    + " " + objectType.toString() + oldEvent.toString());
                throw new SfSystemException(nsoe);
            }
            catch (SearchServerException sse) {
                throw new SfSystemException(sse);
            }
            finally {
                // Runs on every path, including the rethrown SfSystemException cases.
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    /**
     * Overload used for descendants of recursive events; passing null parameters makes indexObject
     * treat the call as a non-update.
     */
    private void indexObject(SfKey id, ObjectKey objectId, ObjectType objectType, String objectAction) throws SearchServerException {
        indexObject(id, objectId, objectType, objectAction, null);
    }

    private void indexObject(SfKey id, ObjectKey objectId, ObjectType objectType, String objectAction,
                             Map<String, String> additionalIndexParameters) throws SearchServerException {
        // Page component objects are skipped before any index request is built.
        if (PageComponentType.getType().equals(objectType)) {
            // this is an object that does not need to be processed by stc-phoenix-search
            return;
        }

        SearchService searchService = ServiceUtil.getSearchService();
        // lets index this object
        IndexRequest indexRequest = new IndexRequest(objectId, -1,
            searchService.getKeyFieldNameFromObjectType(objectType), objectType,
            objectAction, additionalIndexParameters);
        // The object's own request is processed first, so its export and send finish before any
        // comment or attachment request.
        processIndexRequest(id, indexRequest);
        // lets see if it is an item and request a comment index here
        if (!(objectType instanceof ItemType)) {
            // Only item types receive the extra comment and attachment requests.
            return;
        }
        // Both flags come from keys defined in SearchEventStorer; a null map makes every flag
        // false.
        boolean isupdate = additionalIndexParameters != null && "update".equals(additionalIndexParameters.get(
            SearchEventStorer.OPERATION));
        boolean commentExists = additionalIndexParameters != null && "true".equals(additionalIndexParameters.get(
            SearchEventStorer.COMMENT_EXISTS));
        // we should not create any new indices for comment unless a comment was integrated in THIS update event
        if (!isupdate || (isupdate && commentExists)) {
            // The condition reduces to "not an update, or a comment exists". Example: for an
            // update map with COMMENT_EXISTS "true", the comment request is an "add" carrying the
            // map. For an update without it, no comment request is made. For a plain add or
            // delete, the request copies objectAction with null parameters.
            indexRequest = new IndexRequest(objectId, -1, searchService
                .getKeyFieldNameFromObjectType(CommentType.getType()), CommentType.getType(),
                (isupdate && commentExists) ? "add" : objectAction,
                isupdate && commentExists ? additionalIndexParameters : null);
            processIndexRequest(id, indexRequest);
        }
        boolean attachmentExists = additionalIndexParameters != null && "true".equals(additionalIndexParameters.get(
            SearchEventStorer.ATTACHMENT_EXISTS));
        // we should not create any new indices for attachment unless an attachment was integrated in THIS update event
        if (!isupdate || (isupdate && attachmentExists)) {
            // Same rule as for comments, driven by ATTACHMENT_EXISTS: attachment requests on
            // updates are sent only when the map marks attachments as present.
            indexRequest = new IndexRequest(objectId, -1, searchService
                .getKeyFieldNameFromObjectType(AttachmentType.getType()), AttachmentType.getType(),
                (isupdate && attachmentExists) ? "add" : objectAction,
                isupdate && attachmentExists ? additionalIndexParameters : null);
            processIndexRequest(id, indexRequest);
        }
    }

    /**
     * Blocks until a SearchIndexServer can be looked up and pinged, sleeping 15000 ms between
     * attempts with no limit on the number of attempts.
     */
    private SearchIndexServer waitAndGetSearchIndexingServer() {
        while (true) {
            try {
                ConfigurationDO configData = SfConfiguration.getConfiguration();
                // The RMI URL is built from the configured search RMI host and port plus the fixed
                // binding name, and is re-read from configuration on every attempt.
                String rmiUrl = "//" + configData.getSearchRmiHost() + ":" + configData.getSearchRmiPort() + "/" + 
                    "SearchIndexServer";
                Remote remoteObject = Naming.lookup(rmiUrl);
                // just check if the remoteObject is a SearchIndexServer
                SearchIndexServer searchIndexingServer = (SearchIndexServer) remoteObject;
                // The ping makes sure the stub can reach a live server before it is returned and
                // cached.
                searchIndexingServer.ping();
                return searchIndexingServer;
            } catch (NotBoundException e) {
                try {
                    smLogger.info("Waiting for phoenix search indexing server...");
                    Thread.sleep(PHOENIX_SERVER_CHECK_DELAY);
                } catch (InterruptedException e1) {
                    // Interruption during the wait ends the loop with an unchecked
                    // SfSystemException.
                    throw new SfSystemException(e1);
                }
            } catch (RemoteException e) {
                try {
                    smLogger.info("Waiting for phoenix search indexing server...");
                    Thread.sleep(PHOENIX_SERVER_CHECK_DELAY);
                } catch (InterruptedException e1) {
                    throw new SfSystemException(e1);
                }
            } catch (MalformedURLException e) {
                // this should not happen
                smLogger.error("Error accessing search indexing server!", e);
                // A malformed URL is not retried because retrying cannot change the outcome; it is
                // logged and thrown.
                throw new SfSystemException(e);
            }
        }
    }
}
