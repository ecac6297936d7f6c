/*
 * Imports one data row of an uploaded spreadsheet as an artifact. If the row's id cell names an
 * existing artifact, that artifact is updated; otherwise a new one is created and given default
 * values for fields its status requires. Header-mapped cells are then parsed into the artifact, it
 * is saved, and a pass or fail is recorded. The handler builds one instance per row and passes in
 * the same errorMap, resultMap, placeHolderMap, dependencyDataMap, actionErrors and progress
 * object for every row. Dependency columns are only stored here; the handler resolves them after
 * all rows have run. The errorMap and dependencyDataMap are keyed by the zero-based row index, and
 * results by that index plus one.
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
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Extends the import handler so one row can call its helpers (localized strings, parsing,
 * permission checks, saving) and be handed to an executor or run inline as a Runnable.
 */
public class ExcelImportThread extends ExcelImportDataHandler implements Runnable {
	/**
	 * Zero-based sheet row index, where row 0 is the header, so data rows start at 1. It is also
	 * the monitor locked when dependency data is stored.
	 */
	private AtomicInteger i;
	private Row row;
	private Map<String, String> placeHolderMap;
	/**
	 * Index of the id column from readColumnHeaders, or -1 when the sheet has no id column.
	 */
	private int idColumnIndex;
	private ActionErrors actionErrors;
	private TrackerKey trackerKey;
	private HttpServletRequest request;
	private String userName;
	private Map<Integer, String> errorMap;
	private List<String> requiredFields;
	private Map<String, FieldDO> flexFieldMap;
	private TrackerService trackerService;
	private String contextPath;
	private Map<Integer, String> columnMap;
	private List<String> columnValues;
	private DataFormatter formatter;
	private UserSessionKey sessionKey;
	private MassUpdateProgress updateProgress;
	/**
	 * Caches the default status value for each tracker. Each row gets a fresh instance, so this
	 * cache and the one below last only for this row.
	 */
	private Map<TrackerKey, String> targetStatusMap = new HashMap<TrackerKey, String>();
	/**
	 * Caches, per status value id, the required fields that the sheet's columns do not supply.
	 */
	private Map<Object, Set> requiredFieldsDOMap = new HashMap<Object, Set>();

	private Map<String, String> teamMap;
	private Map<String, String> planningFolderMap;
	private Map<String, String> releaseMap;
	private Map<Integer, ImportResultData> resultMap;
	private  Map<Integer, DependencyData> dependencyDataMap;

	/**
	 * Stores references to the handler's shared objects, not copies, so every write to the maps is
	 * seen by all rows and by the handler.
	 */
	public ExcelImportThread(AtomicInteger i, Row row, Map<String, String> placeHolderMap, int idColumnIndex,
			ActionErrors actionErrors, TrackerKey trackerKey, HttpServletRequest request, String userName,
			Map<Integer, ImportResultData> resultMap, Map<Integer, String> errorMap, List<String> requiredFields,
			Map<String, FieldDO> flexFieldMap, TrackerService trackerService, String contextPath,
			Map<Integer, String> columnMap, List<String> columnValues, DataFormatter formatter,
			MassUpdateProgress updateProgress, Map<String, String> teamMap, Map<String, String> planningFolderMap,
			Map<String, String> releaseMap, Map<Integer, DependencyData> dependencyDataMap, UserSessionKey sessionKey) {
		this.i = i;
		this.row = row;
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
		this.columnMap = columnMap;
		this.columnValues = columnValues;
		this.formatter = formatter;
		this.updateProgress = updateProgress;
		this.teamMap = teamMap;
		this.planningFolderMap = planningFolderMap;
		this.releaseMap = releaseMap;
		this.dependencyDataMap = dependencyDataMap;
		this.sessionKey = sessionKey;
	}

