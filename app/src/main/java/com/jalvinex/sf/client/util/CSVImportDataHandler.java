/*
 * Reads an uploaded CSV file, checks its headers, and turns each data row into an artifact create
 * or update by running one CSVImportThread per row, either on a fixed thread pool or one after
 * another on the calling thread. All row runnables share the resultMap and dependencyDataMap
 * fields, plus a placeholder map that links file ids of newly created rows to their guids.
 * Dependencies and associations are added only after every row has finished, so a row can refer to
 * an artifact created by a later row. The returned count comes from the results marked Pass.
 */
package com.jalvinex.sf.client.util;

import au.com.bytecode.opencsv.CSVReader;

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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

public class CSVImportDataHandler extends ImportDataHandler {

  /**
   * Outcome per import step, shared by all row runnables and concurrent because rows may finish on
   * several pool threads; the header step is added as "1" and each data row as its index plus one,
   * so the first data row is "2".
   */
  private Map<Integer, ImportResultData> resultMap       = new ConcurrentHashMap<Integer, ImportResultData>();

  /**
   * Keyed by row index, filled only by rows that carried dependency or association values, and
   * read only by addDependencies after all rows have run.
   */
  private Map<Integer, DependencyData>   dependencyDataMap = new ConcurrentHashMap<Integer, DependencyData>();

  @Override
  public void validateData(ActionErrors actionErrors, FormFile file, HttpServletRequest request,
      Map<String, String> fieldNameMap, UserSessionKey sessionKey) throws IOException, InvalidFormatException {
    // Reads the file only to collect header and row-limit errors into actionErrors; the parsed
    // rows are discarded.
    populateMap(request, sessionKey);
    List<String> columnNames = new ArrayList<String>();
    List<List<String>> dataRows = new ArrayList<List<String>>();
    readCSVFile(columnNames, request, fieldNameMap, dataRows, file, actionErrors);
  }

  @Override
  public int importDataFromFile(ActionErrors actionErrors, FormFile file, TrackerKey trackerKey,
      HttpServletRequest request, String userName, Map<Integer, String> errorMap,
      List<String> requiredFields, Map<String, FieldDO> flexFieldMap, Map<String, String> fieldNameMap,
      MassUpdateProgress updateProgress, UserSessionKey sessionKey) throws IOException, InvalidFormatException {
    TrackerService trackerService = ServiceUtil.getTrackerService();
    ProjectPath projectPath = new ProjectPath(request.getParameter("projectPath"));
    ProjectKey projectKey = new ProjectKey(request.getParameter("projectKey"));

    populateMap(request, sessionKey);
    FolderPath folderPath = PlanningApplication.getApplicationFolder(projectPath);
    Map<String, String> teamMap = populateTeamMap(projectKey, sessionKey);
    Map<String, String> planningFolderMap = populatePlanningFolderMap(folderPath, sessionKey);
    Map<String, String> releaseMap = populateReleaseMap(projectPath, sessionKey);
    String contextPath = request.getContextPath();
    int rowsProcessedSuccessfully = 0;
    List<String> columnNames = new ArrayList<String>();
    List<List<String>> dataRows = new ArrayList<List<String>>();
    // Header localization, empty-file and row-limit problems land in actionErrors, and any of them
    // stops the import before a row is touched.
    readCSVFile(columnNames, request, fieldNameMap, dataRows, file, actionErrors);

    if (!actionErrors.isEmpty()) {
      return rowsProcessedSuccessfully;
    }

    // Reaching this point means the headers were read, so the header step is recorded as passed.
    addResultData(resultMap, "1", "Pass", getLocalizedString(request,
        "import.artifacts.result.readColumnHeaders", null));

    // Identifying the id column index if present.
    int idColumnIndex = -1;
    List<String> columnValues = new ArrayList<String>();
    for (int index = 0; index < columnNames.size(); index++) {
      String headerColumn = columnNames.get(index);
      // If several headers match an id name, the last one wins.
      if (getIdLocaleList().contains(headerColumn)) {
        idColumnIndex = index;
      }

      // columnValues holds the headers seen so far; with headers ID, Title, ID the third one is
      // reported as a duplicate and nothing is imported.
      if (columnValues.contains(headerColumn)) {
        actionErrors.add("file", new ActionError("errors.duplicate.fields.exist", headerColumn));
        return rowsProcessedSuccessfully;
      }
      columnValues.add(headerColumn);
    }

    // Synchronized because pool threads add placeholder-to-guid pairs concurrently.
    Map<String, String> placeHolderMap = Collections.synchronizedMap(new HashMap<String, String>());

    // Code related to the actual import
    int no_of_threads = 1;
    // A configured count of zero or less falls back to one, which means inline processing; a count
    // of 4 gives a pool of four threads.
    if (((Integer)AppConfiguration.MASS_IMPORT_THREADS_COUNT.getValue()).intValue() > 0) {
      no_of_threads = (Integer) AppConfiguration.MASS_IMPORT_THREADS_COUNT.getValue();
    }
    updateProgress.setTotalArtifactCount(dataRows.size());
    // Row numbers start at 1 for the first data row, and each runnable gets its own AtomicInteger
    // holding that number.
    int index = 1;
    if (no_of_threads > 1) {
      ExecutorService executor = Executors.newFixedThreadPool(no_of_threads);
      for (List<String> row : dataRows) {
        Runnable t = new CSVImportThread(row, new AtomicInteger(index), columnNames, placeHolderMap,
            idColumnIndex, actionErrors, trackerKey, request, userName, resultMap, errorMap,
            requiredFields, flexFieldMap, trackerService, contextPath, columnValues, updateProgress,
            teamMap, planningFolderMap, releaseMap, dependencyDataMap, sessionKey);

        executor.execute(t);
        index++;
      }
      // shutdown lets queued rows finish, and the loop below spins until every submitted row has
      // completed, so dependencies and results see all rows.
      executor.shutdown();
      // Waiting for all rows to be processed
      while (!(executor.isTerminated())) {
      }
    } else {
      for (List<String> row : dataRows) {
        Runnable t = new CSVImportThread(row, new AtomicInteger(index), columnNames, placeHolderMap,
            idColumnIndex, actionErrors, trackerKey, request, userName, resultMap, errorMap,
            requiredFields, flexFieldMap, trackerService, contextPath, columnValues, updateProgress,
            teamMap, planningFolderMap, releaseMap, dependencyDataMap, sessionKey);

        // Runs on the calling thread, so rows are processed in file order.
        t.run();
        index++;
      }
    }

    // Runs after all rows so that ids of rows created in this import can be resolved through
    // placeHolderMap.
    addDependencies(trackerService, errorMap, placeHolderMap, request, sessionKey);

    setResultList(new ArrayList<ImportResultData>(resultMap.values()));

    // The count is taken from resultMap entries whose result is Pass; rowsProcessedSuccessfully is
    // only used for the zero returned on early exits.
    return (int) resultMap.entrySet().stream().filter(map -> "Pass".equals(map.getValue().getResult()))
        .count();

  }

