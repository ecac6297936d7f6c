package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueRelationshipHelperBean;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.tracker.artifact.repository.ArtifactMultiSelectRepository;
import com.galroto.ctf.tracker.ejb.impl.AutoAssignHelperBean;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper for creating tracker artifacts. The public createArtifact overloads fill in defaults and
 * end in the most complete overload, which applies the transition hidden-field rules before
 * delegating to createArtifactInternal.
 */
@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {
	private static final String ORACLE_ERROR_MSG = "This is a known bug caused due to your oracle server encoding. "
			+ "Please contact Acme Support with the following id: artf21012";

	@Inject
	private FieldHelperBean fieldHelperBean;

	@Inject
	private AutoAssignHelperBean autoAssignHelper;

	@EJB
	private FieldService fieldService;

	@EJB
	private CommentService commentService;

	@EJB
	private PlanningFolderService planningService;

	@EJB
	private GroupService groupService;

	@EJB
	private UserService userService;

	@Inject
	private ConfigurationHelperBean configurationHelperBean;

	@EJB
	private AttachmentService attachmentService;

	@EJB
	private CoreService coreService;

	@EJB
	private RBACService rbacService;

	@EJB
	private MonitoringService monitoringService;

	@Inject
	private FieldValueRelationshipHelperBean fieldValueRelationshipHelperBean;

	@Inject
	private FieldValueHelperBean fieldValueHelperBean;

	@Inject
	private TagHelper tagHelper;

	@Inject
	private ArtifactMultiSelectRepository artifactMultiSelectRepository;

	@Inject
	private FieldRepository fieldRepository;

	private static Logger smLogger = Logger
			.getLogger(ArtifactHelperBean.class);

	public static enum OperationType {
		INVALID_OPERATION, NO_OPERATION, FROM_ABOVE_OPERATION, FROM_BELOW_OPERATION
	}

	/**
	 * Pass through method that delegates to the create method without a team
	 * key, passing false for its additional flag.
	 * 
	 * @param trackerKey
	 * @param planningFolderKey
	 * @param title
	 * @param description
	 * @param group
	 * @param category
	 * @param status
	 * @param customer
	 * @param priority
	 * @param estimatedEffort
	 * @param actualEffort
	 * @param remainingEffort
	 * @param autosumming
	 * @param points
	 * @param assignedUsername
	 * @param reportedInKey
	 * @param resolvedInKey
	 * @param flexFields
	 * @param attachmentFiles
	 * @param skipTransitionFieldCheck
	 * @param tagIds
	 * @return the newly created artifact.
	 * @throws FieldException
	 * @throws InvalidUsernameException
	 * @throws ArtifactFieldRequiredException
	 * @throws NoSuchObjectException
	 * @throws FieldValueLengthException
	 * @throws InvalidFieldValueException
	 * @throws TransitionViolationException
	 * @throws PlanningFolderRuleViolationException
	 * @throws TeamAssignmentRuleViolationException
	 * @throws InvalidTagException
	 * @throws PermissionDeniedException
	 */
	public ArtifactDO createArtifact(TrackerKey trackerKey,
			PlanningFolderKey planningFolderKey, String title,
			String description, String group, String category, String status,
			String customer, int priority, int estimatedEffort,
			int actualEffort, int remainingEffort, boolean autosumming,
			int points, String assignedUsername, ReleaseKey reportedInKey,
			ReleaseKey resolvedInKey, ValueMap flexFields,
			StoredFileDO[] attachmentFiles, boolean skipTransitionFieldCheck,
			Set<String> tagIds) throws FieldException,
			InvalidUsernameException, ArtifactFieldRequiredException,
			NoSuchObjectException, FieldValueLengthException,
			InvalidFieldValueException, TransitionViolationException,
			PlanningFolderRuleViolationException,
			TeamAssignmentRuleViolationException, InvalidTagException,
			PermissionDeniedException {

		return createArtifact(trackerKey, planningFolderKey, title, description,
				group, category, status, customer, priority, estimatedEffort,
				actualEffort, remainingEffort, autosumming, points,
				assignedUsername, reportedInKey, resolvedInKey, flexFields,
				attachmentFiles, skipTransitionFieldCheck, false, tagIds);
	}

	/**
	 * Pass through method that calls the create method without a source
	 * artifact key and without creating an association.
	 * 
	 * @param trackerKey
	 * @param planningFolderKey
	 * @param teamKey
	 * @param title
	 * @param description
	 * @param group
	 * @param category
	 * @param status
	 * @param customer
	 * @param priority
	 * @param estimatedEffort
	 * @param actualEffort
	 * @param remainingEffort
	 * @param autosumming
	 * @param points
	 * @param autoSummingPoints
	 * @param assignedUsername
	 * @param reportedInKey
	 * @param resolvedInKey
	 * @param flexFields
	 * @param attachmentFiles
	 * @param skipTransitionFieldCheck
	 * @param allowInvalidValue
	 * @param tagIds
	 * @return the newly created artifact.
	 * @throws FieldException
	 * @throws InvalidUsernameException
	 * @throws ArtifactFieldRequiredException
	 * @throws NoSuchObjectException
	 * @throws FieldValueLengthException
	 * @throws InvalidFieldValueException
	 * @throws TransitionViolationException
	 * @throws PlanningFolderRuleViolationException
	 * @throws TeamAssignmentRuleViolationException
	 * @throws InvalidTagException
	 * @throws PermissionDeniedException
	 */
	public ArtifactDO createArtifact(TrackerKey trackerKey,
			PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
			String description, String group, String category, String status,
			String customer, int priority, int estimatedEffort,
			int actualEffort, int remainingEffort, boolean autosumming,
			int points, boolean autoSummingPoints, String assignedUsername,
			ReleaseKey reportedInKey, ReleaseKey resolvedInKey,
			ValueMap flexFields, StoredFileDO[] attachmentFiles,
			boolean skipTransitionFieldCheck, boolean allowInvalidValue,
			Set<String> tagIds) throws FieldException,
			InvalidUsernameException, ArtifactFieldRequiredException,
			NoSuchObjectException, FieldValueLengthException,
			InvalidFieldValueException, TransitionViolationException,
			PlanningFolderRuleViolationException,
			TeamAssignmentRuleViolationException, InvalidTagException,
			PermissionDeniedException {

		// A null source artifact key and a false association flag mean the new artifact is not
		// linked to another one.
		return createArtifact(trackerKey, planningFolderKey, teamKey, title,
				description, group, category, status, customer, priority,
				estimatedEffort, actualEffort, remainingEffort, autosumming,
				points, autoSummingPoints, assignedUsername, reportedInKey,
				resolvedInKey, flexFields, attachmentFiles,
				skipTransitionFieldCheck, allowInvalidValue, null, false,
				tagIds);
	}
	
	/**
	 * Creates an artifact without suppressing messaging, auto-monitoring or
	 * recent access updates.
	 * 
	 * @param trackerKey
	 * @param planningFolderKey
	 * @param teamKey
	 * @param title
	 * @param description
	 * @param group
	 * @param category
	 * @param status
	 * @param customer
	 * @param priority
	 * @param estimatedEffort
	 * @param actualEffort
	 * @param remainingEffort
	 * @param autosumming
	 * @param points
	 * @param autoSummingPoints
	 * @param assignedUsername
	 * @param reportedInKey
	 * @param resolvedInKey
	 * @param flexFields
	 * @param attachmentFiles
	 * @param skipTransitionFieldCheck
	 * @param allowInvalidValue
	 * @param sourceArtfKey
	 * @param createAssociation
	 * @param tagIds
	 * @return the newly created artifact.
	 * @throws FieldException
	 * @throws InvalidUsernameException
	 * @throws ArtifactFieldRequiredException
	 * @throws NoSuchObjectException
	 * @throws FieldValueLengthException
	 * @throws InvalidFieldValueException
	 * @throws TransitionViolationException
	 * @throws PlanningFolderRuleViolationException
	 * @throws TeamAssignmentRuleViolationException
	 * @throws InvalidTagException
	 * @throws PermissionDeniedException
	 */
	public ArtifactDO createArtifact(TrackerKey trackerKey,
											PlanningFolderKey planningFolderKey, 
											TeamKey teamKey, 
											String title,
											String description, 
											String group, 
											String category, 
											String status,
											String customer, 
											int priority, 
											int estimatedEffort,
											int actualEffort, 
											int remainingEffort, 
											boolean autosumming,
											int points, 
											boolean autoSummingPoints, 
											String assignedUsername,
											ReleaseKey reportedInKey, 
											ReleaseKey resolvedInKey,
											ValueMap flexFields, 
											StoredFileDO[] attachmentFiles,
											boolean skipTransitionFieldCheck, 
											boolean allowInvalidValue,
											String sourceArtfKey,
											Boolean createAssociation,
											Set<String> tagIds) throws FieldException,
	InvalidUsernameException, ArtifactFieldRequiredException,
	NoSuchObjectException, FieldValueLengthException,
	InvalidFieldValueException, TransitionViolationException,
	PlanningFolderRuleViolationException,
	TeamAssignmentRuleViolationException, InvalidTagException,
	PermissionDeniedException 
	{

		// All three suppress flags are passed as false, so messaging, auto-monitoring and
		// recent-access updates happen as usual.
		return createArtifact(trackerKey, planningFolderKey, teamKey, title, description, 
				group, category, status, customer, priority, estimatedEffort, 
				actualEffort, remainingEffort, autosumming, points, autoSummingPoints, 
				assignedUsername, reportedInKey, resolvedInKey, flexFields, attachmentFiles, 
				skipTransitionFieldCheck, allowInvalidValue, sourceArtfKey, createAssociation,
				tagIds, false, false, false);
	}
	/**
	 * Creates a new artifact in the tracker. Unless the transition field check
	 * is skipped, fields hidden for the transition from new to the target
	 * status are validated first, and attachments are dropped when the
	 * attachment field is hidden.
	 * 
	 * @param trackerKey
	 * @param planningFolderKey
	 * @param teamKey
	 * @param title
	 * @param description
	 * @param group
	 * @param category
	 * @param status
	 * @param customer
	 * @param priority
	 * @param estimatedEffort
	 * @param actualEffort
	 * @param remainingEffort
	 * @param autosumming
	 * @param points
	 * @param autoSummingPoints
	 * @param assignedUsername
	 * @param reportedInKey
	 * @param resolvedInKey
	 * @param flexFields
	 * @param attachmentFiles
	 * @param skipTransitionFieldCheck
	 * @param allowInvalidValue
	 * @param sourceArtfKey
	 * @param createAssociation
	 * @param tagIds
	 * @param suppressMessaging
	 * @param suppressAutomonitoring
	 * @param suppressRecentAccessUpdate
	 * @return ArtifactDO
	 * @throws FieldException
	 * @throws InvalidUsernameException
	 * @throws ArtifactFieldRequiredException
	 * @throws NoSuchObjectException
	 * @throws FieldValueLengthException
	 * @throws InvalidFieldValueException
	 * @throws TransitionViolationException
	 * @throws PlanningFolderRuleViolationException
	 * @throws TeamAssignmentRuleViolationException
	 * @throws PermissionDeniedException
	 * @throws InvalidTagException
	 * 
	 */
	public ArtifactDO createArtifact(TrackerKey trackerKey,
			PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
			String description, String group, String category, String status,
			String customer, int priority, int estimatedEffort,
			int actualEffort, int remainingEffort, boolean autosumming,
			int points, boolean autoSummingPoints, String assignedUsername,
			ReleaseKey reportedInKey, ReleaseKey resolvedInKey,
			ValueMap flexFields, StoredFileDO[] attachmentFiles,
			boolean skipTransitionFieldCheck, boolean allowInvalidValue,
			String sourceArtfKey, Boolean createAssociation,
			Set<String> tagIds, boolean suppressMessaging,
			boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate) throws FieldException,
			InvalidUsernameException, ArtifactFieldRequiredException,
			NoSuchObjectException, FieldValueLengthException,
			InvalidFieldValueException, TransitionViolationException,
			PlanningFolderRuleViolationException,
			TeamAssignmentRuleViolationException, PermissionDeniedException,
			InvalidTagException {

		// The status field, the hidden-field list and all fields are looked up before the skip
		// flag is tested. Their cost and any exception they raise therefore apply to every create,
		// even when skipTransitionFieldCheck is true.
		FieldDO statusField = this.fieldService.getFieldData(trackerKey,
				"status", /* noSession */new UserSessionKey[] {});

		// The result must not be null, because its id is dereferenced in the next statement to
		// build the transition lookup.
		FieldValueDO targetStatusFieldValue = getTargetStatusField(status,
				statusField);
		// Fields hidden for the transition from a new artifact to the target status.
		List<String> transitionHiddenFieldIds = Arrays
				.asList(this.fieldService.listHiddenFieldIdsForTransition(
						statusField.key(),
						TransitionConstants.WILDCARD_VALUE_NEW,
						targetStatusFieldValue.getId().getGuid(),
						new UserSessionKey[0]));
		// The fields are only read by the validation in the hidden-field branch. They are still
		// fetched on every call.
		FieldDO[] fields = this.fieldService.getAllFields(trackerKey, true, new UserSessionKey[]{});
		
		// The hidden-field path runs only when the caller has not asked to skip the check and the
		// transition hides at least one field. Otherwise every argument is passed through
		// unchanged, attachments included.
		if (!skipTransitionFieldCheck && (null != transitionHiddenFieldIds && transitionHiddenFieldIds.size() > 0)) {
			if (transitionHiddenFieldIds.contains("attachment")) {
				// Reassigning the parameter affects only the call in this branch. Attachments
				// supplied for a hidden attachment field are dropped without an error, while the
				// rest of the artifact is still created.
				attachmentFiles = null;
			}
			
			// An empty artifact stands in for the original, since the artifact is new.
			ArtifactDO oldArtifactDO = new ArtifactDO();
			// Builds the artifact from the raw arguments so the hidden-field validation can check
			// them and adjust them in place. The create call below then reads its values back from
			// this object.
			ArtifactDO newArtifactDO = createNewArtifactDO(trackerKey,
					planningFolderKey, teamKey, title, description, group,
					category, status, customer, priority, estimatedEffort,
					actualEffort, remainingEffort, autosumming, points,
					autoSummingPoints, assignedUsername, reportedInKey,
					resolvedInKey, flexFields);
			// Only planning folder, team, group, category, customer, priority, efforts, points,
			// assignee and the two releases are read back from newArtifactDO. Title, description,
			// status, flex fields and the autosumming flags still come from the arguments, so
			// changes validation makes to those on newArtifactDO never reach the created artifact.
			validateTransitionHiddenField(newArtifactDO, oldArtifactDO,
					transitionHiddenFieldIds, fields, true);
			// Create from the values left after validating the hidden fields.
			return createArtifactInternal(trackerKey,
					newArtifactDO.getPlanningFolderId(),
					newArtifactDO.getTeamId(), title, description,
					newArtifactDO.getGroup(), newArtifactDO.getCategory(),
					status,
					newArtifactDO.getCustomer(), newArtifactDO.getPriority(),
					newArtifactDO.getEstimatedEffort(),
					newArtifactDO.getActualEffort(),
					newArtifactDO.getRemainingEffort(), // remaining Effort
					autosumming, newArtifactDO.getPoints(), autoSummingPoints,
					newArtifactDO.getAssignedTo(), newArtifactDO.getReleaseId(),
					newArtifactDO.getResolvedReleaseId(), flexFields,
					attachmentFiles, skipTransitionFieldCheck,
					allowInvalidValue, sourceArtfKey, createAssociation,
					tagIds, suppressMessaging, suppressAutomonitoring,
					suppressRecentAccessUpdate);
		} else {

			// Fields that the transition would hide are not validated on this path, because the
			// check was skipped or nothing is hidden.
			return createArtifactInternal(trackerKey, planningFolderKey, teamKey,
					title, description, group, category, status, customer,
					priority, estimatedEffort, actualEffort, remainingEffort,
					autosumming, points, autoSummingPoints, assignedUsername,
					reportedInKey, resolvedInKey, flexFields, attachmentFiles,
					skipTransitionFieldCheck, allowInvalidValue, sourceArtfKey,
					createAssociation, tagIds, suppressMessaging,
					suppressAutomonitoring, suppressRecentAccessUpdate);
		}
	}

	/**
	 * Returns the value of the last entry flagged as default. When several entries are flagged,
	 * the later one wins. The result is null when none is flagged or the array is empty, and a
	 * null array throws.
	 */
	private String getDefaultFieldValue(FieldValueDO[] fieldValues) {
		String defaultValue = null;
		for (FieldValueDO fieldValue : fieldValues) {
			if (fieldValue.getIsDefault())
				defaultValue = fieldValue.getValue();
		}
		return defaultValue;
	}

	/**
	 * A method to get a comma separated list of the default users of a user
	 * select field.
	 * 
	 * @param fieldDO
	 *            the field.
	 * @return the guids of the default users, each followed by ",", or null
	 *         when the field has no default users
	 */
	private String getDefaultUserselectFieldValue(FieldDO fieldDO) {
		// Every guid is followed by a comma, including the last. For example, keys with guids "u1"
		// and "u2" give "u1,u2,". Callers that split the string must tolerate the trailing
		// separator.
		StringBuilder defaultUsers = new StringBuilder();
		UserKey[] defaultUserKeys = fieldDO.getDefaultUserKeys();
		
		// A null or empty key array yields null rather than an empty string, so callers must check
		// for null.
		if (defaultUserKeys == null || defaultUserKeys.length == 0) {
			return null;
		}
		for (int keyIndex = 0; keyIndex < defaultUserKeys.length; keyIndex++) {
			defaultUsers.append(defaultUserKeys[keyIndex].getGuid());
			defaultUsers.append(",");
		}
		return defaultUsers.toString();
	}
}
