package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.sfmain.ImportResultData;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * This class implements standard logic for the validation and import of data in Excel files. It implements the data
 * validation and import behaviour shared by subclasses.
 *
 */
public class ExcelImportDataHandler extends ImportDataHandler {

    /**
     * Concurrent maps, because row workers write to them in parallel when more than one import
     * thread is configured.
     */
    private Map<Integer, ImportResultData> resultMap = new ConcurrentHashMap<Integer, ImportResultData>();
    /**
     * Keyed by zero-based sheet row index. Only rows whose artifact was saved and that carry a
     * non-empty parent, child or association value get an entry, and these are applied after every
     * row is done.
     */
    private Map<Integer, DependencyData> dependencyDataMap = new ConcurrentHashMap<Integer, DependencyData>();
    
    /**
     * Checks the validity of the import file including the number of rows and columns and that the columns are valid
     * and unique.
     *
     * @param actionErrors      Stores the errors generated.
     * @param file              The file to import.
     * @param request           The HttpServletRequest.
     * @param fieldNameMap      The field name map.
     * @param userSessionKey  the user session key.
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public void validateData(ActionErrors actionErrors,
                              FormFile file,
                              HttpServletRequest request,
                              Map<String, String> fieldNameMap,
                              UserSessionKey userSessionKey)
            throws IOException, InvalidFormatException {
        Sheet sheet = null;
        try {
            // Only the first worksheet of the workbook is read.
            sheet = getSheet(file);
        } catch (IOException e) {
            actionErrors.add("file", new ActionError("errors.reading.file"));
            logException("Error while reading excel file:" + file.getFileName(), e);
            return;
        }

        // The limit is compared with the physical row count, which includes the header and leaves
        // out undefined rows. For example, a limit of 100 accepts a header plus 99 data rows.
        int maxLimit = (Integer) AppConfiguration.MASS_IMPORT_ARTIFACTS_LIMIT.getValue();
        DataFormatter formatter = new DataFormatter();

        // Check for the maximum number of lines allowed.
        if (sheet != null && sheet.getPhysicalNumberOfRows() > maxLimit) {
            actionErrors.add("file", new ActionError("errors.rows.exceeded", maxLimit));
            return;
        }

        Row columnNameRow = sheet == null ? null : sheet.getRow(0);
        if (columnNameRow == null) {
            actionErrors.add("file", new ActionError("errors.no.row.found"));
            return;
        }
        Map<Integer, String> columnMap = new HashMap<Integer, String>();
        List<String> columnValues = new ArrayList<String>();
        // The returned id column index is not needed here; only the errors added to actionErrors
        // matter for validation.
        readColumnHeaders(request, columnNameRow, formatter, columnMap, columnValues,
                fieldNameMap, actionErrors);
    }

    /**
     * This method is responsible for validating and importing data from Excel files into artifact.
     *
     * @param actionErrors the action errors object
     * @param file         the file
     * @param trackerKey   the tracker Key
     * @param request      the request object
     * @param userName     the user name
     * @param errorMap     errorMap
     * @param requiredFields List of required field
     * @param flexFieldMap  map of field name and its object
     * @param fieldNameMap  the field name map
     * @param updateProgress the mass update progress
     * @param userSessionKey  the user session key.
     * @return successCount the success count
     * @throws IOException
     * @throws InvalidFormatException
     */
    @Override
    public int importDataFromFile(ActionErrors actionErrors,
                                   FormFile file,
                                   TrackerKey trackerKey,
                                   HttpServletRequest request,
                                   String userName,
                                   Map<Integer, String> errorMap,
                                   List<String> requiredFields,
                                   Map<String, FieldDO> flexFieldMap,
                                   Map<String, String> fieldNameMap,
                                   MassUpdateProgress updateProgress, UserSessionKey userSessionKey)
            throws IOException, InvalidFormatException {
    	
        TrackerService trackerService = ServiceUtil.getTrackerService();
        //It is necessary to have the project path and projectkey to map the planning folder and release id
        ProjectPath projectPath = new ProjectPath(request.getParameter("projectPath"));
        ProjectKey projectKey = new ProjectKey(request.getParameter("projectKey"));
        
        populateMap(request, userSessionKey);

        FolderPath folderPath = PlanningApplication.getApplicationFolder(projectPath);

        // Map for planning folders,team and releases present in current project/tracker.
        Map<String, String> teamMap = populateTeamMap(projectKey, userSessionKey);
        // These lookup maps are built once per import and shared by every row worker.
        Map<String, String> planningFolderMap = populatePlanningFolderMap(folderPath, userSessionKey);
        Map<String, String> releaseMap = populateReleaseMap(projectPath, userSessionKey);

        String contextPath = request.getContextPath();

        // Stays 0 on every early return; the normal result is counted from resultMap at the end.
        int rowsProcessedSuccessfully = 0;
        Sheet sheet = null;
        try {
            sheet = getSheet(file);
        } catch (IOException e) {
            actionErrors.add("file", new ActionError("errors.reading.file"));
            logException("Error while reading excel file:" + file.getFileName(), e);
            return rowsProcessedSuccessfully;
        }

        int maxLimit = (Integer) AppConfiguration.MASS_IMPORT_ARTIFACTS_LIMIT.getValue();
        DataFormatter formatter = new DataFormatter();

        // Check for the maximum number of lines allowed.
        if (sheet != null && sheet.getPhysicalNumberOfRows() > maxLimit) {
            actionErrors.add("file", new ActionError("errors.rows.exceeded", maxLimit));
            return rowsProcessedSuccessfully;
        }

        // Row 0 holds the column names; data rows start at index 1.
        Row columnNameRow = sheet == null ? null : sheet.getRow(0);
        if (columnNameRow == null) {
            actionErrors.add("file", new ActionError("errors.no.row.found"));
            return rowsProcessedSuccessfully;
        }
        Map<Integer, String> columnMap = new HashMap<Integer, String>();
        Map<String, String> placeHolderMap = Collections.synchronizedMap(new HashMap<String, String>());

        List<String> columnValues = new ArrayList<String>();

        int idColumnIndex = -1;
        idColumnIndex = readColumnHeaders(request, columnNameRow, formatter, columnMap, columnValues,
                fieldNameMap, actionErrors);
        // readColumnHeaders returns 0 on a header error, which is also a valid column index, so
        // only actionErrors tells failure apart.
        if(!actionErrors.isEmpty()) {
        	return rowsProcessedSuccessfully;
        }
        // The header row gets its own Pass entry under key "1", and it is included in the count
        // returned below. Three imported rows therefore return 4.
        addResultData(resultMap, "1","Pass",getLocalizedString(request, "import.artifacts.result.readColumnHeaders", null));
        

        // Number of worker threads, taken from the mass import configuration
        int no_of_threads = 1;
        // A zero or negative setting falls back to one thread, which runs every row on the calling
        // thread.
        if ((Integer)AppConfiguration.MASS_IMPORT_THREADS_COUNT.getValue() > 0 ){
        	no_of_threads = (Integer)AppConfiguration.MASS_IMPORT_THREADS_COUNT.getValue();
        }
        // getLastRowNum is zero-based, so it equals the number of rows after the header. For
        // example, a last index of 10 means data rows 1 to 10.
        updateProgress.setTotalArtifactCount(sheet.getLastRowNum());
        if(no_of_threads > 1){
        	
        	ExecutorService executor = Executors.newFixedThreadPool(no_of_threads);
        	for(int i = 1; i <= sheet.getLastRowNum(); i++) {
        		 // Each row gets its own worker instance; the AtomicInteger carries that row's
        		 // zero-based index.
        		 Runnable t = new Thread(new ExcelImportThread(new AtomicInteger(i), sheet.getRow(i), placeHolderMap,
        				 									idColumnIndex, actionErrors, trackerKey, request, userName,resultMap, errorMap,
        				 									requiredFields, flexFieldMap, trackerService, contextPath, columnMap,
        				 									columnValues, formatter, updateProgress, teamMap, planningFolderMap, releaseMap, dependencyDataMap, userSessionKey));
                 executor.execute(t);
             }
             // All rows must finish before dependencies are added, because a dependency may name a
             // placeholder id that another worker's row creates.
             executor.shutdown();
             while (!executor.isTerminated()) {
         	}
        } else {
        	for(int i = 1; i <= sheet.getLastRowNum(); i++) {
       		 	Runnable t = new Thread(new ExcelImportThread(new AtomicInteger(i), sheet.getRow(i), placeHolderMap,
       				 									idColumnIndex, actionErrors, trackerKey, request, userName,resultMap, errorMap,
       				 									requiredFields, flexFieldMap, trackerService, contextPath, columnMap,
       				 									columnValues, formatter, updateProgress, teamMap, planningFolderMap, releaseMap, dependencyDataMap, userSessionKey));
                // run() executes on the calling thread, so rows are processed strictly in sheet
                // order.
                t.run();
        	}
        }
        // Placeholder ids from every row are known by now, so dependencies between rows of the
        // same sheet can be resolved.
        addDependencies(trackerService,errorMap,placeHolderMap,request, userSessionKey); 
        
        // ConcurrentHashMap iteration order is unspecified, so results are not guaranteed to be in
        // row order.
        setResultList(new ArrayList(resultMap.values()));
        // Counts every Pass entry, including the header entry added above.
        return (int) resultMap.entrySet().stream().filter(map -> ("Pass".equals(map.getValue().getResult()))
        ).count() ;
    }