	private void processRow() {
		boolean isplaceHolder = false;
		boolean isCreateArtifact = true;
		boolean addParent = false;
		boolean addChildren = false;
		boolean addAssociation = false;

		String depParent = null;
		String depChildren = null;
		String associatedId = null;
		String artifactId = null;
		String comment = null;
		// A missing row (for example, a blank line inside the sheet) still counts as completed,
		// but is reported as failed.
		if (row == null) {
			String invalidRowMessage = getLocalizedString(request, "import.artifacts.result.invalidRow", null);
			updateProgress.incrementCompleted();
			updateProgress.addFailure(String.valueOf(i.get()+1), invalidRowMessage);
			addResultData(resultMap, String.valueOf(i.get()+1), "Fail", invalidRowMessage);
			return;
		}

		// The target tracker starts as the import tracker and becomes the existing artifact's own
		// folder when the row updates an artifact.
		TrackerKey artfTrackerKey = trackerKey;
		if (idColumnIndex >= 0 && row != null && row.getCell(idColumnIndex) != null) {
			artifactId = formatter.formatCellValue(row.getCell(idColumnIndex));
		}
		ArtifactDO artifactDO = null;
		// Artifacts exists in Project,
        if (!StringUtil.isEmpty(artifactId)) {
            // Flow to update
            try {
                // A found id switches the row to update mode. An unknown id is handled as a
                // placeholder, and any other failure stores an error that later makes the row
                // fail.
                artifactDO = trackerService.getArtifactData(new ArtifactKey(artifactId), sessionKey);
                artfTrackerKey = (TrackerKey) artifactDO.getFolderId();
                isCreateArtifact = false;
            } catch (NoSuchObjectException e) {
                // Flow to create
            	artifactDO = new ArtifactDO();
            	// An unknown id is treated as a placeholder. A new artifact is created, and the
            	// sheet id is later mapped to its real id.
            	isplaceHolder = true;
            } catch (Exception e) {
            	// Any other lookup failure is recorded as an error for the row.
            	logException("Error while getting the artifact : " + artifactId, e);
            	// A non-empty errorMap entry for this row skips parsing and saving; the row then
            	// ends as Fail with this text.
            	errorMap.put(i.get(), String.valueOf(e));
            }
        }
		// Flow to create
		if (artifactDO == null) {
			// Reached when there is no id, or when the lookup failed with a general error.
			artifactDO = new ArtifactDO();
		}
		//Validate folder ids with user permission
		validateTrackerPermission(artfTrackerKey, artifactId, artifactDO, userName,errorMap, i.get(), request, sessionKey);
		// The loaded flex field values are replaced by an empty ValueMap before the cells are
		// parsed.
		artifactDO.setFolderId(artfTrackerKey);
		artifactDO.setFlexFields(new ValueMap());
		// Check if errormap already conatins error for a row, if yes skip it
		if (StringUtil.isEmpty(errorMap.get(i.get()))) {
			// Flow to create
			if (isCreateArtifact) {
				// This block runs only in create mode. If the sheet has no Status column, the
				// tracker's default status is used, and each required field the sheet omits gets a
				// default value.
				String targetStatusValue = null;
				try {
					// Populate default required values for status in case Status
					// column value is not provided in excel
					if (!columnValues.contains(ArtifactField.STATUS.toString())) {
						targetStatusValue = targetStatusMap.get(artfTrackerKey);
						String targetStatusId  = null;
						Set<FieldDO> requiredFieldsDO = null;
						// On the first lookup for this tracker, the status, its id and the missing
						// required fields are all fetched and cached together.
						if (targetStatusValue == null) {
							targetStatusValue = getStatusFieldValue(request, artfTrackerKey, sessionKey);
								targetStatusMap.put(artfTrackerKey, targetStatusValue);
								targetStatusId = getStatusValueId(artfTrackerKey, targetStatusValue, sessionKey);
								requiredFieldsDO = requiredFieldsDOMap.get(targetStatusId);
								if (requiredFieldsDO == null) {
									requiredFieldsDO = getMissingRequiredFields(targetStatusValue, columnValues, artfTrackerKey, sessionKey);
									requiredFieldsDOMap.put(targetStatusId, requiredFieldsDO) ;
								}
						}
						// When the status came from the cache, the id is fetched again and the
						// required-field set is read back from its cache.
						if ( targetStatusId  == null ) {
							targetStatusId = getStatusValueId(artfTrackerKey, targetStatusValue, sessionKey);
						}
						if ( requiredFieldsDO  == null) {
							requiredFieldsDO = requiredFieldsDOMap.get(targetStatusId) ;
						}
						if (!requiredFieldsDO.isEmpty()) {
							for (FieldDO requiredFieldDO : requiredFieldsDO) {
									setDefaultValue(requiredFieldDO, artifactDO, targetStatusValue, sessionKey, request);
							}
						}
					}
					// Validate for artifact creation after mandatory fields are set
					validateRequiredColumnNames(actionErrors, columnValues, requiredFields);
				} catch (NoSuchObjectException e) {
					// A missing object is only logged, and the row goes on to parse its cells.
					logException("Error while getting the required field(s) for the status : " + targetStatusValue, e);
				} catch (Exception e) {
					// Any other failure ends the row as a failed row.
					logException("Error while getting the required field(s) for the status : " + targetStatusValue, e);
					// Any other error ends the row here as Fail and increments the completed
					// count.
					updateProgress.incrementCompleted();
					updateProgress.addFailure(String.valueOf(i.get()+1), e.getMessage());
					addResultData(resultMap, String.valueOf(i.get()+1), "Fail", e.getMessage());
					return;
				}
			}
			// Only cells under a header column are read; other cells are
			// ignored.
			for (int cell : new TreeSet<Integer>(columnMap.keySet())) {
				boolean doParseValue = true;
            	Cell nextCell = row.getCell(cell);
            	String columnName = columnMap.get(cell);
            	// An absent cell gives a null value rather than an empty string.
            	String value = (nextCell != null)  ? formatter.formatCellValue(nextCell) : null ;
            	if (ArtifactField.COMMENT_TEXT.toString().equals(columnName)) {
            		// The comment is kept for saving, and is also still parsed as a normal column.
            		comment = value;
            	}
            	if (ArtifactField.STATUS.toString().equals(columnName) ) {
            		// Flow to create
                    if (isCreateArtifact ) {
                    	// In create mode the Status cell is not parsed. Instead, the required
                    	// fields missing for that status get default values. In update mode Status
                    	// is parsed like any other column.
                    	doParseValue = false;
                    	try {
							// Populate default values for all mandatory fields
							String targetStatusId = getStatusValueId(artfTrackerKey, value, sessionKey);
							Set<FieldDO> requiredFieldsDO = requiredFieldsDOMap.get(targetStatusId) ;
							if (requiredFieldsDO == null) {
								requiredFieldsDO = getMissingRequiredFields(value, columnValues,
										artfTrackerKey, sessionKey);
								requiredFieldsDOMap.put(targetStatusId, requiredFieldsDO) ;
							}
							if (!requiredFieldsDO.isEmpty()) {
								for (FieldDO requiredFieldDO : requiredFieldsDO ) {
										setDefaultValue(requiredFieldDO, artifactDO, value, sessionKey, request);
								}
							}
                    	} catch (NoSuchObjectException e) {
							logException("Error while getting the required field(s) for the status : " + value, e);
						}
                    }
            	}
                if (ArtifactField.ID.toString().equals(columnName) && isplaceHolder) {
                	// A placeholder row's id cell holds a sheet-local id, not a real artifact id,
                	// so it is not parsed.
                	doParseValue = false;
                } else if (ArtifactField.DEPENDENCY_PARENT.toString().equals(columnName)) {
                	// The dependency and association columns are only captured here and are
                	// applied after the artifact is saved.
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
                	parseDataToBean(i.get(), columnName, value, artifactDO, flexFieldMap,
                            errorMap, teamMap, planningFolderMap, releaseMap, request, sessionKey);
                	// Parsing stops at the first cell that records an error for this row.
                	if (!StringUtil.isEmpty(errorMap.get(i.get()))) {
                		break;
                	}

                }
			}
		}
        boolean resultAdded = false;
        if (StringUtil.isEmpty(errorMap.get(i.get()))) {
        	// The flag is taken before saving: a null id means the artifact is new, which selects
        	// the Created message instead of Updated.
        	boolean createArtifact = artifactDO.getId() == null;
            ArtifactDO artifact = createOrUpdateArtifact(i.get(), artifactDO, comment, artfTrackerKey, associatedId, trackerService, errorMap, placeHolderMap, request, sessionKey);
            // Record a pass result only if the artifact was saved without errors.
			if (artifact != null) {
				synchronized (this.i) {
					// Dependency data is stored only when a dependency or association column was
					// present and at least one of them holds a value. The handler later appends
					// its outcome to result key index+1.
					if ((addParent || addChildren || addAssociation)
							&& (!StringUtil.isEmpty(depParent) || !StringUtil.isEmpty(depChildren) || !StringUtil.isEmpty(associatedId))) {
						dependencyDataMap.put(i.get(), new DependencyData(artifact, addParent, depParent, addChildren,
								depChildren, addAssociation, associatedId));
					}
				}
                if (isplaceHolder) {
                	// Maps the sheet-local id to the new artifact's guid. Dependencies are
                	// resolved only after all rows finish, so a row can refer to a placeholder
                	// created by a later row.
                	placeHolderMap.put(artifactId, artifact.getId().getGuid());
                }
                // The save can return an artifact and still record an error; in that case the row
                // falls through to Fail.
                if(StringUtil.isEmpty(errorMap.get(i.get()))){
                	String key = "import.artifacts.result.artifact" + (createArtifact ? "Created" : "Updated");
                	String artfLink = UiUtil.generateAnchorTagLink(artifact.getId().getGuid(), contextPath);
                	resultAdded = true;
                	addResultData(resultMap, String.valueOf(i.get()+1), "Pass",getLocalizedString(request, key, new String[] {artfLink}));
                	updateProgress.incrementCompleted();
                }
            }
		}
		// Every path through the row increments the completed count exactly once. A failure
		// message may be null when no error text was stored.
		if(!resultAdded) {
        	updateProgress.incrementCompleted();
        	updateProgress.addFailure(String.valueOf(i.get()+1), errorMap.get(i.get()));
        	addResultData(resultMap, String.valueOf(i.get()+1), "Fail", errorMap.get(i.get()));
        }
	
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
    @Override
    public int readColumnHeaders(HttpServletRequest request, Row columnNameRow, DataFormatter formatter,
                                  Map<Integer, String> columnMap, List<String> columnValues,
                                  Map<String, String> fieldNameMap, ActionErrors actionErrors) {
        // Example: for headers ID, Title, Title, the id index becomes 0, and the duplicate at
        // column 2 returns 0. Because 0 can also be a valid id index, callers must check
        // actionErrors rather than the return value.
        List<String> columnList = new ArrayList<String>();
        int idColumnIndex = -1;
        for (int i = 0; i < columnNameRow.getLastCellNum(); i++) {
            Cell nextCell = columnNameRow.getCell(i);
            String value = formatter.formatCellValue(nextCell);
            //Set the id column index for further use.
            if (getIdLocaleList().contains(value)) {
                // If several headers match an id label, the last one wins.
                idColumnIndex = i;
            }
            // A header cell that is null is left out of columnMap, so data in that column is
            // ignored.
            if (nextCell != null) {
                columnMap.put(nextCell.getColumnIndex(), getLocalFieldName(request, fieldNameMap, value, actionErrors));
                // The column is put into columnMap before the duplicate check, so the map can
                // already hold it when 0 is returned.
                if (columnList.contains(value)) {
                    actionErrors.add("file", new ActionError("errors.duplicate.fields.exist", value));
                    return 0;
                }
                // This also stops on errors that were already in actionErrors before this call,
                // including an unknown header reported by getLocalFieldName.
                if (!actionErrors.isEmpty()) {
                    return 0;
                }
                columnList.add(value);
            }
        }
        // Fills columnValues from the collected header labels; processRow checks this list for the
        // Status field.
        getLocaleColumnValues(columnList, columnValues, fieldNameMap, actionErrors);
        return idColumnIndex;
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
        // Translates a displayed header label into a field name. An unknown label adds an error
        // and still returns the empty lookup result.
        String columnName = fieldNameMap.get(column);
        if (StringUtil.isEmpty(columnName)) {
            actionErrors.add("file", new ActionError("errors.locale.invalid.column.name", column));
        }
        return columnName;
    }
	
	@Override
	public void run() {
		// The memory check runs before each row is processed.
		checkRuntimeMemory();
		processRow();
	}

}
