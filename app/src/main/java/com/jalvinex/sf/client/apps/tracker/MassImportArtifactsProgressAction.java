/*
 * Shares one entry in the tracker session cache, keyed by the cacheKey parameter, between the
 * request thread and a worker thread. That entry holds the upload, the import settings and, later,
 * the results. On the first request, executePopup publishes the cached progress object and hands
 * the import to processAndImportData on a new thread. That method picks a handler by file
 * extension, and the handler advances the progress while it imports. The method then sorts and
 * caches the results, may store the upload as a document, and finally marks the progress complete.
 * Polls find the progress through progressGuid. They use setProgress, which also queues success
 * messages, and switch pages only once the complete flag is set.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.apps.sfmain.ImportResultData;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.CSVImportDataHandler;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.ExcelImportDataHandler;
import com.jalvinex.sf.client.util.ImportArtifactsCache;
import com.jalvinex.sf.client.util.ImportDataHandler;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Popup action for mass artifact import. The first request starts the import on a background
 * thread and shows the progress view. Later requests with visited=true poll progress and forward
 * to the result page once the import finishes, or back to the import page when it failed.
 */
public class MassImportArtifactsProgressAction extends AbstractPopupAction
{
    /**
     * This is the name of the request parameter that carries the progress cache key on polls. It
     * is also the name of the request attribute that hands the key back to the view.
     */
    public static final String PROGRESS_GUID_NAME = "progressGuid";
    protected static final Logger smLogger = Logger.getLogger(MassImportArtifactsProgressAction.class);

    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException
    {

        // This value is used only on polls. The first request takes its progress key from the
        // cached import settings instead.
        String progressGuid = request.getParameter(PROGRESS_GUID_NAME);
        MassUpdateProgress progress = null;
        // Both the first request and every poll look up the same cache entry. The worker thread
        // later writes the results and the success count into it.
        ImportArtifactsCache importArtifactsCache = (ImportArtifactsCache) CacheManager.getObject(
                CacheGroup.TRACKER_SESSION, request, request.getParameter("cacheKey"));
        // A missing visited value counts as false, and so does any value other than "true" in any
        // letter case. Each such request starts a new import.
        boolean isVisited = request.getParameter("visited") != null ? Boolean.parseBoolean(request
                .getParameter("visited")) : false;
        if (!isVisited)
        {
            // Because progress is null here, setProgress fetches the cached progress by the key
            // stored in the settings. It exposes that progress to the view before the worker
            // starts advancing it.
            setProgress(request, importArtifactsCache.getProgressCacheKey(), progress);
            // This call returns as soon as the thread starts, so this request falls through to the
            // progress view.
            importData(request, importArtifactsCache, actionMapping, getUserName(), getSessionKey());
        }
        else
        {
            // If the cache no longer holds this key, setProgress returns a zero-size placeholder
            // flagged as invalid.
            progress = setProgress(request, progressGuid, progress);

            // The complete flag is set when the import thread ends. An import that failed leaves
            // no result list, and the errors recorded on the cached ActionErrors are shown on the
            // import page.
            if (progress.isComplete() && importArtifactsCache.getResultList() == null)
            {
                saveErrors(request, importArtifactsCache.getActionErrors());
                return findInputForward(actionMapping);
            }
            // The complete flag alone decides, because it is set only after sorting, caching and
            // the optional document save. Reaching 100 percent alone is too early, and a file with
            // no data rows stays at 0 percent.
            if (progress.isComplete())
            {
                request.setAttribute("resultList", importArtifactsCache.getResultList());
                request.setAttribute("fileName", importArtifactsCache.getFileName());
                // Only entries that carry a numeric row label are counted. For example, 3 data
                // rows plus one "NA" row from the document save give 3.
                request.setAttribute("rowsProcessed", countDataRows(importArtifactsCache.getResultList()));
                request.setAttribute("rowsProcessedSuccessfully", importArtifactsCache.getRowsProcessedSuccessfully());
                return findForward(actionMapping, "importResult");
            }
        }
        // This line is reached right after an import starts, and on every poll while the complete
        // flag is still unset.
        return findForward(actionMapping, "view");

    }