    /**
     * This method reads columns headers from the file.
     *
     * @param request           HttpServletRequest.
     * @param columnNameRow     The Row object that stores the import header data.
     * @param formatter         The DataFormatter object.
     * @param columnMap         The map to store the column name and instance.
     * @param columnValues      The list of columns to check duplicate columns.
     * @param fieldNameMap      The field name map.
     * @param actionErrors      The  ActionErrors object stores errors.
     * @return the index of the id column, -1 if there is none, or 0 on a header error
     */
    public int readColumnHeaders(HttpServletRequest request, Row columnNameRow, DataFormatter formatter,
                                  Map<Integer, String> columnMap, List<String> columnValues,
                                  Map<String, String> fieldNameMap, ActionErrors actionErrors) {
        List<String> columnList = new ArrayList<String>();
        int idColumnIndex = -1;
        // getLastCellNum is one past the last cell index. Missing cells are formatted as an empty
        // string, so they still go through the id check.
        for (int i = 0; i < columnNameRow.getLastCellNum(); i++) {
            Cell nextCell = columnNameRow.getCell(i);
            String value = formatter.formatCellValue(nextCell);
            //Set the id column index for further use.
            if (getIdLocaleList().contains(value)) {
                // If several headers match an id name, the last one wins.
                idColumnIndex = i;
            }
            if (nextCell != null) {
                // Keyed by physical column index. The name is stored before the duplicate check,
                // and it is null when the header is not in fieldNameMap.
                columnMap.put(nextCell.getColumnIndex(), getLocalFieldName(request, fieldNameMap, value, actionErrors));
                if (columnList.contains(value)) {
                    actionErrors.add("file", new ActionError("errors.duplicate.fields.exist", value));
                    return 0;
                }
                // This catches an unknown column name reported by getLocalFieldName. Processing
                // stops at the first bad header.
                if (!actionErrors.isEmpty()) {
                    return 0;
                }
                columnList.add(value);
            }
        }
        // columnValues is filled only when every header was valid.
        getLocaleColumnValues(columnList, columnValues, fieldNameMap, actionErrors);
        return idColumnIndex;
    }

