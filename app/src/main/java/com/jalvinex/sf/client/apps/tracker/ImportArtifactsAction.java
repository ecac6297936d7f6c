/*
 * Handles the popup for importing artifacts into a tracker from an uploaded `.xls`, `.xlsx` or
 * `.csv` file. Each call checks create-artifact and edit permissions and puts the tracker title,
 * template link and document-permission flag on the request. On submit it rejects a missing, empty
 * or wrongly named file, then loads the tracker's fields to build the required-field list, the
 * flex-field map and the per-locale column names. The matching handler then validates the file
 * content. If validation passes, a progress object and an `ImportArtifactsCache` holding the
 * inputs are stored in the tracker session cache, and the flow forwards to
 * `importArtifactProgress` with the cache key. Artifacts are not created here.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.apps.sfmain.ImportResultData;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.CSVImportDataHandler;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.ExcelImportDataHandler;
import com.jalvinex.sf.client.util.ImportArtifactsCache;
import com.jalvinex.sf.client.util.ImportDataHandler;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class ImportArtifactsAction extends AbstractPopupAction {

    private static final Logger smLogger = Logger.getLogger( ImportArtifactsAction.class );
    public static final String TRACKER_APP_NAME = TrackerApplication.getName();
    /**
     * These per-import values live on the action instance, which Struts shares across requests.
     * Each call to `executePopup` resets `errorMap`, `resultList` and the row counter.
     */
    private Map<Integer, String> errorMap;
    /**
     * Written by `populateFieldDataMap` and read only inside the synchronized block in
     * `importData`.
     */
    private Map<String, FieldDO> flexFieldMap;
    private List<String> requiredFields;
    private List<ImportResultData> resultList;
    private int rowsProcessedSuccessfully = 0;
    private boolean isValidationSuccess = false;

    /**
     * @see com.jalvinex.sf.client.struts.AbstractPopupAction#executePopup(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward executePopup(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) throws RBACPermissionDeniedException, NoSuchObjectException, SearchQuerySyntaxException, PermissionDeniedException {
        FolderPath trackerPath = RequestUtil.getFolderPath( request );
        // Both permissions are required. A missing one throws `RBACPermissionDeniedException` out
        // of the method before any request attributes are set.
        AccessControl.checkPermission( request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerPath );
        AccessControl.checkPermission( request, ArtifactType.CATEGORY_EDIT.EDIT, trackerPath );
        ImportArtifactsForm iForm = (ImportArtifactsForm) form;
        UserSessionKey sessionKey = getSessionKey();
        // Whether the user may create documents is shown on the page and passed into the import
        // cache along with the user's choice to save the document.
        boolean hasPerm = AccessControl.hasGeneralPermission( request,
                DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT );
        TrackerUtil.loadFieldsMapInRequest( request, sessionKey );
        request.setAttribute( "hasDocCreatePerm", hasPerm );

        TrackerKey trackerKey = (TrackerKey)RequestUtil.getFolderKey( request );
        ActionErrors actionErrors = new ActionErrors();
        errorMap = new LinkedHashMap<Integer, String>();
        resultList = new ArrayList<ImportResultData>();
        rowsProcessedSuccessfully = 0;
        request.setAttribute( "trackerTitle", this.getCoreService().getTitleFromId( trackerKey.toString(),
                new UserSessionKey[] { getSessionKey() } ) );

        // populates export template url
        String url = UiUtil.generateUrl( request.getContextPath(), "/tracker", "/do/exportArtifactsTemplate",
                trackerPath, null );
        request.setAttribute( "exportTemplateUrl", url );

        // On a first visit, or any request that is not a submit, only the attributes above are set
        // and the input page is shown.
        if ( isSubmitted() ) {
            // reads the uploaded import file
            FormFile file = iForm.getFile();
            if ( file != null ) {
                request.setAttribute( "fileName", file.getFileName() );
                int fileSize = file.getFileSize();
                // An empty upload and a missing upload report the same required-file error.
                if ( fileSize == 0 ) {
                    actionErrors.add( "file", new ActionError( "import.artifacts.errors.required.file" ) );
                    saveErrors( request, actionErrors );
                    return findInputForward( mapping );
                }
            } else {
                actionErrors.add( "file", new ActionError( "import.artifacts.errors.required.file" ) );
                saveErrors( request, actionErrors );
                return findInputForward( mapping );
            }

            return importData( actionErrors, mapping, file, request, trackerKey, iForm.getSaveDocument() , hasPerm, sessionKey );
        }

        return findInputForward( mapping );
    }

    /**
     * Parses the import file and initiates the import process.
     *
     * @param actionErrors
     *            ActionErrors list for errors related to import file parsing or
     *            validation of import data
     * @param mapping
     *            ActionMapping.
     * @param file
     *            FormFile of the upload file
     * @param request
     *            Servlet request
     * @param trackerKey
     *            object of TrackerKey with tracker as the root folder reference
     * @return ActionForward for the result of the processing
     */
    private ActionForward importData(
            ActionErrors actionErrors,
            ActionMapping mapping,
            FormFile file,
            HttpServletRequest request,
            TrackerKey trackerKey,
            boolean isSaveDocument,boolean hasDocCreatePerm, UserSessionKey sessionKey
            ) throws SearchQuerySyntaxException, RBACPermissionDeniedException, PermissionDeniedException {
        String fileName = file.getFileName();
        // The extension test is case-sensitive, so a file named `DATA.CSV` is rejected as invalid.
        if ( !fileName.endsWith( ".xls" ) && !fileName.endsWith( ".xlsx" ) && !fileName.endsWith( ".csv" ) ) {
            actionErrors.add( "file", new ActionError( "errors.invalid.file" ) );
            saveErrors( request, actionErrors );
            return findInputForward( mapping );
        } else {
            Map<String, String> fieldNameMap;
            List<String> importRequiredFields;
            Map<String, FieldDO> importFlexFieldMap;
            try {
                FieldDO[] fields = ServiceUtil.getFieldService().getAllFields( trackerKey, new UserSessionKey[] { sessionKey } );
                // `populateFieldDataMap` replaces shared instance fields. Copying them to locals
                // inside the lock keeps a concurrent import from swapping in another tracker's
                // lists before they are captured.
                synchronized ( this ) {
                    populateFieldDataMap(  fields );
                    importRequiredFields = requiredFields;
                    importFlexFieldMap = flexFieldMap;
                }
                // The column map is built from the same field array, so headers are matched
                // against this tracker's fields in every locale `TrackerFieldsUtil` covers.
                fieldNameMap = TrackerFieldsUtil.getAllLocaleColumnMap( fields);

                ImportDataHandler importHandler = null;
                // Both Excel extensions go to the Excel handler. The extension check above
                // guarantees that one branch is always taken.
                if ( fileName.endsWith( ".xlsx" ) || fileName.endsWith( ".xls" ) ) {
                    importHandler = new ExcelImportDataHandler();
                    importHandler.validateData( actionErrors, file, request, fieldNameMap,  sessionKey  );
                } else if ( fileName.endsWith( ".csv" ) ) {
                    importHandler = new CSVImportDataHandler();
                    importHandler.validateData( actionErrors, file, request, fieldNameMap,  sessionKey  );
                }
            }
            catch ( IOException e ) {
                smLogger.debug( "Error While getting the file content", e );
                actionErrors.add( "file", new ActionError( "errors.content.error" ) );
                saveErrors( request, actionErrors );
                return findInputForward( mapping );
            } catch ( NoSuchObjectException e ) {
                smLogger.debug( "Error while fetching the fields for tracker "+trackerKey );
                throw new SfSystemException();
            } catch ( InvalidFormatException e ) {
                smLogger.debug( "Error While getting the file content", e );
                actionErrors.add( "file", new ActionError( "errors.content.error" ) );
                saveErrors( request, actionErrors );
                return findInputForward( mapping );
            }

            // The handlers report content problems through `actionErrors`. Any entry returns the
            // user to the form with those errors.
            if ( !actionErrors.isEmpty() ) {
                saveErrors( request, actionErrors );
                return findInputForward(mapping);
            }

            // The progress object starts at zero and is cached separately. Only its key travels
            // inside the import cache, so progress can be read back by that key.
            MassUpdateProgress updateProgress = new MassUpdateProgress( 0, "massUpdate" );
            String progressCacheKey = CacheManager.storeObject( CacheGroup.TRACKER_SESSION, request,
                    updateProgress );
            ImportArtifactsCache importArtifactsCache = new ImportArtifactsCache();
            importArtifactsCache.setFile( file );
            importArtifactsCache.setFileName( fileName );
            importArtifactsCache.setRequest( request );
            importArtifactsCache.setTrackerKey( trackerKey );
            // The cache gets a new error map instead of the instance field, so it does not share
            // state with later requests on this action.
            importArtifactsCache.setErrorMap( new LinkedHashMap<Integer, String>() );
            importArtifactsCache.setRequiredFields( importRequiredFields );
            importArtifactsCache.setFlexFieldMap( importFlexFieldMap );
            importArtifactsCache.setFieldNameMap( fieldNameMap );
            importArtifactsCache.setActionErrors( actionErrors );
            importArtifactsCache.setSaveDocument( isSaveDocument );
            importArtifactsCache.setHasDocCreatePerm( hasDocCreatePerm );
            importArtifactsCache.setProgressCacheKey( progressCacheKey );

            // The cache key, project key and project path become forward parameters. This lets the
            // progress page find the stored import data again.
            String cacheKey = CacheManager.storeObject( CacheGroup.TRACKER_SESSION, request, importArtifactsCache);
            Map params = new HashMap();
            params.put( "cacheKey", cacheKey );
            params.put( "projectKey", getProjectKey().toString() );
            params.put( "projectPath", getProjectPath().toString() );

            return findForward( mapping, "importArtifactProgress",params );
        }
    }



    /**
     * Always starts the required list with `Title` and `Description`. It maps each field that has
     * a non-empty member name by its display name, so fields with the same name leave the last one
     * in the map. Each call replaces both instance fields with new objects.
     */
    private void populateFieldDataMap(
            FieldDO[] fields
            ) {
        requiredFields = new ArrayList<String>();
        requiredFields.add("Title");
        requiredFields.add("Description");

        flexFieldMap = new HashMap<String, FieldDO>();
        for ( FieldDO field : fields ) {
            if ( !StringUtil.isEmpty(field.getMemberName()) ) {
                flexFieldMap.put(field.getName(), field);
            }
        }
    }//end populateFieldDataMap()

}
