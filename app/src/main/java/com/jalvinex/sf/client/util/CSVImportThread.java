/*
 * Imports one CSV row: it loads the artifact named in the ID column or starts a new one, fills
 * defaults for fields that the target status requires, parses each column into the artifact, and
 * saves it. Errors for the row go into the shared errorMap under the row index. The Pass or Fail
 * result goes into resultMap and the progress tracker under index plus one, and each path through
 * processRow counts the row as completed once. A save can record dependency data for the handler
 * to add later, and for a placeholder id it also stores the file id to guid mapping.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.sfmain.ImportResultData;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.common.util.ArtifactField;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class CSVImportThread extends ExcelImportDataHandler implements Runnable {
  /**
   * Row number, starting at 1 for the first data row; it keys errorMap, while results and failures
   * use the value plus one.
   */
  private AtomicInteger                      index;

  private List<String>                       row;

  private List<String>                       columnNames;

  private Map<String, String>                placeHolderMap;

  /**
   * -1 when the file has no ID column.
   */
  private int                                idColumnIndex;

  private ActionErrors                       actionErrors;

  private TrackerKey                         trackerKey;

  private HttpServletRequest                 request;

  private String                             userName;

  private Map<Integer, String>               errorMap;

  private List<String>                       requiredFields      = null;

  private Map<String, FieldDO>               flexFieldMap;

  private TrackerService                     trackerService;

  private String                             contextPath;

  private List<String>                       columnValues;

  private MassUpdateProgress                 updateProgress;

  private UserSessionKey                     sessionKey;

  // Key - Tracker Object, Value - Status value
  private Map<TrackerKey, String>            targetStatusMap    = new HashMap<TrackerKey, String>();

  // Key - Status id, Value - Set of required fields for that status
  private Map<Object, Set>                   requiredFieldsDOMap = new HashMap<Object, Set>();

  /**
   * Lookup maps built once by the handler and passed unchanged to parseDataToBean for every
   * column.
   */
  private Map<String, String>                teamMap;

  private Map<String, String>                planningFolderMap;

  private Map<String, String>                releaseMap;

  /**
   * Shared with every other row of the import; only the handler reads it after all rows finish.
   */
  private Map<Integer, ImportResultData>     resultMap;

  private Map<Integer, DependencyData>       dependencyDataMap;

  public CSVImportThread(List<String> row, AtomicInteger index, List<String> columnNames,
      Map<String, String> placeHolderMap, int idColumnIndex, ActionErrors actionErrors,
      TrackerKey trackerKey, HttpServletRequest request, String userName,
      Map<Integer, ImportResultData> resultMap, Map<Integer, String> errorMap, List<String> requiredFields,
      Map<String, FieldDO> flexFieldMap, TrackerService trackerService, String contextPath,
      List<String> columnValues, MassUpdateProgress updateProgress, Map<String, String> teamMap,
      Map<String, String> planningFolderMap, Map<String, String> releaseMap,
      Map<Integer, DependencyData> dependencyDataMap, UserSessionKey sessionKey) {
    this.row = row;
    this.index = index;
    this.columnNames = columnNames;
    this.placeHolderMap = placeHolderMap;
    this.idColumnIndex = idColumnIndex;
    this.actionErrors = actionErrors;
    this.trackerKey = trackerKey;
    this.request = request;
    this.userName = userName;
    this.resultMap = resultMap;
    this.errorMap = errorMap;
    this.requiredFields = requiredFields;
    this.flexFieldMap = flexFieldMap;
    this.trackerService = trackerService;
    this.contextPath = contextPath;
    this.columnValues = columnValues;
    this.updateProgress = updateProgress;
    this.teamMap = teamMap;
    this.planningFolderMap = planningFolderMap;
    this.releaseMap = releaseMap;
    this.dependencyDataMap = dependencyDataMap;
    this.sessionKey = sessionKey;
  }


  /*
   * (non-Javadoc)
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // Processing the thread to save or update the artifact
    checkRuntimeMemory();
    // Only processRow does the import work for the row.
    processRow();
  }

  /**
   * Creates or updates the artifact for the row and records the result.
   */
  private void processRow() {
    // Set when the ID cell names an artifact that does not exist, so the row creates a new
    // artifact and its file id is mapped to the new guid.
    boolean isplaceHolder = false;
    boolean isCreateArtifact = true;

    // used for dependency artifacts
    boolean addParent = false;
    boolean addChildren = false;
    boolean addAssociation = false;
    String depParent = null;
    String depChildren = null;
    String associatedId = null;

    String artifactId = null;
    String comment = null;
    // Starts as the tracker chosen for the import; an update switches it to the tracker of the
    // existing artifact.
    TrackerKey artfTrackerKey = trackerKey;
    // Checking if a cell containing the Id exists
    if ((idColumnIndex >= 0) && (idColumnIndex < row.size())) {
      Object cellValue = row.get(idColumnIndex);
      artifactId = (String) (cellValue);
    }

    // Check if the artifact is to be created or updated
    ArtifactDO artifactDO = null;
    // An unknown id makes the id a placeholder. A new artifact is then created, and the file id is
    // later mapped to its guid. Any other lookup failure is recorded as an error for the row.
    if (!StringUtil.isEmpty(artifactId)) {
      try {
        artifactDO = trackerService.getArtifactData(new ArtifactKey(artifactId),
            new UserSessionKey[] { sessionKey });
        // Updates are saved in the artifact's own folder, not the selected tracker.
        artfTrackerKey = (TrackerKey) artifactDO.getFolderId();
        isCreateArtifact = false;
      }
      // Not a valid ID - Adding place holder
      catch (Exception e) {
        if (e instanceof NoSuchObjectException) {
          artifactDO = new ArtifactDO();
          isplaceHolder = true;
        } else {
          logException("Error while getting the artifact : " + artifactId, e);
          // The row now has an error, so parsing and saving are skipped below and the row ends as
          // Fail.
          errorMap.put(index.get(), String.valueOf(e));
        }
      }
    }

    // If Id doesn't exist a new artifact is created in the selected tracker
    if (artifactDO == null)
      artifactDO = new ArtifactDO();

    // Checking if the user has permissions over the tracker.
    validateTrackerPermission(artfTrackerKey, artifactId, artifactDO, userName, errorMap,
        index.get(), request, sessionKey);

    // The folder is set and flex fields are reset before parsing, which fills them column by
    // column.
    artifactDO.setFolderId(artfTrackerKey);
    artifactDO.setFlexFields(new ValueMap());

    // if no errors while validating the tracker permission
    if (StringUtil.isEmpty(errorMap.get(index.get()))) {
      // Setting the default value for missing required_if_new columns during create action
      if (isCreateArtifact) {
        // Without a Status column, a create uses the status from getStatusFieldValue, and the
        // required fields that the file lacks for that status get default values.
        String targetStatusValue = null;
        try {

          if (!(columnNames.contains(ArtifactField.STATUS.toString()))) {
            // targetStatusMap and requiredFieldsDOMap belong to this instance, and one instance is
            // made per row, so lookups are cached only within this row.
            targetStatusValue = targetStatusMap.get(artfTrackerKey);
            String targetStatusId = null;
            Set<FieldDO> requiredFieldsDO = null;
            if (targetStatusValue == null) {
              targetStatusValue = getStatusFieldValue(request, artfTrackerKey, sessionKey);
              targetStatusMap.put(artfTrackerKey, targetStatusValue);
              targetStatusId = getStatusValueId(artfTrackerKey, targetStatusValue, sessionKey);
              requiredFieldsDO = requiredFieldsDOMap.get(targetStatusId);
              if (requiredFieldsDO == null) {
                requiredFieldsDO = getMissingRequiredFields(targetStatusValue, columnNames,
                    artfTrackerKey, sessionKey);
                requiredFieldsDOMap.put(targetStatusId, requiredFieldsDO);
              }
            }

            // These lookups fill the id and field set when the status value was already cached and
            // the block above was skipped.
            if (targetStatusId == null)
              targetStatusId = getStatusValueId(artfTrackerKey, targetStatusValue, sessionKey);
            if (requiredFieldsDO == null)
              requiredFieldsDO = requiredFieldsDOMap.get(targetStatusId);

            if (!requiredFieldsDO.isEmpty()) {
              for (FieldDO requiredFieldDO : requiredFieldsDO) {
                setDefaultValue(requiredFieldDO, artifactDO, targetStatusValue, sessionKey, request);
              }
            }
          }
          // Missing required columns are reported through the shared actionErrors, not errorMap,
          // so they do not stop this row.
          validateRequiredColumnNames(actionErrors, columnNames, requiredFields);
        }

        catch (NoSuchObjectException e) {
          // A status that cannot be found is only logged, and the row continues without defaults.
          logException("Error while getting the required field(s) for the status : "
              + targetStatusValue, e);
        }

        catch (Exception e) {
          // Any other exception ends the row, which is recorded as Fail with one progress step.
          logException("Error while getting the required field(s) for the status : "
              + targetStatusValue, e);
          // Any other failure ends the row here: one progress step, a failure entry and a Fail
          // result, all under index plus one.
          errorMap.put(index.get(), String.valueOf(e));
          updateProgress.incrementCompleted();
          updateProgress.addFailure(String.valueOf(index.get()+1), errorMap.get(index.get()));
          addResultData(resultMap, String.valueOf(index.get()+1), "Fail", errorMap.get(index.get()));
          return;
        }
      }

      for (int i = 0; i < columnNames.size(); i++) {
        boolean doParseValue = true;
        String columnName = columnNames.get(i);
        // Trailing cells missing from a short row are read as null.
        String value = i < row.size() ? row.get(i) : null;

        // Used for comment text
        if (ArtifactField.COMMENT_TEXT.toString().equals(columnName)) {
          comment = value;
        }

        // On create, the row's own Status value picks which missing required fields get defaults,
        // and the value is not passed to parseDataToBean.
        if (ArtifactField.STATUS.toString().equals(columnName) && isCreateArtifact) {
          doParseValue = false;
          try {
            String targetStatusId = getStatusValueId(artfTrackerKey, value, sessionKey);

            Set<FieldDO> requiredFieldsDO = requiredFieldsDOMap.get(targetStatusId);
            if (requiredFieldsDO == null) {
              requiredFieldsDO = getMissingRequiredFields(value, columnNames, artfTrackerKey,
                  sessionKey);
              requiredFieldsDOMap.put(targetStatusId, requiredFieldsDO);
            }

            if (!requiredFieldsDO.isEmpty()) {
              for (FieldDO requiredFieldDO : requiredFieldsDO) {
                setDefaultValue(requiredFieldDO, artifactDO, value, sessionKey, request);
              }
            }

          }

          catch (NoSuchObjectException e) {
            // Only logged; the remaining columns are still parsed.
            logException("Error while getting the required field(s) for the status : " + value, e);
          }

        }

        // A placeholder id is not written to the new artifact, which receives its own id on save.
        if (ArtifactField.ID.toString().equals(columnName) && isplaceHolder)
          doParseValue = false;

        else if (ArtifactField.DEPENDENCY_PARENT.toString().equals(columnName)) {
          // The three dependency columns are only collected here and are applied by the handler
          // after every row has been saved.
          depParent = value;
          doParseValue = false;
          addParent = true;
        } else if (ArtifactField.DEPENDENCY_CHILDREN.toString().equals(columnName)) {
          depChildren = value;
          doParseValue = false;
          addChildren = true;
        } else if (ArtifactField.ASSOCIATIONS.toString().equals(columnName)) {
          associatedId = value;
          doParseValue = false;
          addAssociation = true;
        }

        if (doParseValue) {
          parseDataToBean(index.get(), columnName, value, artifactDO, flexFieldMap,
              errorMap, teamMap, planningFolderMap, releaseMap, request, sessionKey);

          // The first parse error stops the remaining columns of the row.
          if (!StringUtil.isEmpty(errorMap.get(index.get())))
            break;
        }
      }
    }

    boolean resultAdded = false;
    if (StringUtil.isEmpty(errorMap.get(index.get()))) {
      // Read before the save, so a missing id means the result reads as created and an existing id
      // reads as updated.
      boolean createArtifact = (artifactDO.getId() == null);
      ArtifactDO artifact = createOrUpdateArtifact(index.get(), artifactDO, comment,
          artfTrackerKey, associatedId, trackerService, errorMap, placeHolderMap, request, sessionKey);
      if(artifact != null) {
        // Recorded only when a dependency or association column was present and at least one of
        // those values is non-empty.
        if((addParent || addChildren || addAssociation) && (
            !StringUtil.isEmpty(depParent) || !StringUtil.isEmpty(depChildren) || !StringUtil.isEmpty(associatedId))) {
          dependencyDataMap.put(index.get(), new DependencyData(artifact, addParent, depParent, addChildren, depChildren,
              addAssociation, associatedId));
        }
        // If has placeholder, will save mapping between place holder id and guid
        if (isplaceHolder) {
          // Lets other rows refer to this artifact by the id written in the file.
          placeHolderMap.put(artifactId, artifact.getId().getGuid());
        }
        // createOrUpdateArtifact may return an artifact and still record an error; such a row is
        // counted as Fail below.
        if (StringUtil.isEmpty(errorMap.get(index.get()))) {
          String key = "import.artifacts.result.artifact" + (createArtifact ? "Created" : "Updated");
          String artfLink = UiUtil.generateAnchorTagLink(artifact.getId().getGuid(), contextPath);
          resultAdded = true;
          addResultData(resultMap, String.valueOf(index.get()+1), "Pass",
              getLocalizedString(request, key, new String[] { artfLink }));
          updateProgress.incrementCompleted();
        }
      }
    }
    // Reached by every row without a Pass, such as a lookup, permission, parse or save error; the
    // failure text comes from errorMap.
    if (!resultAdded) {
      updateProgress.incrementCompleted();
      updateProgress.addFailure(String.valueOf(index.get()+1), errorMap.get(index.get()));
      addResultData(resultMap, String.valueOf(index.get()+1), "Fail", errorMap.get(index.get()));
    }
  }

  /**
   * Reads the column headers in the imported Excel file
   *
   * @param request
   * @param columnNameRow
   *          - Row that has column names
   * @param formatter
   *          - formatter
   * @param columnMap
   *          - column names
   * @param columnValues
   *          - localized column values
   * @param fieldNameMap
   *          - localized fields map
   * @param actionErrors
   *          - error container
   * @return index of id column is present else -1.
   */
  @Override
  public int readColumnHeaders(HttpServletRequest request, Row columnNameRow, DataFormatter formatter,
      Map<Integer, String> columnMap, List<String> columnValues, Map<String, String> fieldNameMap,
      ActionErrors actionErrors) {

    // Raw header values seen so far, used to detect duplicates.
    List<String> columnList = new ArrayList<String>();
    int idColumnIndex = -1;

    // Scans up to getLastCellNum; cells that are null are still checked against the id names but
    // are not added to the column map.
    for (int i = 0; i < (columnNameRow.getLastCellNum()); i++) {
      Cell nextCell = columnNameRow.getCell(i);
      String value = formatter.formatCellValue(nextCell);
      if (getIdLocaleList().contains(value))
        idColumnIndex = i;
      if (nextCell != null) {
        // Keyed by the cell's own column index and holding the localized name, which is null for
        // an unknown header.
        columnMap.put(nextCell.getColumnIndex(),
            getLocalFieldName(request, fieldNameMap, value, actionErrors));
        if (columnList.contains(value)) {
          actionErrors.add("file", new ActionError("errors.duplicate.fields.exist", value));
          // With a duplicate or a localization error recorded, the method returns 0.
          return 0;
        }
        if (!actionErrors.isEmpty()) {
          return 0;
        }
        columnList.add(value);
      }
    }

    // Checks if the column names is same as the locale
    getLocaleColumnValues(columnList, columnValues, fieldNameMap, actionErrors);

    return idColumnIndex;
  }

  /**
   * Gets local filed name
   *
   * @param request:
   *          http request
   * @param fieldNameMap
   *          : Map of field names
   * @param column
   *          : column name
   * @param actionErrors
   *          : error container
   * @return: local field name
   */
  private String getLocalFieldName(HttpServletRequest request, Map<String, String> fieldNameMap,
      String column, ActionErrors actionErrors) {
    // An unknown or empty mapping records a locale error and returns that empty value.
    String columnName = fieldNameMap.get(column);
    if (StringUtil.isEmpty(columnName))
      actionErrors.add("file", new ActionError("errors.locale.invalid.column.name", column));
    return columnName;
  }
}