    /**
     * This method returns the first sheet of the uploaded Excel workbook.
     *
     * @param file file.
     * @return Sheet the first worksheet, or null if the file is not an Excel file.
     * @throws InvalidFormatException
     * @throws IOException
     */
    private Sheet getSheet(FormFile file) throws InvalidFormatException, IOException{
        Object sheet = null;
        String fileName = file.getFileName();
        // The extension check is case-sensitive. Any other name returns null without reading the
        // stream.
        if (fileName.endsWith(".xlsx") || fileName.endsWith(".xls")) {
            InputStream inputStream = null;
            try {
                inputStream = file.getInputStream();
                //Open workbook and get the specified worksheet.
                if (fileName.endsWith(".xlsx")) {
                    // The cast requires the workbook format to match the .xlsx extension.
                    XSSFWorkbook workbook = (XSSFWorkbook) WorkbookFactory.create(inputStream);
                    sheet = workbook.getSheetAt(0);
                } else if (fileName.endsWith(".xls")) {
                    HSSFWorkbook workbook = (HSSFWorkbook) WorkbookFactory.create(inputStream);
                    sheet = workbook.getSheetAt(0);
                }
            } finally {
                if (inputStream != null) {
                    // The stream is closed whether or not the workbook could be created.
                    inputStream.close();
                }
            }
        }
        return (Sheet) sheet;
    }

    /**
     * This method returns field name based on the column value.
     *
     * @param request      HttpServletRequest
     * @param fieldNameMap the field name map
     * @param column       the coulmn
     * @param actionErrors the ActionErrors object
     * @return the columnName column name
     */
    private String getLocalFieldName(HttpServletRequest request, Map<String, String> fieldNameMap, String column, ActionErrors actionErrors) {
        // A header with no mapping records an error and returns the null or empty mapping as is.
        String columnName = fieldNameMap.get(column);
        if (StringUtil.isEmpty(columnName)) {
            actionErrors.add("file", new ActionError("errors.locale.invalid.column.name", column));
        }
        return columnName;
    }

    /**
     * Runs once after all row workers finish, applying the parent, child and association links
     * gathered per row.
     */
    private synchronized void addDependencies(TrackerService trackerService,
    								Map errorMap,
    								Map placeHolderMap,
    								HttpServletRequest request, UserSessionKey userSessionKey ) {
		for (Map.Entry<Integer, DependencyData> entry : dependencyDataMap.entrySet()) {
			String depParent = null;
			String depChildren = null;
			String associatedId = null;

			// placeHolderMap maps an id written in the sheet to the id of the artifact created for
			// it in this import.
			depParent = getValueFromPlaceHolder(placeHolderMap, entry.getValue().parent);
			depChildren = getValueFromPlaceHolder(placeHolderMap, entry.getValue().children);
			associatedId = getValueFromPlaceHolder(placeHolderMap, entry.getValue().associateIds);

			String result = addDependencies(entry.getKey(), entry.getValue().artifact, entry.getValue().addParent,
					depParent, entry.getValue().addChildren, depChildren, entry.getValue().addAssociation,
					associatedId, trackerService, placeHolderMap, errorMap, request, userSessionKey);
			// The +1 turns the zero-based row index into the same key the worker used when it
			// recorded the row result.
			ImportResultData data = resultMap.get(entry.getKey() + 1);
			if (data != null) {
				// The dependency outcome is appended to the row's existing details rather than
				// replacing them.
				data.setDetails(data.getDetails() + result);
				resultMap.put(entry.getKey() + 1, data);
			}

		}
	}
}
