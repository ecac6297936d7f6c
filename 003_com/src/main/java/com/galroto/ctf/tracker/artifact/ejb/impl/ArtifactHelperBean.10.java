package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.tracker.ArtifactListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

import org.apache.commons.beanutils.BeanUtils;

@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {
	/**
	 * The Field Service EJB reference
	 */
	@EJB
	private FieldService fieldService;
	
	/**
	 * The Planning Folder Service EJB reference
	 */
	@EJB
	private PlanningFolderService planningService;
	
	/**
	 * The Core Service EJB reference
	 */
	@EJB
	private CoreService coreService;
	
	@EJB
	private UserService userService;

	/**
	 * Recalculates the values of the 'estimatedEffort', 'actualEffort', and
	 * 'remainingEffort' fields of an artifact.
	 * 
	 * @param artifactKey
	 *            the artifact key
	 * @param calculateEstimated
	 *            whether to calculate the 'estimatedEffort' field of the
	 *            artifact
	 * @param calculateActual
	 *            whether to calculate the 'actualEffort' field of the artifact
	 * @param calculateRemaining
	 *            whether to calculate the 'remainingEffort' field of the
	 *            artifact
	 * @return an array containing the values of the estimated effort, actual
	 *         effort, and remaining effort fields, respectively
	 */
	public int[] calculateEffortFields(ProjectKey projectKey, ArtifactKey artifactKey,
			boolean calculateEstimated, boolean calculateActual,
			boolean calculateRemaining) {
		// Get the list of trackers to exclude from the actual effort
		List<String> trackerIdsActual = null;
		// Lists for fields that are not requested stay null and are never read.
		List<String> trackerIdsRemaining = null;
		List<String> trackerIdsEstimated = null;
		if (calculateActual) {
			trackerIdsActual = trackerHelper.listTrackersWithFieldDisable(projectKey,
					"actualEffort");
		}

		// Get the list of trackers to exclude from the remaining effort
		if (calculateRemaining) {
			trackerIdsRemaining = trackerHelper.listTrackersWithFieldDisable(projectKey,
					"remainingEffort");
		}
		// Get the list of trackers to exclude from the estimated effort
		if (calculateEstimated) {
			trackerIdsEstimated = trackerHelper.listTrackersWithFieldDisable(projectKey,
					"estimatedEffort");
		}

		// Read from the artifact's tracker. A missing artifact or tracker surfaces as
		// SfSystemException.
		boolean autosumForeignChildren = getAutosumForeignChildern(artifactKey);
		// Calculate the efforts
		boolean allEfforts = calculateActual && calculateRemaining
				&& calculateEstimated;
		// 3 efforts and exclude list is empty
		if (allEfforts && trackerIdsActual.isEmpty() && trackerIdsRemaining.isEmpty()
				&& trackerIdsEstimated.isEmpty()) {
			// With no exclusions, one query with a null field name and null exclude list returns
			// all three sums at once, in the same estimated, actual, remaining order as the other
			// branch.
			return artifactRepository.sumEfforts(projectKey.getGuid(), null, null,
					artifactKey.getGuid(),
					ArtifactDependencyRelationship.getRelationship().getName(),
					autosumForeignChildren);
		} else {
			// This will happen when at least one field is not selected or a
			// tracker exclude list is not empty.
			int efforts[] = { 0, 0, 0 };
			// Each requested field gets its own query with its own tracker exclude list, and only
			// element 0 of the result is used. Fields not requested stay 0, so with only actual
			// requested the result is {0, actual, 0}.
			if (calculateEstimated) {
				efforts[0] = artifactRepository.sumEfforts(projectKey.getGuid(),
						"estimatedEffort", trackerIdsEstimated, artifactKey
								.getGuid(), ArtifactDependencyRelationship
								.getRelationship().getName(),
						autosumForeignChildren)[0];
			}
			if (calculateActual) {
				efforts[1] = artifactRepository.sumEfforts(projectKey.getGuid(),
						"actualEffort", trackerIdsActual, artifactKey.getGuid(),
						ArtifactDependencyRelationship.getRelationship().getName(),
						autosumForeignChildren)[0];
			}
			if (calculateRemaining) {
				efforts[2] = artifactRepository.sumEfforts(projectKey.getGuid(),
						"remainingEffort", trackerIdsRemaining, artifactKey.getGuid(),
						ArtifactDependencyRelationship.getRelationship().getName(),
						autosumForeignChildren)[0];
			}
			return efforts;
		}
	}

	public List listArtifactsWithAutosummingOn(FolderKey folderKey) {
		return listArtifactsWithAutoSummingFieldOn(folderKey, "autosumming");
	}

	public List listArtifactsWithAutoSummingPointsOn(FolderKey folderKey) {
		return listArtifactsWithAutoSummingFieldOn(folderKey, "autoSummingPoints");
	}

	private List listArtifactsWithAutoSummingFieldOn(FolderKey folderKey,
			String autoSummingFieldName) {
		ArtifactFields fields = new ArtifactFields();

		// Create query
		Query query = new Query();
		FieldElement autoSummingField;
		// Only the exact name "autosumming" selects that flag; any other name queries
		// autoSummingPoints.
		if ("autosumming".equals(autoSummingFieldName)) {
			autoSummingField = query.addMember(fields.autosumming(), "autosumming");
		} else {
			autoSummingField = query.addMember(fields.autoSummingPoints(),
					"autoSummingPoints");
		}
		FieldElement folderField = query.addMember(fields.extensionItem().folder()
				.id(), "folderId");
		FieldElement idField = query.addMember(fields.id(), "id");

		FieldElement deletedField = query.addMember(fields.extensionItem().deleted(),
				"deleted");
		query.addWhere(new EqualityClause(folderField, 0, folderKey.getGuid()));
		query.addWhere(new EqualityClause(deletedField, 0,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(autoSummingField, 0,
				QueryConstants.BOOLEAN_TRUE));
		query.addSelect(idField);
		// Execute query
		List artifactList = query.selectSingle(null);
		return artifactList;
	}

	/**
	 * Recalculates the values of the 'points' field of an artifact.Artifact
	 * gets in the help of TrackerHelper to get the list of tracker excludes to
	 * the points field calculation. Tracker that have point field disable are
	 * returned
	 */
	public int calculatePoints(ProjectKey projectKey, ArtifactKey artifactKey) {
		boolean autosumForeignChildren = getAutosumForeignChildern(artifactKey);
		// Get the list of trackers to exclude
		List trackerIds = trackerHelper.listTrackersWithFieldDisable(projectKey,
				"points");

		// Calculate the points
		return artifactRepository.sumPoints(projectKey.getGuid(), trackerIds,
				artifactKey.getGuid(), ArtifactDependencyRelationship
						.getRelationship().getName(), autosumForeignChildren);
	}

	/**
	 * Checked NoSuchObjectException is turned into an unchecked SfSystemException, so callers need
	 * no throws clause.
	 */
	private boolean getAutosumForeignChildern(ArtifactKey artifactKey) {
		try {
			ArtifactDO artifactDO = getArtifactData(artifactKey, false);
			TrackerDO tracker = trackerHelper
					.getTrackerData((TrackerKey) artifactDO.getFolderId(), false);
			return tracker.getAutosumForeignChildren();
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}


	/*
	 * This method returns the descendants of the planing folder
	 * 
	 * @param planningFolderId starting planning folder id
	 */
	private FolderList listPlanningFolderDescendants(String planningFolderId)
			throws NoSuchObjectException {

		PlanningFolderDO planningFolder = planningService.getPlanningFolderData(
				new PlanningFolderKey(planningFolderId), new UserSessionKey[] {});

		FolderList<FolderRow> planningFolderList = null;

		try {
			// Checked search and permission exceptions are wrapped as unchecked. A missing
			// planning folder still propagates as NoSuchObjectException.
			planningFolderList = planningService.listPlanningFolders(planningFolder
					.getPath(), null, true, new UserSessionKey[] {});
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}
		return planningFolderList;
	}
	
	/**
	 * This method sets rank to last artifact among the artifacts in the
	 * planning folder and its descedants when universal numbering is used.
	 * Set the last item in the system among the artifacts of the folder and
	 * its descendants
	 * @param artifactKey
	 * @param planningFolderDO
	 * @param reshuffleAllowed (true allow reshuffling of ranks when overflow)
	 * @throws OverflowRankException
	 */
	public void setItemRankSemiUniversalNumber(
			ArtifactKey artifactKey, PlanningFolderDO planningFolderDO,
			boolean reshuffleAllowed) throws OverflowRankException {
		// The folder's key is passed twice, and the first ancestor path of the folder's path is
		// passed as well.
		this.setItemRankAsLastElementInPlanningFolder(artifactKey, planningFolderDO
				.key(), planningFolderDO.getPath().getFirstAncestorFolderPath(),
				planningFolderDO.getProjectId().getGuid(), planningFolderDO.key(), 
				true, true, reshuffleAllowed);
	}
	
	public Map<String, String> getArtifactFieldDetails(ArtifactDO artifactDO){
		Map<String, String> artifactFieldDetails = new HashMap<String, String>();
		Artifact artifact = null;
		try {
			// A missing artifact becomes SfSystemException with a fixed message, and the original
			// exception is not kept as the cause.
			artifact = (Artifact) artifactRepository.findById(artifactDO.key().getGuid());
		} catch (NoSuchObjectException e) {
			throw new SfSystemException("Artifact not found");
		}
		artifactFieldDetails.put("customer", artifact.getCustomer());
		artifactFieldDetails.put("category", artifact.getCategory());
		artifactFieldDetails.put("status", artifact.getStatus());
		artifactFieldDetails.put("group", artifact.getGroup());
		// The FlexFields entry holds an XML document string, not a single field value.
		artifactFieldDetails.put("FlexFields",getFlexFields(artifact, artifactDO));
		return artifactFieldDetails;
	}
	
	private String getFlexFields(Artifact artifact, ArtifactDO artifactDO) {
		try {
			FieldDO[] fields = fieldService.getAllFields(
					artifactDO.getFolderId(), true, new UserSessionKey[] {});
	
			StringBuilder xmlData = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><flex-fields>");
			String memberName = null;
			FieldDisplayType fieldDisplayType = null;
			for (FieldDO field : fields) {
				memberName = field.getMemberName();
				// Fields with no member name and disabled fields are left out of the XML.
				if (!StringUtil.isEmpty(memberName) && !field.getIsDisabled()) {
					fieldDisplayType = field.getFieldDisplayType();
					// Only TEXT, DATE and DROPDOWN write a member-name attribute. MULTISELECT and
					// USER close the start tag themselves, and any other display type gives a
					// flex-field element with no value.
					xmlData.append("<flex-field ").append(
							"id=\"" + field.getId().getGuid() + "\" ")
							.append("display-type=\"" + fieldDisplayType + "\" ");
					if (FieldDisplayType.TEXT.equals(fieldDisplayType)) {
						xmlData.append("member-name=\"" + memberName + "\">").append(
								"<field-value><value><![CDATA[").append(
								getTextFieldValue(artifact, memberName)).append(
								"]]></value></field-value>");
					} else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
						xmlData.append("member-name=\"" + memberName + "\">").append(
								"<field-value><value>").append(
								getDateFieldValueString(artifact, memberName)).append(
								"</value></field-value>");
					} else if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType)) {
						xmlData.append("member-name=\"" + memberName + "\">").append(
								"<field-value><id>"
										+ getFieldValueId(artifact, memberName) + "</id>")
								.append(
										"<value><![CDATA["
												+ StringUtil.join(getFieldValueStrings(
														artifact, field), ", ")).append(
										"]]></value></field-value>");
					} else if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)) {
						// The leading ">" closes the start tag, because this branch writes no
						// member-name attribute.
						xmlData.append(
								"><field-value><ids>"
										+ getMultiselectFieldValueIds(artifact, field) + "</ids>")
								.append(
										"<values><![CDATA["
												+ StringUtil.join(getFieldValueStrings(
														artifact, field), ", ")).append(
										"]]></values></field-value>");
					} else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
						xmlData.append("><field-value><usernames>").append(
								getUsernames(artifact, field)).append(
								"</usernames></field-value>");
					}
					xmlData.append("</flex-field>");
				}
			}
			xmlData.append("</flex-fields>");
			return xmlData.toString();
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
	
	private String getFieldValueId(Artifact artifact, String memberName) {
		try {
			// Reads the bean property named by memberName through reflection as a string. A name
			// with no matching getter on Artifact ends up as SfSystemException.
			return BeanUtils.getProperty(artifact, memberName);
		} catch (NoSuchMethodException e) {
			throw new SfSystemException(e);
		} catch (SecurityException e) {
			throw new SfSystemException(e);
		} catch (IllegalAccessException e) {
			throw new SfSystemException(e);
		} catch (IllegalArgumentException e) {
			throw new SfSystemException(e);
		} catch (InvocationTargetException e) {
			throw new SfSystemException(e);
		} 
	}
	
	private String getMultiselectFieldValueIds(Artifact artifact,
			FieldDO field) {
		try {
			Collection collection = fieldService
			.findByArtifactAndField(artifact.getId(), field
					.getId().getGuid(), new UserSessionKey[] {});
			StringBuilder fieldValueIds = new StringBuilder();
			int size = collection.size();
			int i = 0;
			for (Iterator it = collection.iterator(); it.hasNext();) {
				fieldValueIds.append(((FieldValue) it.next()).getId());
				// A separator goes only between items: IDs 3, 5 and 8 give "3, 5, 8", and an empty
				// collection gives "".
				if (++i != size) {
					fieldValueIds.append(", ");
				}
			}
			return fieldValueIds.toString();
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}
	}
	
	private String getDateFieldValueString(Artifact artifact, String memberName) {
		String dateValue = "";
		Date date = getDateFieldValue(artifact, memberName);
		if (date != null) {
			// A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
			// JVM's default time zone, and a null date gives "".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateValue = sdf.format(date);
		}
		return dateValue;
	}
	
	private String getUsernames(Artifact artifact, FieldDO field) throws NoSuchObjectException {
		UserKey[] userIds = getUserFieldValues(artifact, field);
		StringBuilder usernames = new StringBuilder();
		for (int i = 0; i < userIds.length; i++) {
			usernames.append(userService
					.getUsername(userIds[i].getGuid(), new UserSessionKey[] {}));
			// Same join rule as the multiselect IDs: ", " only between names, and "" when there
			// are no users.
			if (i != userIds.length - 1) {
				usernames.append(", ");
			}
		}
		return usernames.toString();
	}
	
	/**
	 * Validates that efforts and story points are non-negative and within their allowed number of digits
	 */
	private void validateEffortsAndStoryPoints(int estimatedEffort, int remainingEffort, int actualEffort, int storyPoints) throws InvalidFieldValueException {
		// Allowed range is 0 to 999999 inclusive for efforts and 0 to 9999 for story points. Only
		// the first failing value is reported, checked in the order estimated, remaining, actual,
		// points.
		if (estimatedEffort > 999999 || estimatedEffort < 0) {
			throw new InvalidFieldValueException("estimatedEffort", String.valueOf(estimatedEffort), "estimated effort should be non-negative and less than 7 digits"); 
		} else if (remainingEffort > 999999 || remainingEffort < 0) {
			throw new InvalidFieldValueException("remainingEffort", String.valueOf(remainingEffort), "remaining effort should be non-negative and less than 7 digits");
		} else if (actualEffort > 999999 || actualEffort < 0) {
			throw new InvalidFieldValueException("actualEffort", String.valueOf(actualEffort), "actual effort should be non-negative and less than 7 digits");
		} else if (storyPoints > 9999 || storyPoints < 0) {
			throw new InvalidFieldValueException("storyPoints", String.valueOf(storyPoints), "story points should be non-negative and less than 5 digits");
		}
	}
	
	public void unassignArtifactsForTeam(TeamKey teamKey) throws NoSuchObjectException {
		try {
			ArtifactList assignedArtifacts = listArtifactsAssignedToTeam(teamKey);
			com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance()
					.getNewUserService();
			boolean isBypassMonitoring = false;
			ArtifactRow artifactRow;
			ArtifactDO originalDO = null;
			ArtifactDO actualDO = null;
			ArtifactDO updateDO = null;
			for(ListIterator<ArtifactRow> artifactIterator = assignedArtifacts.listIterator(); artifactIterator.hasNext(); ) {
				artifactRow = artifactIterator.next();
				originalDO = getArtifactData(artifactRow.getId());
				// The clone is taken before the team is cleared, so actualDO keeps the old team as
				// the before-image for the update event.
				actualDO = (ArtifactDO)originalDO.clone();
				originalDO.setTeamId(null);
				coreService.setItemData(originalDO);
				// Re-read after the save so the event's after-image is the stored state, not the
				// edited copy.
				updateDO = getArtifactData(artifactRow.getId());
				// This change is made only on the event's after-image; it is not passed to
				// setItemData.
				updateDO.setLastModifiedBy("system");
				// Set before the update event is raised, together with the monitoring bypass
				// below.
				authenticationService.setCreatedByUserPOJO(userService.getSystemUserData());
				// The current bypass flag is saved so it can be restored to its earlier value
				// rather than forced to false.
				isBypassMonitoring = MonitoringEventFilter.isBypassingMonitoring();
				MonitoringEventFilter.setBypassingMonitoring(true);
				ItemEvent.notifyUpdate(actualDO, updateDO);
				MonitoringEventFilter.setBypassingMonitoring(isBypassMonitoring);
			}
		} catch (Exception e) {
			// Any failure stops the loop at that artifact, and the checked exceptions surface as
			// an unchecked SfSystemException.
			throw new SfSystemException(
					"Exception occurred while unassigning the team ", e);
		}
	}
	
	/**
	 * Excludes deleted artifacts and artifacts in deleted folders.
	 */
	private ArtifactList listArtifactsAssignedToTeam(TeamKey teamKey) throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
		ArtifactFields artifactFields = new ArtifactFields();
		com.jalvinex.sf.server.common.querygenerator.Query query = ArtifactList
				.getBaseQuery(artifactFields);
		query.addWhere(new EqualityClause(query
				.getFieldElement("folderDeleted"),
				0,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(query
				.getFieldElement("deleted"),
				0,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(query
				.getFieldElement("teamId"),
				0,
				teamKey.getGuid()));
		return (ArtifactList) query.execute(new ArtifactDetailList(), 0, -1);
	}
	
	private Object[] getDefaultValues(FieldDO field, Object[] newFieldValues) {
		List defaultValues = new ArrayList();
		for (FieldValueDO mFieldValue : (FieldValueDO[]) field.getFieldValues()) {
			if (mFieldValue.getIsDefault()) {
				defaultValues.add(mFieldValue.getValue());
			}
		}
		// When the field has no default values, the caller's array is returned unchanged.
		if (!defaultValues.isEmpty()) {
			newFieldValues = defaultValues.toArray(new String[defaultValues
					.size()]);
		}
		return newFieldValues;
	}
	
	private List<ArtifactDO> setArtifactWithTeam(ArtifactKey artifactKey, TeamKey destinationTeamKey) throws NoSuchObjectException {
		List<ArtifactDO> eventDOs = new ArrayList<ArtifactDO>();
		ArtifactDO newArtifactDO = null;
		ArtifactDO origArtifactDO = trackerService.getArtifactData(artifactKey,new UserSessionKey[] {});
		TeamKey originalTeamKey = origArtifactDO.getTeamId();
		try {
			// The artifact is saved with the destination team and then re-read. The original team
			// is then put back on the in-memory object, so index 0 of the result is the
			// before-image and index 1 the after-image.
			origArtifactDO.setTeamId(destinationTeamKey);
			coreService.setItemData(origArtifactDO);
			newArtifactDO  =	trackerService.getArtifactData(artifactKey,new UserSessionKey [] {});
			origArtifactDO.setTeamId(originalTeamKey);
			eventDOs.add(origArtifactDO);
			eventDOs.add(newArtifactDO);
		} catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		} catch (FieldValueLengthException e) {
			throw new SfSystemException(e);
		}
		return eventDOs;
	}
	
	public ArtifactList<ArtifactRow> listDescendantArtifactsInProject(ArtifactKey artifactKey, ProjectKey filterProjectKey) throws NoSuchObjectException {
		// Map from parent to ordered list of children
		Map<ArtifactKey, ArtifactKey[]> parentToChildrenMap = new HashMap<ArtifactKey, ArtifactKey[]>();
		List<String> descendantIdList = new LinkedList<String>();

		// First get all the descendant IDs and populate the relationship map. Add all these IDs to a list
		populateArtifactIdListForHierarchy(artifactKey, descendantIdList, parentToChildrenMap);
		
		// If the descendant list is empty. Bail out.
		if (descendantIdList.size() == 0) {
			return new ArtifactList();
		}

		// Now that we have the list of ids for descendants, do a tracker query
		ArtifactList<ArtifactRow> descendantList = ArtifactListQuery.execute(descendantIdList, filterProjectKey);

		// Now, we have a list of relevant artifacts but they are all thrown into one list. We want them
		// ordered by project chunks. Create a map from ID to rows, and then recreate the list.
		Map<ArtifactKey, ArtifactRow> idToRowMap = new HashMap<ArtifactKey, ArtifactRow>();
		for (ArtifactRow row : descendantList) {
			idToRowMap.put(row.getId(), row);
		}
		
		// Declare the ordered descendant list
		ArtifactList<ArtifactRow> orderedDescendantList = new ArtifactList<ArtifactRow>();
		
		// Now get immediate children
		ArtifactKey childrenKeys[] = parentToChildrenMap.get(artifactKey);
		for (ArtifactKey childKey : childrenKeys) {
			ArtifactRow childRow = idToRowMap.get(childKey);
			// IMP: If an artifact wasn't returned by the list call, it is probably deleted, so ignore it
			if ((childRow != null) && (filterProjectKey == null || childRow.getProjectId().equals(filterProjectKey))) {
				populateDescendantList(orderedDescendantList, childKey, parentToChildrenMap, idToRowMap);
			}
		}
		return orderedDescendantList;
	}


	private void populateDescendantList(ArtifactList<ArtifactRow> descendantList, ArtifactKey artifactKey,
	                                    Map<ArtifactKey, ArtifactKey[]> parentToChildMap, Map<ArtifactKey, ArtifactRow> idToRowMap) {
		ArtifactRow currentRow = idToRowMap.get(artifactKey);
		// Every key reached here was stored in the map by the hierarchy walk, so the lookup is not
		// null.
		ArtifactKey childrenKeys[] = parentToChildMap.get(artifactKey);
		
		// Add the current row to the list
		descendantList.add(currentRow);
		
		for (ArtifactKey childKey : childrenKeys) {
			ArtifactRow childRow = idToRowMap.get(childKey);
			// IMP: If an artifact wasn't returned by the list call, it is probably deleted, so ignore it.
			// IMP: Also, if the child row is in another project, then don't include it in the list of descendants
			if ((childRow != null) && childRow.getProjectId().equals(currentRow.getProjectId())) {
				populateDescendantList(descendantList, childKey, parentToChildMap, idToRowMap);
			}
		}
	}

	
	/*
	 * This method returns the artifact IDs of the starting artifact's complete
	 * descendancy
	 */
	private void populateArtifactIdListForHierarchy(ArtifactKey artifactKey, List<String> artifactIdList,
			Map<ArtifactKey, ArtifactKey[]> parentToChildrenMap) throws NoSuchObjectException {
		// Depth-first walk. IDs are added in pre-order, and every visited artifact, leaves
		// included, gets a map entry.
		ArtifactKey childrenKeys[] = trackerService.getArtifactChildKeys(artifactKey, new UserSessionKey[]{});
		// Add the children keys to the parent to child map
		parentToChildrenMap.put(artifactKey, childrenKeys);
		// Now go through the children, add their IDs, and recurse
		for (ArtifactKey childKey : childrenKeys) {
			artifactIdList.add(childKey.getGuid());
			populateArtifactIdListForHierarchy(childKey, artifactIdList, parentToChildrenMap);
		}
	}
}