    /**
     * Stores the uploaded file as a document in an "Artifact Imports" folder under the document
     * root, creating the folder when no match is found. Each outcome is appended to the result
     * list as a row "NA" with Pass or Fail. Returns the new document id, or null when nothing was
     * saved. The difference of the two counts is reported as the error count in the version comment.
     */
    private String saveImportDocument(ImportDataHandler importHandler, FormFile file, HttpServletRequest request,
            ProjectPath projectPath, ActionMapping actionMapping, UserSessionKey sessionKey, int rowsProcessed,
            int rowsProcessedSuccessfully)
    {
        String documentId = null;

        try
        {

            DocumentService docService = ServiceUtil.getDocumentService();
            // The saved file goes under the "root" folder of the project's document application
            // folder.
            FolderPath appFolderPath = DocManApplication.getApplicationFolder(projectPath);
            FolderPath rootFolderPath = new FolderPath(appFolderPath, "root");
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
            GuidKey contentKey = null;

            // Find import folder
            FilterAndCombiner filter = new FilterAndCombiner();
            // The existing folder is looked up by two conditions added to one combined filter: the
            // path "artifact_imports" below root and the title "Artifact Imports".
            FolderPath importFolderPath = new FolderPath(rootFolderPath, "artifact_imports");
            filter.add(StringFilter.newEqualsFilter(DocumentFolderListFilter.PATH_STRING,
                    importFolderPath.getFolderPathString()));
            filter.add(StringFilter.newEqualsFilter(DocumentFolderListFilter.TITLE, "Artifact Imports"));
            // A null or empty result counts as no matching folder, which leads to creating one.
            DocumentFolderList<FolderRow> docFolderList = docService.listDocumentFolders(rootFolderPath, filter, false, new UserSessionKey[]
                { sessionKey });

            // Create import folder if doesn't already exist
            FolderPath importDocFolderPath = null;
            if (docFolderList != null && docFolderList.size() > 0)
            {
                // When several folders match, the first one listed is reused.
                FolderRow folder = docFolderList.get(0);
                importDocFolderPath = folder.getPath();
            }
            else
            {
                try
                {
                    DocumentFolderDO importDocFolderDO = docService.createDocumentFolder(rootFolderPath,
                            "Artifact Imports", "Artifact Imports", "Artifact Imports", new UserSessionKey[]
                            { sessionKey });
                    importDocFolderPath = importDocFolderDO.getPath();
                }
                catch (Exception ex)
                {
                    // A failed folder creation is recorded as a Fail row. The folder path then
                    // stays null, so the upload and the document creation are both skipped.
                    addDocumentDataIntoResult(importHandler, ex.getMessage(), "Fail");
                }
            }

            if (importDocFolderPath != null)
            {
                // obtain input stream for import file
                InputStream in = null;

                try
                {
                    in = file.getInputStream();
                    // Copying the upload into file storage yields the content key that
                    // createDocument refers to. The finally block closes the stream whether or not
                    // the copy succeeded and ignores a failure to close.
                    contentKey = fileStorage.storeInputStream(in);
                }
                catch (IOException ex)
                {
                    addDocumentDataIntoResult(importHandler, ex.getMessage(), "Fail");
                }
                finally
                {
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                            // eat it
                        }
                    }
                }

                // Save import file into import folder
                if (contentKey != null)
                {
                    // Final Version Comment
                    int errorRows = rowsProcessed - rowsProcessedSuccessfully;
                    // For example, 10 rows processed with 8 successes gives "rows: 10 - successes:
                    // 8 - errors: 2".
                    String versionComment = "rows: " + rowsProcessed + " - ";
                    versionComment += "successes: " + rowsProcessedSuccessfully + " - ";
                    versionComment += "errors: " + errorRows;
                    Set<String> tagIds = new HashSet<String>();
                    try
                    {
                        // The document takes its title and file name from the upload, and keeps
                        // the upload's content type and size.
                        DocumentDO document = docService.createDocument(importDocFolderPath, file.getFileName(),
                                "File imported by MassImport operation", versionComment, getLocale(request), file
                                        .getContentType(), file.getFileName(), contentKey, file.getFileSize(), null,
                                "Final", false, tagIds, new UserSessionKey[]
                                { sessionKey });
                        documentId = document.getId().getGuid();

                        String contextPath = request.getContextPath();
                        // The details of the Pass row hold a link built from the new document id
                        // and the request's context path.
                        addDocumentDataIntoResult(importHandler, "Saved import file as "
                                + UiUtil.generateAnchorTagLink(documentId, contextPath), "Pass");
                    }
                    catch (Exception ex)
                    {
                        addDocumentDataIntoResult(importHandler, ex.getMessage(), "Fail");
                    }
                }
                else
                {
                    addDocumentDataIntoResult(importHandler, "Unable to save Import file", "Fail");
                }

            }

        }
        catch (RBACPermissionDeniedException e)
        {
            new ActionForward("error", "/common/jsp/errors/permission_denied.jsp", false, true);
            // A permission failure is recorded only as a Fail row that carries the exception
            // message.
            addDocumentDataIntoResult(importHandler, e.getMessage(), "Fail");
        }
        catch (Exception e)
        {
            // Any other failure adds a Fail row and also queues a generic error message in the
            // session.
            addDocumentDataIntoResult(importHandler, e.getMessage(), "Fail");
            SessionMessages.addCommonSessionMessage(request, "error.unknown.message");
            findInputForward(actionMapping);
        }
        return documentId;
    }

    /**
     * Rows are labelled "NA" instead of a number, so countDataRows skips them. They are appended
     * only after the sort, and that order matters because the comparator parses every row label as
     * an integer.
     */
    private void addDocumentDataIntoResult(ImportDataHandler importHandler, String message, String result)
    {
        ImportResultData exceptionData = new ImportResultData();
        exceptionData.setRow("NA");
        exceptionData.setResult(result);
        exceptionData.setDetails(message);
        importHandler.getResultList().add(exceptionData);
    }

    /**
     * An empty list gives 0.
     */
    private static int countDataRows(List<ImportResultData> results)
    {
        int count = 0;
        for (ImportResultData data : results)
        {
            if (!"NA".equals(data.getRow()))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * This method takes the cached progress when a key is given. Otherwise it keeps the progress
     * passed in, and if that is null it falls back to an invalid zero-size placeholder. It
     * publishes the progress and the parameter name as request attributes. When the progress has
     * finished without failures, it also queues a success message.
     */
    private MassUpdateProgress setProgress(HttpServletRequest request, String progressGuid, MassUpdateProgress progress)
    {
        if (!StringUtil.isEmpty(progressGuid))
        {
            progress = (MassUpdateProgress) CacheManager.getObject(CacheGroup.TRACKER_SESSION, request, progressGuid);
            request.setAttribute(PROGRESS_GUID_NAME, progressGuid);
        }
        if (progress == null)
        {
            smLogger.info("progress was null.. removed form the cache");
            progress = new MassUpdateProgress(0, "massUpdate");
            progress.setInvalidProgress(true);
        }
        request.setAttribute("updateProgress", progress);
        request.setAttribute("progressGuidName", PROGRESS_GUID_NAME);

        // Both conditions must hold. For example, 100 percent with 1 failed row queues no message.
        if (progress.getPercentComplete() >= 100 && progress.getFailed() == 0)
        {
            // A progress named "massUpdate" reports its completed count as a mass update. Any
            // other name uses the planning folder messages instead.
            if ("massUpdate".equals(progress.getName()))
            {
                SessionMessages.addSessionMessage(request, "tracker", "mass_update.success",
                        Integer.valueOf(progress.getCompleted()));
            }
            else
            {
                FolderPath planningFolderPath = progress.getFolderPath();
                // A null folder selects the removal message. Otherwise the message also shows the
                // display text of the planning folder.
                if (planningFolderPath == null)
                {
                    SessionMessages.addSessionMessage(request, "tracker",
                            "planfor.artifacts.message.remove.success", Integer.valueOf(progress.getCompleted()));
                }
                else
                {
                    SessionMessages.addSessionMessage(request, "tracker", "planfor.artifacts.message.success",
                            new Object[]
                            { Integer.valueOf(progress.getCompleted()),
                                    PlanningFolderUtil.generatePlanningFolderDisplay(getSessionKey(),
                                            planningFolderPath) });
                }
            }
            // The messages are flagged with cleanSessionMessages "false". The first queued key,
            // which exists because a message was just added, is exposed as messageKey.
            request.setAttribute("cleanSessionMessages", "false");
            String[] keys = SessionMessages.getMessageKeys(request);
            request.setAttribute("messageKey", keys[0]);
        }

        return progress;
    }

    private void importData(final HttpServletRequest request, final ImportArtifactsCache importArtifactsCache,
            final ActionMapping actionMapping, final String userName, final UserSessionKey sessionKey)
    {

        // The import runs on its own thread so the progress view can be returned immediately.
        // Captured values are final because the anonymous class reads them. The project path, the
        // cache key and the progress are read here, while the request is still in service.
        final ProjectPath projectPath = RequestUtil.getProjectPath(request);
        final String cacheKey = request.getParameter("cacheKey");
        Runnable task = new Runnable()
        {
            // This lookup runs during construction, on the request thread. The handler and
            // processAndImportData then update this same object, and polls read it back from the
            // cache.
            MassUpdateProgress updateProgress = (MassUpdateProgress) CacheManager.getObject(
                    CacheGroup.TRACKER_SESSION, request, importArtifactsCache.getProgressCacheKey());

            @Override
            public void run()
            {
                // The worker keeps using the original request object after the request thread has
                // already returned the progress view.
                MassImportArtifactsProgressAction.this.processAndImportData(updateProgress, request, projectPath,
                        importArtifactsCache, userName, actionMapping, sessionKey, cacheKey);
            }
        };

        // The thread is started and nothing here waits for it. Its progress is observed only
        // through the cached progress object.
        new Thread(task).start();
    }

    /**
     * This method runs on the worker thread. It fills the cache entry with the sorted results and
     * the success count before the finally block marks the progress complete. That order is what
     * lets a poll which sees the complete flag read finished results.
     */
    private void processAndImportData(MassUpdateProgress updateProgress, HttpServletRequest request,
            ProjectPath projectPath, ImportArtifactsCache importArtifactsCache, String userName,
            ActionMapping actionMapping, UserSessionKey sessionKey, String cacheKey)
    {
        try
        {
            ImportDataHandler importHandler = null;
            List<ImportResultData> resultList = null;
            int rowsProcessedSuccessfully = 0;
            int rowsProcessed = 0;

            // Extensions are matched with case. ".xlsx" and ".xls" go to the Excel handler, and
            // ".csv" goes to the CSV handler.
            if (importArtifactsCache.getFileName().endsWith(".xlsx")
                    || importArtifactsCache.getFileName().endsWith(".xls"))
            {
                importHandler = new ExcelImportDataHandler();
                // The handler returns the number of rows imported successfully. It receives the
                // cached ActionErrors, the error map, the field maps and the shared progress
                // object.
                rowsProcessedSuccessfully = importHandler.importDataFromFile(importArtifactsCache.getActionErrors(),
                        importArtifactsCache.getFile(), importArtifactsCache.getTrackerKey(), request, userName,
                        importArtifactsCache.getErrorMap(), importArtifactsCache.getRequiredFields(),
                        importArtifactsCache.getFlexFieldMap(), importArtifactsCache.getFieldNameMap(), updateProgress,
                        sessionKey);

                // set data to results page
                resultList = importHandler.getResultList();
                // No "NA" rows exist yet, so the list size equals the number of data rows. That
                // size feeds the version comment.
                rowsProcessed = importHandler.getResultList().size();
            }
            else if (importArtifactsCache.getFileName().endsWith(".csv"))
            {
                importHandler = new CSVImportDataHandler();

                rowsProcessedSuccessfully = importHandler.importDataFromFile(importArtifactsCache.getActionErrors(),
                        importArtifactsCache.getFile(), importArtifactsCache.getTrackerKey(), request, userName,
                        importArtifactsCache.getErrorMap(), importArtifactsCache.getRequiredFields(),
                        importArtifactsCache.getFlexFieldMap(), importArtifactsCache.getFieldNameMap(), updateProgress,
                        sessionKey);

                // set data to results page
                resultList = importHandler.getResultList();
                rowsProcessed = importHandler.getResultList().size();
            }

            // Entries are sorted ascending by their numeric row label. For example, labels "10",
            // "2" and "7" sort to 2, 7, 10, where string order would give 10, 2, 7.
            Collections.sort(resultList, new Comparator<ImportResultData>()
            {

                @Override
                public int compare(ImportResultData data1, ImportResultData data2)
                {
                    int id1 = Integer.parseInt(data1.getRow());
                    int id2 = Integer.parseInt(data2.getRow());
                    return id1 - id2;
                }
            });

            importArtifactsCache.setResultList(resultList);
            importArtifactsCache.setRowsProcessedSuccessfully(rowsProcessedSuccessfully);
            // The updated entry is written back under the cacheKey of the original request, which
            // is the same key the polls use.
            CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, cacheKey, importArtifactsCache);

            // If save_document checkbox is checked, save import file into the import folder
            if (importArtifactsCache.isSaveDocument() && importArtifactsCache.isHasDocCreatePerm())
            {
                // Saving needs both the save option and document-create permission. The returned
                // document id, or null, is set on the original request.
                request.setAttribute("documentId", saveImportDocument(importHandler, importArtifactsCache.getFile(),
                        request, projectPath, actionMapping, sessionKey, rowsProcessed, rowsProcessedSuccessfully));
            }

        }
        // Catch error and add to ActionErrors
        catch (IOException | InvalidFormatException e)
        {
            smLogger.debug("Error While getting the file content", e);
            importArtifactsCache.getActionErrors().add("file", new ActionError("errors.content.error"));
            // These errors stay on the cached ActionErrors. The next poll saves them again when it
            // finds the import complete with no result list.
            saveErrors(request, importArtifactsCache.getActionErrors());
            findInputForward(actionMapping);
        }
        finally
        {
            // This flag is set last, also when the import fails. On an IOException or
            // InvalidFormatException the error is recorded on the cached ActionErrors under "file".
            updateProgress.setIsComplete(true);
        }
    }
}
