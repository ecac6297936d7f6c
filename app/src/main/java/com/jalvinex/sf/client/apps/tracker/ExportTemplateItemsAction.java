package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ExportHelperUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.ArtifactField;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that writes out artifact in the format of import template.
 */
public class ExportTemplateItemsAction extends AbstractPopupAction {

    /**
     * List name under which the artifact data list is prepared from the request.
     */
    private static final String ARTIFACT_LIST = "artifactList";

    /**
     * Pattern gives year, month and day, then hour and minute and the zone abbreviation. The time
     * part has no separator, so the download file name holds no colon there.
     */
    private static final String DATE_FORMAT = "yyyyMMdd-HHmm-z";

    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm,
                                      HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, IOException {

        // Only "excel" and "csv" produce a download. Any other value, including a missing
        // parameter, writes nothing and returns null.
        String selectedExportType = request.getParameter("exportType");
        UserSessionKey sessionKey = getSessionKey();
        FolderPath folderPath = getFolderPath();
        // The view permission is checked before any field or artifact data is loaded.
        AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW, folderPath);
        // need to load the fields map for access to e.g. field value labels
        TrackerUtil.loadFieldsMapInRequest(request, sessionKey);
        // Always returns null because the response is written directly as a file download.
        return doExportTemplate(actionMapping, request, response, selectedExportType, folderPath, sessionKey);
    }

    /**
     * Generate the export file ("excel" or "csv") in the import template format and send it as a download.
     *
     * @param actionMapping      The action mapping.
     * @param request            The HTTP request.
     * @param response           The HTTP response.
     * @param selectedExportType Export type
     * @param folderPath         Folder path
     * @param sessionKey         Session Key
     * @return always null
     * @throws RBACPermissionDeniedException if the user does not have rights to execute the action.
     * @throws NoSuchObjectException         If the folder or project is not found.
     * @throws IOException                   If writing the download fails.
     */
    private ActionForward doExportTemplate(ActionMapping actionMapping, HttpServletRequest request,
                                           HttpServletResponse response, String selectedExportType,
                                           FolderPath folderPath, UserSessionKey sessionKey) throws RBACPermissionDeniedException,
            NoSuchObjectException, IOException {
        // The folder key is needed both to read the folder's fields and to build the file name.
        FolderKey folderKey = getCoreService().getFolderKey(folderPath, sessionKey);

        // Get all fields of the folder
        FieldDO[] fieldDOS = ServiceUtil.getFieldService().getAllFields(folderKey, sessionKey);

        // Get the collection of columns we should capture
        List<String> displayNames = new ArrayList<String>();

        // get the columns to be included in the export
        Map<String, String> columns = TrackerFieldsUtil.getColumnMap(null, fieldDOS, false, false, false);
        // The comment and associations columns are added on top of the folder's field columns, so
        // both appear in the export. Putting an existing key again replaces its value.
        columns.put("comment", ArtifactField.COMMENT_TEXT.toString());
        columns.put("Associations", ArtifactField.ASSOCIATIONS.toString());

        // walk the columns and grab the display names
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            // Only the map values are used as column names; the keys are ignored here.
            displayNames.add(entry.getValue());
        }

        // This starts empty and is filled from the request's tracker listing under the artifact
        // list name.
        DataList dataList = new GenericDataList();
        DataListUtil.prepareDataList(request, "tracker", ARTIFACT_LIST, dataList, "artifactList", false);

        String urlPrefix = SfConfiguration.getConfiguration().getRootUrl();
        // Prepare the export data
        Object exportResult = null;
        String mimeType = null;
        String filename = null;

        // The excel result is later cast to XSSFWorkbook. An ".xlsx" export of any other type
        // fails with ClassCastException before anything is sent.
        if ("excel".equals(selectedExportType)) {
            exportResult = ExportHelperUtil.getExportFromDataList(".xlsx", null, dataList, null,
                    null, null, null, displayNames, urlPrefix, getLocale(request), "tracker",
                    DateUtil.getDateTimePattern(request, null), getUserData() != null ? getUserData().getTimeZone() : DateUtil.getDisplayTimezone());
            // Add second sheet to the excel for tracker information
            addTrackerInformationSheet(exportResult, request);
            filename = generateFileName(folderPath, folderKey, sessionKey) + ".xlsx";
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if ("csv".equals(selectedExportType)) {
            exportResult = ExportHelperUtil.getExportFromDataList(".csv", null, dataList, null, null,
                    null, null, displayNames, urlPrefix, getLocale(request), "tracker", DateUtil.getDateTimePattern(
                    request, null), getUserData() != null ? getUserData().getTimeZone() : DateUtil.getDisplayTimezone());
            filename = generateFileName(folderPath, folderKey, sessionKey) + ".csv";
            mimeType = "text/csv";
        }
        // Stays null for an unknown export type, so no cache entry is made and nothing is
        // downloaded.
        if (exportResult != null) {
            // The export is cached under the download group, and its key lets the download step
            // fetch it back.
            String resultKey = CacheManager.storeObject(CacheGroup.DOWNLOAD, request, exportResult);
            // Send the cached export as a file download
            SfResponseUtil.doFileDownloadFromCache(selectedExportType, request, response, mimeType, filename, resultKey, true);
        }

        // No forward is needed because the response body has already been written.
        return null;
    }

    /**
     * Add another sheet to the excel to explain the tracker information.
     *
     * @param excelObject the excel workbook
     * @param request     the HTTP request
     */
    private void addTrackerInformationSheet(Object excelObject, HttpServletRequest request) {
        // The caller must pass the workbook built by the ".xlsx" export.
        Workbook workbook = ((XSSFWorkbook) excelObject);
        Sheet trackerInfoSheet = workbook.createSheet("Tracker Information");
        // Row 0 holds the header, so data rows start at 1.
        int rowIndex = 0;
        int cellIndex = 0;
        // Create Header
        Row sheetRow = trackerInfoSheet.createRow(rowIndex++);
        sheetRow.createCell(cellIndex++).setCellValue("Name");
        sheetRow.createCell(cellIndex++).setCellValue("Type");
        sheetRow.createCell(cellIndex++).setCellValue("Required?");
        sheetRow.createCell(cellIndex++).setCellValue("Values");
        // Populate data
        List<FolderLayoutDO> folderLayoutList = (List<FolderLayoutDO>) request.getAttribute("folderLayoutList");
        Map folderLayoutFieldsMap = (Map) request.getAttribute("folderLayoutFieldsMap");
        // Every data row starts again at column 0, matching the four header columns.
        cellIndex = 0;
        for (FolderLayoutDO folderLayoutDO : folderLayoutList) {
            String fieldId = null;
            // These entries are skipped because they have no field id or are not described by a
            // field definition: separators, comment and attachment.
            if (folderLayoutDO.getFieldId() == null || "columnSeparator".equals(folderLayoutDO.getFieldName())
                    || "comment".equals(folderLayoutDO.getFieldName())
                    || "attachment".equals(folderLayoutDO.getFieldName())) {
                continue;
            }
            fieldId = folderLayoutDO.getFieldId().getGuid();
            // Each remaining layout entry must have a matching field in the map. Otherwise the
            // name, required and values cells fail on a null field.
            FieldDO fieldDO = (FieldDO) folderLayoutFieldsMap.get(fieldId);
            Row valueRow = trackerInfoSheet.createRow(rowIndex++);
            // Set name cell
            if ("systemdefined".equals(folderLayoutDO.getFieldType()) || "customizable".equals(folderLayoutDO.getFieldType())) {
                // System-defined and customizable fields use the localized label "Artifact." +
                // core name. Other fields show the layout name as is.
                valueRow.createCell(cellIndex++).setCellValue(Localizer.getLocalizedApplicationString("Artifact." + fieldDO.getName(), "tracker", RequestUtil.getUserLocale(request)));
            } else {
                valueRow.createCell(cellIndex++).setCellValue(folderLayoutDO.getFieldName());
            }
            // Set type cell
            if ("systemdefined".equals(folderLayoutDO.getFieldType())) {
                // System-defined fields are always reported as single select, whatever their
                // display type.
                valueRow.createCell(cellIndex++).setCellValue(Localizer.getLocalizedApplicationString("field.displaytype.singleSelect", "tracker", RequestUtil.getUserLocale(request)));
            } else if ("autosumming".equals(folderLayoutDO.getFieldName()) || "autoSummingPoints".equals(folderLayoutDO.getFieldName())) {
                // Autosumming fields are also reported as single select.
                valueRow.createCell(cellIndex++).setCellValue(Localizer.getLocalizedApplicationString("field.displaytype.singleSelect", "tracker", RequestUtil.getUserLocale(request)));
            } else {
                if ("DROPDOWN".equals(fieldDO.getFieldDisplayType())) {
                    valueRow.createCell(cellIndex++).setCellValue(Localizer.getLocalizedApplicationString("field.displaytype.singleSelect", "tracker", RequestUtil.getUserLocale(request)));
                } else if ("multiselect".equals(fieldDO.getFieldDisplayType())) {
                    valueRow.createCell(cellIndex++).setCellValue(Localizer.getLocalizedApplicationString("field.displaytype.multiselect", "tracker", RequestUtil.getUserLocale(request)));
                } else {
                    // Any other display type is looked up as "field.displaytype." + that type.
                    valueRow.createCell(cellIndex++).setCellValue(Localizer.getLocalizedApplicationString("field.displaytype." + fieldDO.getFieldDisplayType(), "tracker", RequestUtil.getUserLocale(request)));
                }
            }
            // Set required cell
            valueRow.createCell(cellIndex++).setCellValue(fieldDO.getIsRequired() ? Localizer.getLocalizedApplicationString("import.trackerInfo.requiredYes", "tracker", RequestUtil.getUserLocale(request)) :
                    Localizer.getLocalizedApplicationString("import.trackerInfo.requiredNo", "tracker", RequestUtil.getUserLocale(request)));
            // Set value cell
            String fieldValue = "";
            // Values are joined with commas and no trailing comma. For example, values A, B, C
            // give "A,B,C", and a field with no values gives an empty cell.
            for (int i = 0; i < fieldDO.getFieldValues().length; i++) {
                FieldValueDO fieldValueDO = fieldDO.getFieldValues()[i];
                fieldValue += fieldValueDO.getValue();

                if (i < fieldDO.getFieldValues().length - 1) {
                    fieldValue += ",";
                }
            }

            valueRow.createCell(cellIndex++).setCellValue(fieldValue);
            // Resets the column for the next data row.
            cellIndex = 0;
        }

    }

    /**
     * Generate export file name
     *
     * @param folderPath the folder path
     * @param folderKey  the folder key
     * @param sessionKey the session key
     * @return the file name without extension
     * @throws NoSuchObjectException if the project is not found
     */
    private String generateFileName(FolderPath folderPath, FolderKey folderKey, UserSessionKey sessionKey) throws NoSuchObjectException {
        // The project key comes from the folder's project path.
        ProjectKey projKey = getCoreService().getProjectKey(folderPath.getProjectPath(), sessionKey);
        // Gives "<projectGuid>-<folderGuid>-<timestamp>". The caller adds the extension.
        String componentName = projKey.getGuid() + "-" + folderKey.getGuid();
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe. It uses the JVM default time zone.
        DateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String dateComponent = format.format(new Date());
        return componentName + "-" + dateComponent;
    }
}
