/*
 * Builds the JSON form configuration that a report wizard uses to offer filter fields for each
 * requested tracker. execute validates the request, loads the project's active releases once, and
 * then, for each tracker id, loads the tracker, its project, its folder layout and its field
 * definitions. The layout is walked in order, and each usable field becomes a form entry through
 * createField. The entry's options come from the getTracker*Fields helpers, which all add {id,
 * name} pairs through createFormConfigField. Each tracker becomes one group object in the "fields"
 * array, and that array is serialized into the response's form config even when a lookup error
 * marks the response as Error.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponseType;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerReportFieldValidator;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.reporting.TrackerReportUtil;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A command over CreateReportRequest and CreateReportResponse; getInputClass reports the request
 * type it accepts.
 */
@Dependent
public class GetTrackerFields implements
		Command<CreateReportRequest, CreateReportResponse> {
	@Inject
	private CoreService mCoreService;

	@Inject
	private TrackerService mTrackerService;

	@Override
	public Class<CreateReportRequest> getInputClass() {
		return CreateReportRequest.class;
	}

	@Override
	public CreateReportResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, CreateReportRequest input, Session session) {
		HttpServletRequest req = session.getHttpServletRequest();
		CreateReportResponse response = new CreateReportResponse();
		// The validator receives the response, and a false result returns it as is, before any
		// service is called and with no form config set.
		if (!TrackerReportFieldValidator
				.validateCreateRequest(input, response)) {
			return response;
		}
		Map parameters = input.getReportParameters();
		// The "trackers" parameter is cast to a list of tracker id strings, and each id yields one
		// group in the output.
		ArrayList<String> trackerIds = (ArrayList<String>) parameters
				.get("trackers");
		JSONObject jsonReport = new JSONObject();
		JSONArray trackerArray = new JSONArray();
		// The array is attached before it is filled, so every group added later, including those
		// added before an exception, appears in the serialized report.
		jsonReport.put("fields", trackerArray);
		ProjectPath projectPath = new ProjectPath(input.getProjectPath());

		FrsService frs = ServiceUtil.getFrsService();
		// Only releases whose status equals "active" are offered as release options.
		Filter filter = StringFilter.newEqualsFilter(
				ReleaseListFilter.STATUS, "active");
		try {
			// Starts as an empty list rather than null, because the release branches below iterate
			// it for every tracker.
			ReleaseList releaseList = new ReleaseList();
			try {
				 // Releases are fetched once for the whole project and shared by every tracker's
				 // FixedInReleases and ReportedInReleases entries.
				 releaseList = frs.listProjectReleases(projectPath, filter, true,
						new UserSessionKey[] { sessionKey });
			} catch (PermissionDeniedException e) {
				// without release access the release lists stay empty
			}
			// A NoSuchObjectException, RBACPermissionDeniedException or SearchQuerySyntaxException
			// raised anywhere in this loop ends it for all remaining trackers.
			for (String trackerId : trackerIds) {
				TrackerDO trackerData = mTrackerService.getTrackerData(
						new TrackerKey(trackerId),
						new UserSessionKey[] { sessionKey });
				String projectId =trackerData.getProjectId().getGuid();
				ProjectDO projectDO = mCoreService.getProjectData(new ProjectKey(projectId), new UserSessionKey[] { sessionKey });
				// The group label is the lower-cased tracker title followed by the project title
				// in parentheses, so tracker "Defects" in project "Alpha" gives "defects (Alpha)".
				String name =trackerData.getTitle().toLowerCase() + " (" + projectDO.getTitle()+ ")";
				JSONArray trackerFields = new JSONArray();
				FieldService fieldService =  ServiceUtil.getFieldService();
				// The folder layout decides which fields get their own entry and in what order;
				// fields absent from it appear only through the column-based "Fields" entry.
				List<FolderLayoutDO> folderLayoutList = ServiceUtil.getFolderLayoutService().getFolderLayout(trackerData.getId(), new UserSessionKey[] { sessionKey });
				FieldDO[] fields = fieldService.getAllFieldsWithNulls(trackerData.getId(), new UserSessionKey[] { sessionKey });
				// Indexes the definitions by guid so that each layout entry can be resolved to its
				// FieldDO.
				Map<String,FieldDO> fieldValueMap = mapFieldIdWithFields(fields);
		        // Column keys and labels for this tracker, later turned into the options of the
		        // "Fields" entry.
		        Map<String, String> fieldMap = TrackerReportUtil.getColumnMap(req, fields,
		                false);
		        // These option arrays are recreated for each tracker, so options never carry over
		        // between groups; fld is used only for the "Fields" entry.
		        JSONArray status = new JSONArray();
		        JSONArray category =  new JSONArray();
		        JSONArray reportedInReleases = new JSONArray();
		        JSONArray fixedInReleases = new JSONArray();
		        JSONArray fld = new JSONArray();
		        for( FolderLayoutDO folderLayout : folderLayoutList ) {
		        	// Layout entries without a field id carry no field and are skipped.
		        	if(folderLayout.getFieldId() != null) {
					FieldDO field = fieldValueMap.get(folderLayout.getFieldId().getGuid());
					 // Disabled fields and fields without a name produce no entry.
					 if (!field.getIsDisabled() && field.getName() != null) {
						 // The switch handles four standard fields by name; the member-name checks
						 // after it run independently, so a field matching both adds two entries.
						 switch(field.getName()) {
		                    case "status":
		                         FieldValueDO[] valueDos = field.getFieldValues();
		                         JSONArray statusValues = getTrackerStatusFields (valueDos,status);
		                         createField( trackerFields,name,"Status", statusValues, true, trackerId,"wizard", false);
		                         break;
		                    case "category":
	                            FieldValueDO[] valueCat = field.getFieldValues();
	                            JSONArray categoryValues = getTrackerCategoryFields (valueCat,category);
	                            createField(trackerFields,name,"Category", categoryValues, true, trackerId,"wizard", false);
	                            break;
		                    case "resolvedInRelease":
		                            // Both release entries draw on the same release list but fill
		                            // separate arrays, each with its own option objects.
		                            JSONArray fixedValues = getTrackerFields(releaseList, fixedInReleases);
									createField(trackerFields,name,"FixedInReleases", fixedValues, true, trackerId,"wizard", false);
									break;
		                    case "reportedInRelease":
		                            JSONArray reportedValues = getTrackerFields(releaseList, reportedInReleases);
									createField(trackerFields,name,"ReportedInReleases", reportedValues, true, trackerId,"wizard", false);
									break;
							 }
						 // Fields whose member name contains "fv" or "multiselect" are treated as
						 // flex fields, with their value list as options, not required, and using
						 // the wizard type.
						 if (!StringUtil.isEmpty(field.getMemberName()) && field.getMemberName().contains("fv")) {
							 FieldValueDO[] valueDos = field.getFieldValues();
							 JSONArray flexArray =  new JSONArray();
							 JSONArray flexFieldValues = getTrackerOtherFields (valueDos,flexArray);
							  createField(trackerFields,name,field.getName(), flexFieldValues, false, trackerId,"wizard", false);
						  } else if (!StringUtil.isEmpty(field.getMemberName()) && field.getMemberName().contains("multiselect")) {
								 FieldValueDO[] valueDos = field.getFieldValues();
								 JSONArray flexArray =  new JSONArray();
								 JSONArray flexFieldValues = getTrackerOtherFields (valueDos,flexArray);
		 						 createField(trackerFields,name,field.getName(), flexFieldValues, false, trackerId,"wizard", false);
		 					} else if (!StringUtil.isEmpty(field.getMemberName()) && field.getFieldDisplayType().getValue().equals("DATE")) {
						      createField(trackerFields,name,field.getName(), null, false,trackerId,"dateRangePicker", true);
						  }
						 else if (!StringUtil.isEmpty(field.getMemberName()) && field.getFieldDisplayType().getValue().equals("USER")) {
							 // A USER field passes its user filter as the field definition, which
							 // makes createField replace the object key with
							 // "multiSelectUserFlexField" when that filter is non-empty.
							 createField(trackerFields,name,field.getName(), null, false,trackerId,"multiSelectGrid", true, field.getUserFilter(), null);
						 }
						}
					 }
		        	}
		          // The "Fields" entry is appended last in every group, after all layout-driven
		          // entries, and always marked required.
		          createField(trackerFields,name,"Fields", getTrackerFields(fieldMap,fld), true, trackerId, "wizard", false);
		          JSONObject field = new JSONObject();
		          // The group name is the tracker id plus "Fields", for example
		          // "tracker1001Fields".
		          field.put("name", trackerId + "Fields");
		          field.put("groupName", name);
		          // A tracker without an icon points at the icon name "none" under the same image
		          // folder.
		          String icon = trackerData.getIcon() != null ? trackerData.getIcon() : "none";
		          field.put("groupImage", "/sf-images/tracker/icons/" + icon);
		          field.put("fieldData",trackerFields);
		          trackerArray.add(field);
		       	
			}
		} catch (NoSuchObjectException | RBACPermissionDeniedException
				| SearchQuerySyntaxException e) {
			// A failed lookup marks the response as Error but keeps the groups already built, and
			// the form config below still serializes them.
			response.setResponseType(CreateReportResponseType.Error);
		}
		response.setFormConfig(jsonReport.toJSONString());
		return response;

	}

    /**
	 * Adds the form definition of a field to the given array.
	 * 
	 * @param jsonFields
	 *            - array the field is added to.
	 * @param trackerType
	 *            - group name of the tracker.
	 * @param fieldType
	 *            - Actual name of the field.
	 * @param fieldsValues
	 *            - value of field.
	 * @param type
	 *            - Type of field.
	 */

	private void createField (JSONArray jsonFields, String trackerType,  String fieldType, JSONArray fieldsValues,
			boolean fieldRequired, String id ,String type, boolean isFlexField){
		// Delegates with no field definition and no max, so both keys are written with null
		// values.
		createField(jsonFields,trackerType,fieldType,fieldsValues,fieldRequired,id,type,isFlexField, null, null);
	}
	private void createField (JSONArray jsonFields, String trackerType,  String fieldType, JSONArray fieldsValues,
			boolean fieldRequired, String id ,String type, boolean isFlexField,String fieldDefinition, Integer max) {
		// The field name joins tracker id and field label; id "tracker1001" and label "Status"
		// give "tracker1001Status", which is used for both name and object.
		String fieldName = id+ fieldType;
		JSONObject field = new JSONObject();
		field.put("name", fieldName);
		field.put("object", fieldName);
		field.put("type",type);
		field.put("required", fieldRequired);
		field.put("values", fieldsValues);
		field.put("fieldType",fieldType);
		field.put("trackerType",trackerType);
		field.put("fieldLabel", fieldType);
		field.put("flexField",isFlexField);
		field.put("fieldDefinition", fieldDefinition);
		field.put("max",max);
		// A non-empty field definition, which only the USER branch passes, swaps the object key
		// for a fixed value while name keeps the per-tracker form.
		if(!StringUtil.isEmpty(fieldDefinition)) {
			field.put("object", "multiSelectUserFlexField");
		}
		jsonFields.add(field);
	}

	/**
	 * Create the field values for the release field.
	 * 
	 * @param releaseList
	 *            - list of releases
	 * @param fieldsValues
	 *            - Values of fields.
	 * @return JSONArray
	 */

	private JSONArray getTrackerFields( ReleaseList releaseList,  JSONArray fieldsValues) {
		// Release options use the release guid as id. The label joins package and release title,
		// so package "Core" with release "2.0" gives "Core &gt 2.0".
		for (Object releaseRowObj : releaseList) {
			JSONObject field = new JSONObject();
			ReleaseRow releaseRow = (ReleaseRow) releaseRowObj;
			String key = releaseRow.getId().getGuid();
			String value = releaseRow.getPackageTitle() + " &gt "
					+ releaseRow.getTitle();
			createFormConfigField(field, key, value);
			// Appends to the caller's array and returns that same array object.
			fieldsValues.add(field);
		}

		return fieldsValues;
	}
	
	/**
	 * Create the field values for the desired fields.
	 * 
	 * @param fieldMap
	 *            - column keys mapped to their names.
	 * @param fieldsValues
	 *            - Values of fields.
	 * @return JSONArray
	 */

	private JSONArray getTrackerFields(Map<String, String> fieldMap, 
			 JSONArray fieldsValues) {

		// Each column key becomes an option id and its label becomes the option name, in the map's
		// own iteration order.
		for (String key : fieldMap.keySet()) {
			JSONObject field = new JSONObject();
			String value = fieldMap.get(key);
			createFormConfigField(field, key, value);
			fieldsValues.add(field);
		}

		return fieldsValues;
	}
	
	/**
	 * Create the field values for the category field
	 * 
	 * @param fieldValues
	 *            - value of field.
	 * @param fieldsValues
	 *            - Value of fields
	 * @return JSONArray
	 */

	private JSONArray getTrackerCategoryFields(FieldValueDO[] fieldValues, 
			JSONArray fieldsValues) {

		for (FieldValueDO fieldValue : fieldValues) {
			JSONObject field = new JSONObject();
			// An empty category value becomes id "---" with label "None"; any other value is both
			// id and label, so "UI" gives {"id":"UI","name":"UI"}.
			String key = StringUtil.isEmpty(fieldValue.getValue()) ? "---"
					: fieldValue.getValue();
			String value = StringUtil.isEmpty(fieldValue.getValue()) ? "None"
					: fieldValue.getValue();
			createFormConfigField(field, key, value);
			fieldsValues.add(field);
		}

		return fieldsValues;
	}
	
	/**
	 * Create the field values for the status field, skipping empty values.
	 * 
	 * @param fieldValues
	 *            - value of field.
	 * @param fieldsValues
	 *            - Values of fields.
	 * @return JSONArray
	 */

	private JSONArray getTrackerStatusFields (FieldValueDO[] fieldValues,
			JSONArray fieldsValues) {

		for (FieldValueDO fieldValue : fieldValues) {
			if (!StringUtil.isEmpty(fieldValue.getValue())) {
				JSONObject field = new JSONObject();
				// The status text serves as both id and label.
				createFormConfigField(field, fieldValue.getValue(), fieldValue.getValue());
				fieldsValues.add(field);
			}
		}

		return fieldsValues;
	}

	/**
	 * Create the field values for other (flex) fields.
	 * 
	 * @param fieldValues
	 *            - value of field.
	 * @param fieldsValues
	 *            - Values of Fields.
	 * @return JSONArray
	 */
	private JSONArray getTrackerOtherFields (FieldValueDO[] fieldValues,  JSONArray fieldsValues) {

		for (FieldValueDO fieldValue : fieldValues) {
			JSONObject field = new JSONObject();
			String value = StringUtil.isEmpty(fieldValue.getValue()) ? "None"
					: fieldValue.getValue();
			// Unlike category and status, the option id is the field value's guid; only the label
			// falls back to "None" when the text is empty.
			createFormConfigField(field, fieldValue.getId().getGuid(), value);
			fieldsValues.add(field);
		}

		return fieldsValues;
	}

	/**
	 * Adds the key-value pair to fieldValue
	 * 
	 * @param fieldsValues
	 *            - object the pair is added to
	 * @param key
	 *            - key of field.
	 * @param value
	 *            - Value of field.
	 */

	private void createFormConfigField(JSONObject fieldsValues, String key,
			String value) {
		// Every option builder passes a fresh object, so each option holds just these two keys.
		fieldsValues.put("id", key);
		fieldsValues.put("name", value);
	}

	/**
	 * For fieldId mapping to its field object
	 * 
	 * @param fields
	 *            - array of Fields.
	 * @return Map<String, FieldDO>
	 */
	private Map<String, FieldDO> mapFieldIdWithFields(FieldDO[] fields) {
		Map<String, FieldDO> fieldValueMap = new HashMap<String, FieldDO>();
		for (FieldDO field : fields) {
			// If two fields share a guid, the later one in the array replaces the earlier one.
			fieldValueMap.put(field.getId().getGuid(), field);
		}
		return fieldValueMap;
	}

}