  /**
   * Read data from CSV File
   *
   * @param columnNames
   *          : list of column names
   * @param request
   *          : http request
   * @param fieldNameMap
   *          : localized name map
   * @param dataRows
   *          : rows from CSV file
   * @param file
   *          : CSV file
   * @param actionErrors
   *          : error container
   */
  private void readCSVFile(List<String> columnNames, HttpServletRequest request,
      Map<String, String> fieldNameMap, List<List<String>> dataRows, FormFile file,
      ActionErrors actionErrors) {
	  BufferedReader reader = null;
	  CSVReader csvReader = null;
	  InputStream inputStream = null;
    try {
      // Starts at 1 and is checked before a line is added, so with a limit of 3, three rows are
      // accepted and any fourth line, even a blank one, raises the limit error.
      int numberOfLines = 1;
      inputStream = file.getInputStream();
      reader = new BufferedReader(new InputStreamReader(inputStream));
      csvReader = new CSVReader(reader);
      // Reading the column headers from first row of the CSV file
      String[] headerLine = csvReader.readNext();
      // No first line means the file is empty.
      if (headerLine == null) {
        actionErrors.add("file", new ActionError("errors.reading.file"));
        return;
      }
      // Maps the raw headers to localized field names in columnNames, and records errors for
      // headers it cannot match.
      getLocaleColumnValues(Arrays.asList(headerLine), columnNames, fieldNameMap, actionErrors);

      if(!actionErrors.isEmpty()) {
        return;
      }

      List<String> row = null;
      int maxLimit = ((Integer)AppConfiguration.MASS_IMPORT_ARTIFACTS_LIMIT.getValue())
          .intValue();
	  String[] nextLine;
	  while ((nextLine = csvReader.readNext()) != null) {
        if (numberOfLines > maxLimit) {
          actionErrors.add("file", new ActionError("errors.rows.exceeded", Integer.valueOf(maxLimit)));
          return;
        }
        // Skipping blank lines
        if (nextLine.length == 1 && StringUtil.isEmpty(nextLine[0].trim())) {
          continue;
        }
        row = Arrays.asList(nextLine);
        dataRows.add(row);
        numberOfLines++;
	  }
    } catch (IOException e) {
      // Rows read before the failure stay in dataRows, but the recorded error makes both callers
      // stop.
      actionErrors.add("file", new ActionError("errors.reading.file"));
      logException("Error while reading CSV file:" + file.getFileName(), e);
    } finally {
    	// Each stream is closed on its own, and failures while closing are ignored so the
    	// remaining closes still run.
    	if(inputStream != null) {
    		try {
				inputStream.close();
			} catch (IOException e) {}
    	}
    	if(reader != null) {
    		try {
				reader.close();
			} catch (IOException e) {}
    	}
    	if(csvReader != null) {
    		try {
				csvReader.close();
			} catch (IOException e) {}
    	}

    }
  }

  /**
   * For each recorded row, resolves the parent, children and association values through
   * placeHolderMap, adds them with the overloaded addDependencies, and appends the text it returns
   * to that row's result details.
   */
  private void addDependencies(TrackerService trackerService, Map errorMap, Map placeHolderMap, HttpServletRequest request, UserSessionKey sessionKey){
    for(Map.Entry<Integer, DependencyData> entry : dependencyDataMap.entrySet()){
      String depParent = null;
      String depChildren = null;
      String associatedId = null;
      depParent = getValueFromPlaceHolder(placeHolderMap, entry.getValue().parent);
      depChildren = getValueFromPlaceHolder(placeHolderMap, entry.getValue().children);
      associatedId = getValueFromPlaceHolder(placeHolderMap, entry.getValue().associateIds);
      String result = addDependencies(entry.getKey(), entry.getValue().artifact, entry.getValue().addParent, depParent,
          entry.getValue().addChildren, depChildren, entry.getValue().addAssociation, associatedId, trackerService,
          placeHolderMap, errorMap, request, sessionKey);
      // Dependency entries are keyed by row index, while results sit at index plus one; if a row
      // has no result entry, the returned text is dropped.
      ImportResultData data = resultMap.get(entry.getKey() + 1);
      if(data != null) {
        data.setDetails(data.getDetails() + result);
        resultMap.put(entry.getKey() + 1, data);
      }
    }
  }
}
