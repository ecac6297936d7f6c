package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueRelationshipHelperBean;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;
import com.galroto.ctf.tracker.artifact.repository.ArtifactMultiSelectRepository;
import com.galroto.ctf.tracker.artifact.util.ArtifactField;
import com.galroto.ctf.tracker.ejb.impl.AutoAssignHelperBean;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.tracker.SearchTrackerUtil;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditingEventFilter;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectQuery;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringEventFilter;
import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListQuery;
import com.jalvinex.sf.server.apps.tracker.ArtifactListQuery;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactMultiselectFields;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.relationships.ArtifactAssignmentRelationship;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.core.DOUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ItemRankListFilter;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.services.tracker.OverflowRankException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserName;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import com.twitter.Extractor;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Helper for creating tracker artifacts. The public createArtifact overloads fill in defaults and
 * end in the most complete overload, which applies the transition hidden-field rules before
 * delegating to createArtifactInternal.
 * <p>
 * Builds and validates new tracker artifacts: field requirements, status transitions,
 * auto-assignment, ranking, releases, attachments, tags and the create event.
 * <p>
 * Validates incoming flex field values for an artifact and writes them onto the artifact bean or
 * into its multiselect rows.
 * <p>
 * Maps Artifact entities to ArtifactDO objects and keeps the assignment and release relationships
 * of an artifact. Every service call here passes an empty UserSessionKey array.
 * <p>
 * Builds artifact search filters from a search or filter map, lists child artifacts of a parent,
 * and updates calculated effort or point values.
 */
@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {
	private static final String ORACLE_ERROR_MSG = "This is a known bug caused due to your oracle server encoding. "
			+ "Please contact Acme Support with the following id: artf21012";

	/**
	 * Used in updateArtifactFields to look up the field definition of each updated flex field by
	 * folder and field name, so that dropdowns can be matched with their child fields.
	 */
	@Inject
	private FieldHelperBean fieldHelperBean;

	/**
	 * Picks an assignee during creation when none was given, based on the tracker's auto-assign
	 * field (category or reported-in release).
	 */
	@Inject
	private AutoAssignHelperBean autoAssignHelper;

	/**
	 * The Field Service EJB reference
	 */
	@EJB
	private FieldService fieldService;

	/**
	 * Used only when an artifact is created as a clone, to add the localized clone comment to the
	 * new artifact.
	 */
	@EJB
	private CommentService commentService;

	/**
	 * The Planning Folder Service EJB reference
	 */
	@EJB
	private PlanningFolderService planningService;

	/**
	 * Supplies the groups of the current user, so that group roles are added to the user's own
	 * roles when a status transition is checked.
	 */
	@EJB
	private GroupService groupService;

	/**
	 * Used for user existence checks on user flex fields, for the status of a rejected assignee,
	 * and to turn user ids into usernames when data objects are built.
	 */
	@EJB
	private UserService userService;

	/**
	 * Supplies the maximum length of text flex fields and the system default locale for the clone
	 * comments.
	 */
	@Inject
	private ConfigurationHelperBean configurationHelperBean;

	/**
	 * Creates attachment records from stored files during creation, edits and comment-only
	 * updates; the resulting attachment objects go into the matching event.
	 */
	@EJB
	private AttachmentService attachmentService;

	/**
	 * core service ejb
	 * The Core Service EJB reference
	 */
	@EJB
	private CoreService coreService;

	/**
	 * Lists the roles of a user or group within a project for transition checks, and tests role
	 * membership when the assignedTo field is filtered by user roles.
	 */
	@EJB
	private RBACService rbacService;

	@EJB
	private MonitoringService monitoringService;

	/**
	 * Supplies parent-to-child value relationships when updateArtifactFields rechecks child
	 * dropdown values that were not sent with an edit.
	 */
	@Inject
	private FieldValueRelationshipHelperBean fieldValueRelationshipHelperBean;

	/**
	 * Turns field names plus display values into value keys, and value keys back into field
	 * values, for the parent/child dropdown recheck in updateArtifactFields.
	 */
	@Inject
	private FieldValueHelperBean fieldValueHelperBean;

	/**
	 * Maintains the tag-to-artifact mappings and turns tag ids into tag names for data objects and
	 * events.
	 */
	@Inject
	private TagHelper tagHelper;

	/**
	 * Reads and writes the per-artifact rows that hold multiselect and user-field values;
	 * single-value flex fields live on the artifact bean instead.
	 */
	@Inject
	private ArtifactMultiSelectRepository artifactMultiSelectRepository;

	/**
	 * Finds the child field of a dropdown; findChild throws NoResultException when the field has
	 * no child, which updateArtifactFields treats as "no child".
	 */
	@Inject
	private FieldRepository fieldRepository;

	private static Logger smLogger = Logger
			.getLogger(ArtifactHelperBean.class);

	/**
	 * Result of verifyValidRanking that drives rankArtifact: INVALID_OPERATION leads to
	 * InvalidRankException, NO_OPERATION leaves the rank as it is, FROM_ABOVE_OPERATION takes the
	 * rank of the artifact before the target spot as reference, and FROM_BELOW_OPERATION takes the
	 * rank of the artifact after it.
	 */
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

		// Resolves to the overload without a team key that also takes allowInvalidValue; the false
		// passed here is that flag, and that overload in turn supplies a null team and false for
		// autoSummingPoints.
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

		// The null source key means handleCloneArtifact later does nothing, so the false
		// association flag only matters because it is unboxed when passed on.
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

		// All three suppression flags are false, so the create event is raised under whatever
		// monitoring, auto-monitoring and recent-access settings the current thread already has.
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

		// The status field is read here only to find which fields are hidden for the transition
		// from "new" to the requested status; createArtifactInternal looks the status field up
		// again from the full field list.
		FieldDO statusField = this.fieldService.getFieldData(trackerKey,
				"status", /* noSession */new UserSessionKey[] {});

		// getTargetStatusField throws InvalidFieldValueException when the status string matches no
		// value of the status field, so an unknown status fails here even when
		// skipTransitionFieldCheck is true.
		FieldValueDO targetStatusFieldValue = getTargetStatusField(status,
				statusField);
		// Fields hidden for the transition from a new artifact to the target status.
		List<String> transitionHiddenFieldIds = Arrays
				.asList(this.fieldService.listHiddenFieldIdsForTransition(
						statusField.key(),
						TransitionConstants.WILDCARD_VALUE_NEW,
						targetStatusFieldValue.getId().getGuid(),
						new UserSessionKey[0]));
		// Field definitions are needed by validateTransitionHiddenField to map each hidden field
		// id back to its name, display type and defaults.
		FieldDO[] fields = this.fieldService.getAllFields(trackerKey, true, new UserSessionKey[]{});
		
		// Hidden-field rules apply only when the caller did not skip transition checks and the
		// transition hides at least one field; otherwise all caller values go through unchanged.
		if (!skipTransitionFieldCheck && (null != transitionHiddenFieldIds && transitionHiddenFieldIds.size() > 0)) {
			// "attachment" stands as a field id in the hidden list; when it is present, any
			// supplied files are dropped, so no attachments are created and the later
			// required-attachment check in createArtifactInternal sees null.
			if (transitionHiddenFieldIds.contains("attachment")) {
				attachmentFiles = null;
			}
			
			// An empty artifact stands in for the original, since the artifact is new.
			ArtifactDO oldArtifactDO = new ArtifactDO();
			// Collects the caller's values into a data object so that
			// validateTransitionHiddenField can overwrite hidden standard fields and reset hidden
			// flex fields in one place.
			ArtifactDO newArtifactDO = createNewArtifactDO(trackerKey,
					planningFolderKey, teamKey, title, description, group,
					category, status, customer, priority, estimatedEffort,
					actualEffort, remainingEffort, autosumming, points,
					autoSummingPoints, assignedUsername, reportedInKey,
					resolvedInKey, flexFields);
			// With isNewArtifact true, hidden standard fields are set through ArtifactField and
			// hidden flex entries are reset to defaults; the call that follows takes planning
			// folder, team, group, category, customer, priority, efforts, points, assignee and
			// releases from the data object, while title, description, status, the autosumming
			// flags and the flex map come from the parameters.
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

			// Without hidden fields, or when checks are skipped, every parameter is passed to
			// createArtifactInternal as given.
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
	 * Scans every value of a dropdown or multiselect and returns the last one marked as default,
	 * or null when none is; for values A (default), B, C (default) it returns "C", so only one
	 * default is ever returned even for a multiselect.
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
		// Builds the default user list of a user field for validateTransitionHiddenField, which
		// stores it as the flex value of a hidden user field on a new artifact.
		StringBuilder defaultUsers = new StringBuilder();
		UserKey[] defaultUserKeys = fieldDO.getDefaultUserKeys();
		
		if (defaultUserKeys == null || defaultUserKeys.length == 0) {
			return null;
		}
		// Each guid is followed by a comma, so default users u1 and u2 give "u1,u2," with a
		// trailing separator.
		for (int keyIndex = 0; keyIndex < defaultUserKeys.length; keyIndex++) {
			defaultUsers.append(defaultUserKeys[keyIndex].getGuid());
			defaultUsers.append(",");
		}
		return defaultUsers.toString();
	}

    /*
     * This method creates an artifact.
     */
    private ArtifactDO createArtifactInternal(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority, int estimatedEffort,
            int actualEffort, int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints, String assignedUsername,
            ReleaseKey reportedInKey, ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentFiles,
            boolean skipTransitionFieldCheck, boolean allowInvalidValue, String sourceArtfKey, Boolean createAssociation,
            Set<String> tagIds, boolean suppressMessaging, boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException,
            FieldValueLengthException, InvalidFieldValueException, TransitionViolationException,
            PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

        // Remember ThreadLocal states and set new values as needed. We need to
        // restore the old state in finally block.
        boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
        // The per-thread auto-monitoring override is captured so that the finally block can put it
        // back after suppressMessagingAutomonitoringAndRecentAccessUpdate has changed it for the
        // create event.
        boolean autoMonitoringCheckSpecialPropertiesOverride = AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.get();

        // Captured for the same reason; together with the two flags above, all three per-thread
        // settings are restored whether creation succeeds or throws.
        boolean recentAccessEventFilterOverride = AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get();

        try {

            // The tracker folder handle is what the repository and the core service attach the new
            // artifact and its item extension to.
            IFolder folder = coreService.getFolderHandle(trackerKey);
            Date closeDate = null;

            // Returns null when no planning folder was given; a non-null result later triggers
            // rank assignment, and a planning folder from another project throws
            // PlanningFolderRuleViolationException here.
            PlanningFolderDO pfDO = validatePlanningFolder(trackerKey, planningFolderKey, coreService);

            // Only the check matters here: a team from another project throws
            // TeamAssignmentRuleViolationException, and the returned team is discarded.
            getTeamAndValidate(trackerKey, teamKey, coreService);

            // The validation loop below must fill all four keys; if the tracker lacks any of these
            // fields, an SfSystemException is thrown after the loop.
            FieldValueKey groupValueKey = null;
            FieldValueKey categoryValueKey = null;
            FieldValueKey statusValueKey = null;
            FieldValueKey customerValueKey = null;


            FieldDO statusField = null;

            // This two-argument lookup yields the field definitions that drive the validation loop
            // and, later, updateFlexFields.
            FieldDO[] fields = fieldService.getAllFields(trackerKey, true);

            // Get status field specially
            for (int i = 0; i < fields.length; i++) {
                // Compares by field name; if several fields were named "status", the last one in
                // the array would win.
                if ("status".equals(fields[i].getName())) {
                    statusField = fields[i];
                }
            }

            // A tracker without a status field cannot hold artifacts, so creation stops with
            // FieldException naming the tracker.
            if (statusField == null) {
                throw new FieldException(trackerKey, "status");
            }

            FieldValueDO targetStatusFieldValue = getTargetStatusField(status, statusField);

            // now get the required list of fields
            FieldValueKey newValue = TransitionConstants.WILDCARD_VALUE_NEW;
            Collection transitionRequiredFieldIds;

            // Skipping transition checks means an empty list, so no field counts as required for
            // the transition; plain required-field checks still apply.
            if (skipTransitionFieldCheck) {
                transitionRequiredFieldIds = new ArrayList();
            } else {
                // The ids returned are field guids, but pseudo ids such as "attachment" can appear
                // as well and are checked separately after the loop.
                transitionRequiredFieldIds = Arrays.asList(fieldService.listRequiredFieldIdsForTransition(statusField.key(), newValue, targetStatusFieldValue.getId().getGuid()));
            }

            // Holds field names, not ids, of flex fields the transition requires; updateFlexFields
            // passes it to getFlexFieldValue, which throws TransitionViolationException for an
            // empty value of any listed name.
            ArrayList requiredFlexFields = new ArrayList();

            // Recorded in the loop but checked only after auto-assignment, once all field values
            // are known.
            boolean isReportedInRequired = false;
            // do validation
            for (int i = 0; i < fields.length; i++) {
                FieldDO field = fields[i];
                boolean isRequiredForTransition = false;
                // The membership test uses the field guid, so a field counts as
                // transition-required only if its id is in the list returned above.
                if (transitionRequiredFieldIds.contains(field.getId().getGuid())) {
                    isRequiredForTransition = true;
                }

                // A transition-required flex field is only collected here; a flex field that is
                // not required falls through the name checks below without effect.
                if (field.getMemberName() != null && isRequiredForTransition) {
                    requiredFlexFields.add(field.getName());
                } else if (field.getName().equals("group")) {
                    // verifyRequiredAndGetFieldValueKey checks required and transition rules, then
                    // returns the key of the value whose display string equals the given group
                    // exactly.
                    groupValueKey = verifyRequiredAndGetFieldValueKey(group, field, isRequiredForTransition);
                } else if (field.getName().equals("status")) {
                    // Status goes through the same required/transition checks and resolves to its
                    // value key before any workflow check.
                    statusValueKey = verifyRequiredAndGetFieldValueKey(status, field, isRequiredForTransition);
                    // Workflow permission checks run only when transition checks are not skipped
                    // and the tracker has workflow turned on; for a new artifact the original
                    // status is null and the "new" wildcard serves as source.
                    if (!skipTransitionFieldCheck) {
                        if (fieldService.isWorkflowEnabled(trackerKey)) {
                            verifyStatusTransitionAndFieldConstraints(null, status, field, isRequiredForTransition, statusValueKey,
                                    true);
                        }
                    }

                    // The value class of the chosen status decides whether the artifact starts
                    // closed.
                    FieldValueDO statusData = fieldService.getFieldValueData(statusValueKey);

                    // A status whose value class is "Close" gives the new artifact a close date of
                    // now; any other class leaves it null.
                    if ((statusData.getValueClass()).equals("Close")) {
                        closeDate = new Date();
                    }

                } else if (field.getName().equals("category")) {
                    categoryValueKey = verifyRequiredAndGetFieldValueKey(category, field, isRequiredForTransition);
                } else if (field.getName().equals("customer")) {
                    customerValueKey = verifyRequiredAndGetFieldValueKey(customer, field, isRequiredForTransition);
                } else if (field.getName().equals("reportedInRelease")) {
                    // The reported-in release is only flagged here, because it is not checked
                    // until after auto-assignment.
                    isReportedInRequired = isRequiredForTransition;
                } else if (field.getName().equals("priority")) {
                    // Priority 0 means unset: for a required field that raises
                    // ArtifactFieldRequiredException, and for a transition-required one
                    // TransitionViolationException.
                    if (priority == 0) {
                        if (field.getIsRequired()) {
                            throw new ArtifactFieldRequiredException(field.getFolderPath(), field.getName());
                        }
                        if (isRequiredForTransition) {
                            throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");
                        }
                    } else {
                        // A set priority must exist as a value of the priority field; for example
                        // 3 is looked up as "3", and a tracker without such a value throws
                        // InvalidFieldValueException.
                        verifyRequiredAndGetFieldValueKey(Integer.toString(priority), field, isRequiredForTransition);
                    }
                } else if (field.getName().equals("assignedTo")) {
                    // "nobody" counts as no assignee, so a required assignedTo field rejects both
                    // an empty name and "nobody".
                    if (field.getIsRequired() && (StringUtil.isEmpty(assignedUsername) || "nobody".equals(assignedUsername))) {
                        throw new ArtifactFieldRequiredException(field.getFolderPath(), field.getName());
                    }
                    // Same rule for a transition-required assignee; auto-assignment happens later,
                    // so an empty assignee fails here even if auto-assign would have chosen
                    // someone.
                    if (transitionRequiredFieldIds.contains(field.getId().getGuid()) && (StringUtil.isEmpty(assignedUsername) || "nobody".equals(assignedUsername))) {
                        throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");
                    }
                } else if (field.getName().equals("team")) {
                    // Team and planning folder are only checked for presence when the transition
                    // requires them; their project membership was checked earlier.
                    if (isRequiredForTransition) {
                        if (teamKey == null) {
                            throw new TransitionViolationException(field.getFolderPath(), "team", "");
                        }
                    }
                } else if (field.getName().equals("planningFolder")) {
                    if (isRequiredForTransition) {
                        if (planningFolderKey == null) {
                            throw new TransitionViolationException(field.getFolderPath(), "planningFolder", "");
                        }
                    }
                } else if (field.getName().equals("remainingEffort")) {
                    if (isRequiredForTransition) {
                        // A zero value counts as missing, so a transition that requires remaining
                        // effort rejects 0.
                        if (remainingEffort == 0) {
                            throw new TransitionViolationException(field.getFolderPath(), "remainingEffort", "0");
                        }
                    }
                } else if (field.getName().equals("estimatedEffort")) {
                    if (isRequiredForTransition) {
                        // Same zero-as-missing rule for estimated effort; actual effort has no
                        // such check during creation.
                        if (estimatedEffort == 0) {
                            throw new TransitionViolationException(field.getFolderPath(), "estimatedEffort", "0");
                        }
                    }
                } else if (field.getName().equals("points")) {
                    if (isRequiredForTransition) {
                        // Same zero-as-missing rule for story points.
                        if (points == 0) {
                            throw new TransitionViolationException(field.getFolderPath(), "points", "0");
                        }
                    }
                }
            }

            // Reached when the tracker has no group, category or customer field, or the loop never
            // found the status field; each key is needed by the repository create call.
            if (groupValueKey == null || statusValueKey == null || categoryValueKey == null || customerValueKey == null) {
                throw new SfSystemException("Missing custom field definition(s) in tracker " + trackerKey + ".");
            }

            // check if need to reset assignTo
            if (StringUtil.isEmpty(assignedUsername) || "nobody".equals(assignedUsername)) {
                // Auto-assignment only runs when the caller left the assignee empty or "nobody"; a
                // tracker whose auto-assign field is neither CATEGORY nor RELEASE leaves it as is.
                AutoAssignField assignField = trackerHelper.getAutoAssignField(trackerKey);
                if (assignField.equals(AutoAssignField.CATEGORY)) {
                    String categoryId = "";
                    categoryId = categoryValueKey.getGuid();
                    // The category value guid selects the assignee; for example the guid of
                    // category "UI" yields whichever user the tracker maps to that category, or
                    // whatever the helper returns when none is mapped.
                    assignedUsername = autoAssignHelper.getAutoAssignedUsername(trackerKey, assignField, categoryId);

                } else if (assignField.equals(AutoAssignField.RELEASE)) {
                    String reportedId;
                    // When no reported-in release was given, the string "nullRelease" is used in
                    // place of a release guid.
                    if (reportedInKey != null) {
                        reportedId = reportedInKey.getGuid();
                    } else {
                        reportedId = "nullRelease";
                    }
                    String resolvedId;
                    if (resolvedInKey != null) {
                        resolvedId = resolvedInKey.getGuid();
                    } else {
                        resolvedId = "nullRelease";
                    }
                    // Only the reported-in release id (or the "nullRelease" string) is passed to
                    // pick the assignee.
                    assignedUsername = autoAssignHelper.getAutoAssignedUsername(trackerKey, assignField, reportedId);
                }
            }
            // Checked after auto-assignment, though auto-assignment does not change the release.
            if (reportedInKey == null && isReportedInRequired) {
                throw new TransitionViolationException(trackerKey, "reportedInRelease", "");
            }

            // Fails when files are absent and the transition requires an attachment, including
            // when they were dropped above because the same transition hides attachments.
            if (attachmentFiles == null && transitionRequiredFieldIds.contains("attachment")) {
                throw new TransitionViolationException(trackerKey, "attachment", "");
            }

            Artifact artifact;

            // Effort and point limits are checked before anything is persisted, so an out-of-range
            // value leaves no partial artifact behind.
            validateEffortsAndStoryPoints(estimatedEffort, remainingEffort, actualEffort, points);

            try {
                // Persists the artifact entity with the resolved value keys; everything that
                // follows refers to it by its generated id.
                artifact = artifactRepository.create(folder, planningFolderKey, teamKey, title, description, priority, estimatedEffort,
                        actualEffort, remainingEffort, autosumming, points, autoSummingPoints, groupValueKey, categoryValueKey,
                        statusValueKey, customerValueKey);

                // The item extension gives the core service its own record of the artifact, which
                // copyItemData and setItemData read and write later.
                coreService.createItemExtension(new ArtifactKey(artifact.getId()), folder, planningFolderKey, teamKey, title);
            
                // Set on the managed entity after creation; null unless the initial status has the
                // "Close" value class.
                artifact.setCloseDate(closeDate);

                // origFlexFieldValues is null because nothing exists yet, and isCreate is true so
                // that hidden-on-create dropdowns and multiselects receive their default values.
                updateFlexFields(artifact, trackerKey, null, flexFields, fields, requiredFlexFields, skipTransitionFieldCheck,
                        allowInvalidValue, true);

                // Ranking only applies to artifacts placed in a planning folder; others keep the
                // rank the repository gave them.
                if (pfDO != null) {
                    setItemRankSemiUniversalNumber(new ArtifactKey(artifact.getId()), pfDO, true);
                    // setRankOnCreate puts the artifact above the highest rank in the project; an
                    // OverflowRankException from the call before it is wrapped in
                    // SfSystemException.
                    setRankOnCreate(artifact, pfDO.getProjectId().getGuid());
                }
            } catch (OverflowRankException e) {
                throw new SfSystemException(e);
            }

            ArtifactKey artifactKey = new ArtifactKey(artifact.getId());
            // Uses the private overload with verifyPermission true, which checks the assignee's
            // edit permission and any user-role filter on assignedTo; an empty name ends up as
            // "nobody".
            setAssignedUser(artifactKey, trackerKey, assignedUsername, ArtifactType.CATEGORY_EDIT.EDIT, true);

            // The reported-in and resolved-in releases are stored as relationships with the
            // release as origin and the artifact as target.
            if (reportedInKey != null) {
                createAssociatedRelease(artifactKey, reportedInKey, ArtifactReleaseRelationship.getRelationship());
            }

            if (resolvedInKey != null) {
                createAssociatedRelease(artifactKey, resolvedInKey, ArtifactResolvedReleaseRelationship.getRelationship());
            }

            // Create the attachments
            AttachmentDO[] attachments = attachmentService.createAttachments(new ArtifactKey(artifact.getId()), attachmentFiles);

            // Reloaded so that the returned object and the create event carry everything written
            // above, including flex fields and relationships.
            ArtifactDO newArtifactData = getArtifactData(artifactKey);

            // The Boolean createAssociation is unboxed for this call, so callers must pass a
            // non-null value; nothing happens unless sourceArtfKey is set.
            handleCloneArtifact(sourceArtfKey, artifactKey, createAssociation);

            // Tags are mapped only when ids were given; the ids are also put on the returned data
            // object, since it was loaded before the mapping existed.
            if (tagIds != null && tagIds.size() != 0) {
                tagHelper.createTagArtifactMapping(tagIds, newArtifactData.getId().getGuid());
                newArtifactData.setTagIds(tagIds);
            }
            // Errors while subscribing mentioned users are logged inside and never break creation.
            addAtMentionUsersToMonitoringList(description, newArtifactData);
            setTagDetails(newArtifactData);

            // Suppression flags are set only now, right before the event, and the finally block
            // restores them afterwards.
            suppressMessagingAutomonitoringAndRecentAccessUpdate(suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate);
            ItemEvent.notifyCreate(newArtifactData, attachments);

            return (newArtifactData);
        } catch (EJBException e) {
            // An EJBException whose message contains this code is rethrown with a dedicated
            // explanatory message; any other EJBException is wrapped as is.
            if (e.getMessage() != null && e.getMessage().indexOf("ORA-01461") >= 0) {
                throw new SfSystemException(
                        "This is a known bug caused due to your oracle server encoding. Please contact Example Vendor with the following id: artf21012",
                        e);
            } else {
                throw new SfSystemException(e);
            }
        } finally {
            // Reset old ThreadLocal states.
            MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
            // Restores the values captured at the start, so suppression requested for this create
            // does not carry over to other work on the same thread.
            AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(autoMonitoringCheckSpecialPropertiesOverride);
            AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(recentAccessEventFilterOverride);

        }
    }

    /**
     * Resolves tag names for one data object; an artifact without tags gets no name map at all.
     */
    private void setTagDetails(ArtifactDO artifactDO) {
        if (artifactDO.getTagIds() != null && artifactDO.getTagIds().size() > 0) {
            Map<String, String> tagIdNameMap = tagHelper.getTagIdNameMap(artifactDO.getTagIds());
            artifactDO.setTagIdNameMap(tagIdNameMap);
        }
    }

    private void setTagDetails(List<ArtifactDO> artifactList) {
        Set<String> allTagIds = new HashSet<>();
        // Collects the union of all tag ids so that one lookup serves every artifact in the list.
        artifactList.stream().filter(artf -> artf.getTagIds() != null && artf.getTagIds().size() > 0).forEach(artf -> allTagIds.addAll(artf.getTagIds()));
        // One lookup for all tag ids instead of one per artifact.
        Map<String, String> allTagsIdNameMap = tagHelper.getTagIdNameMap(allTagIds);
        artifactList.stream().filter(artf -> artf.getTagIds() != null && artf.getTagIds().size() > 0).forEach(artf -> {
            // Each artifact gets a map restricted to its own tags, taken from the combined map.
            Map<String, String> artfTagIdNameMap = artf.getTagIds().stream().sequential().collect(Collectors.toMap(tagId -> tagId, tagId -> allTagsIdNameMap.get(tagId)));
            artf.setTagIdNameMap(artfTagIdNameMap);
        });
    }

    private void createAssociation(String sourceArtfKey, ArtifactKey artifactKey, Boolean createAssociation)
            throws NoSuchObjectException, InvalidUsernameException {
        // The Boolean is unboxed here, so a null value throws; with false no relationship is
        // created.
        if (createAssociation) {
            try {
                ObjectKey originKey;
                // The source key string is resolved to a typed object key first, since the generic
                // relationship needs it.
                originKey = coreService.getObjectKey(sourceArtfKey);
                // Links the source artifact (origin) to the new clone (target); an
                // InvalidRelationshipException is wrapped in SfSystemException.
                relationshipService.createGenericRelationship(originKey, artifactKey, null);
            } catch (InvalidRelationshipException e) {
                throw new SfSystemException(e);
            }
        }
    }

    public ArtifactDO createArtifact(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, TeamKey teamKey, String title,
            String description, String group, String category, String status, String customer, int priority, int estimatedEffort,
            int actualEffort, int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints, String assignedUsername,
            ReleaseKey reportedInKey, ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentFiles, Set<String> tagIds)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Passes false for both skipTransitionFieldCheck and allowInvalidValue, so every required,
        // transition and pattern check applies.
        return createArtifact(trackerKey, planningFolderKey, teamKey, title, description, group, category, status, customer, priority,
                estimatedEffort, actualEffort, remainingEffort, autosumming, points, autoSummingPoints, assignedUsername, reportedInKey,
                resolvedInKey, flexFields, attachmentFiles, false, false, tagIds);
    }

    public ArtifactDO createArtifact(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, String title, String description,
            String group, String category, String status, String customer, int priority, int estimatedEffort, int actualEffort,
            int remainingEffort, boolean autosumming, int points, String assignedUsername, ReleaseKey reportedInKey,
            ReleaseKey resolvedInKey, ValueMap flexFields, StoredFileDO[] attachmentFiles, boolean skipTransitionFieldCheck,
            boolean allowInvalidValue, Set<String> tagIds)
            throws FieldException, InvalidUsernameException, ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, PlanningFolderRuleViolationException,
            TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
        // Supplies a null team and false for autoSummingPoints before going on to the team-aware
        // overload.
        return createArtifact(trackerKey, planningFolderKey, null, title, description, group, category, status, customer, priority,
                estimatedEffort, actualEffort, remainingEffort, autosumming, points, false, assignedUsername, reportedInKey, resolvedInKey,
                flexFields, attachmentFiles, skipTransitionFieldCheck, allowInvalidValue,tagIds);
    }

    private PlanningFolderDO validatePlanningFolder(TrackerKey trackerKey, PlanningFolderKey planningFolderKey,
            CoreService coreService) throws PlanningFolderRuleViolationException, NoSuchObjectException {
        PlanningFolderDO pfDO = null;
        // With no planning folder, nothing is checked and null is returned.
        if (planningFolderKey != null) {
            pfDO = planningService.getPlanningFolderData(planningFolderKey);
            // The planning folder must belong to the tracker's project; for example a folder in
            // project B for a tracker in project A is rejected.
            if (!pfDO.getProjectId().equals(coreService.getFolderData(trackerKey).getProjectId())) {
                throw new PlanningFolderRuleViolationException("type_invalid_planning_folder");
            }
        }
        return pfDO;
    }

    private Team getTeamAndValidate(TrackerKey trackerKey, TeamKey teamKey, CoreService coreService) throws TeamAssignmentRuleViolationException, NoSuchObjectException {
        Team teamData = null;
        // The team service is fetched through ServiceUtil rather than injected.
        TeamService teamService = ServiceUtil.getTeamService();
        if (teamKey != null) {
            // The lookup runs under the current session's guid.
            teamData = teamService.getTeamData(false, teamKey.getGuid(),authenticationService.getCurrentSessionKey().getGuid());
            // The team's project id is compared as a string with the tracker project's guid; any
            // mismatch is rejected.
            if (!teamData.getProjectId().equals(coreService.getFolderData(trackerKey).getProjectId().getGuid())) {
                throw new TeamAssignmentRuleViolationException("type_invalid_team");
            }
        }
        return teamData;
    }

    private FieldValueDO getTargetStatusField(String status, FieldDO statusField) throws InvalidFieldValueException {
        // get the request value status
        FieldValueDO targetStatusFieldValue = null;
        FieldValueDO[] statusFieldValues = statusField.getFieldValues();
        // Matching is exact and case-sensitive; if two values shared a display string, the last
        // one would be chosen.
        for (int i = 0; i < statusFieldValues.length; i++) {
            FieldValueDO statusFieldValue = statusFieldValues[i];
            if (statusFieldValue.getValue().equals(status)) {
                targetStatusFieldValue = statusFieldValue;
            }
        }

        // A status string that matches no value, such as "open" when the value is "Open", throws
        // InvalidFieldValueException for "status".
        if (targetStatusFieldValue == null) {
            throw new InvalidFieldValueException("status", null);
        }
        return targetStatusFieldValue;
    }

    private void validateUserFieldValue(UserKey userKey, FieldDO fieldDO) throws InvalidFieldValueException {
        // check if the user is valid
        try {
            // Only existence matters here; the cached user itself is not used.
            userService.getUserPOJOFromIdUsingCache(userKey.getGuid());
        } catch (NoSuchObjectException err) {
            // A missing user becomes InvalidFieldValueException naming the field and the guid.
            throw new InvalidFieldValueException(fieldDO.getName(), userKey.getGuid(), "The user " + userKey + " does not exist");
        }
    }

    /*
     * Checks that a required field has a value (and that a required transition
     * field is not empty), then returns the key of the field value matching
     * the given value.
     */
    private FieldValueKey verifyRequiredAndGetFieldValueKey(String fieldValue, FieldDO fieldDO,
            boolean isRequiredTransitionField) throws InvalidFieldValueException, ArtifactFieldRequiredException,
            TransitionViolationException {

        // Field is required and no value was passed in
        if (fieldDO.getIsRequired() && (StringUtil.isEmpty(fieldValue) || fieldValue.equals("---"))) {
            // "---" is treated as no value, so a required field rejects both an empty string and
            // "---".
            throw new ArtifactFieldRequiredException(fieldDO.getFolderPath(), fieldDO.getName());
        }

        // A null value becomes "" so that the lookup below matches a value whose display string is
        // empty.
        if (StringUtil.isEmpty(fieldValue)) {
            fieldValue = "";
        }
        // A transition-required field must not be empty even when the field itself is optional.
        if (isRequiredTransitionField && StringUtil.isEmpty(fieldValue)) {
            throw new TransitionViolationException(fieldDO.getFolderPath(), fieldDO.getName(), "");
        }

        // For an optional field left empty, the tracker must still have a value with an empty
        // display string; otherwise InvalidFieldValueException follows.
        return getFieldValueKey(fieldValue, fieldDO);

    }

    private FieldValueKey getFieldValueKey(String fieldValue, FieldDO fieldDO) throws InvalidFieldValueException {

        // List of all values that the field supports
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();

        // Returns the first value whose display string matches exactly; none found means
        // InvalidFieldValueException.
        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i].getValue().equals(fieldValue)) {
                return fieldValues[i].key();
            }
        }

        throw new InvalidFieldValueException(fieldDO.getName(), fieldValue);
    }

    /*
     * Updates the flex field values of the artifact.
     */
    private void updateFlexFields(Artifact artifact, TrackerKey trackerKey, ValueMap origFlexFieldValues,
            ValueMap newFlexFieldValues, FieldDO[] fields, List requiredFlexFieldNames,
            boolean skipTransitionFieldCheck, boolean allowInvalidValues, boolean isCreate)
            throws ArtifactFieldRequiredException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, NoSuchObjectException {
        // Both maps are keyed by field guid, while the incoming ValueMaps are keyed by field name.
        Map<String, Object[]> newFlexFieldValuesMap = new HashMap<String, Object[]>();
        Map<String, Object[]> origFlexFieldValuesMap = new HashMap<String, Object[]>();

        // Prepare the flex field values for processing
        for (FieldDO field : fields) {
            // only process flex fields here
            if ((!StringUtil.isEmpty(field.getMemberName()) && !field.getIsDisabled())) {
                // Starts from the caller's skip flag; only the required checks inside
                // getFlexFieldValue depend on it.
                boolean skipReqCheck = skipTransitionFieldCheck;
                // even if transition field requirements are not checked,
                // child fields are checked against parent fields
                // (or their default values)
                if (!skipReqCheck && FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())
                        && field.getParentField() != null) {
                    // A child dropdown skips the required check here, because its value is judged
                    // against its parent in verifyFieldValueHierarchy.
                    skipReqCheck = true;
                }
                // Gathers every new value before any is applied, so the parent/child checks in the
                // second loop can read sibling values.
                newFlexFieldValuesMap.put(field.getId().getGuid(), getFlexFieldValue(field, newFlexFieldValues,
                        requiredFlexFieldNames, skipReqCheck, false));
                // for original field values, do not check for valid
                // transition values (this also avoids issues with field
                // values
                // that are now disabled)
                if (origFlexFieldValues != null) {
                    // Original values are read with both checks skipped, so values that have since
                    // been disabled or made required do not fail.
                    origFlexFieldValuesMap.put(field.getId().getGuid(), getFlexFieldValue(field, origFlexFieldValues,
                            requiredFlexFieldNames, true, true));
                }

            }
        }

        // Process the flex fields.
        // NOTE This is necessary after the loop above, since other fields might
        // depend on updated field values
        for (int i = 0; i < fields.length; i++) {

            FieldDO field = fields[i];

            // Only process flex fields here
            if ((!StringUtil.isEmpty(field.getMemberName()) && !field.getIsDisabled())) {

                String fieldName = field.getName();
                FieldDisplayType fieldDisplayType = field.getFieldDisplayType();

                Object[] newFieldValues = newFlexFieldValuesMap.get(field.getId().getGuid());

                // A text field holds exactly one string; more than one value throws
                // InvalidFieldValueException with the values joined by ", ".
                if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
                    if (newFieldValues.length > 1) {
                        throw new InvalidFieldValueException(fieldName, StringUtil.join((String[]) newFieldValues, ", "));
                    }

                    // Object to String conversion always works on String
                    // instances
                    if (newFieldValues[0] != null
                            && ((String) newFieldValues[0]).length() > configurationHelperBean.getConfiguration().getTextFlexFieldMaxLength()) {
                        // For example, with a configured maximum of 255, a 300-character value
                        // throws FieldValueLengthException carrying 255.
                        throw new FieldValueLengthException(fieldName, configurationHelperBean.getConfiguration()
                                .getTextFlexFieldMaxLength());
                    }

                    Object[] origFieldValues = origFlexFieldValuesMap.get(field.getId().getGuid());
                    String origValue = origFieldValues == null ? null : (String) origFieldValues[0];
                    String newValue = (String) newFieldValues[0];
                    // A null original counts as changed when a new value is present; otherwise the
                    // two strings are compared with equals.
                    boolean hasTextChanged = origValue == null ? newValue != null : !origValue.equals(newValue);

                    // The pattern is checked only for a changed, non-empty value and only when
                    // invalid values are not allowed, so stored values that no longer fit the
                    // pattern still pass.
                    if (!allowInvalidValues && hasTextChanged && !StringUtil.isEmpty(newValue)) {
                        // Whole-value match: with pattern "[0-9]+" the value "12a" fails, while
                        // "120" passes.
                        if (!isValidText(field.getPattern(), newValue)) {
                            throw new InvalidFieldValueException(fieldName, newValue, "New value does not fit pattern: "
                                    + field.getPattern());
                        }
                    }

                    // BeanUtils writes the string into the bean property named by the member name.
                    setTextFieldValue(artifact, field.getMemberName(), newValue);
                } else if (fieldDisplayType.equals(FieldDisplayType.DATE)) {
                    // An empty date array clears the date; one element sets it; more than one
                    // throws.
                    if (newFieldValues.length == 0) {
                        setDateFieldValue(artifact, field.getMemberName(), null);
                    } else if (newFieldValues.length == 1) {
                        setDateFieldValue(artifact, field.getMemberName(), (Date) newFieldValues[0]);
                    } else if (newFieldValues.length > 1) {
                        throw new InvalidFieldValueException(fieldName, "Cannot insert multiple values into date field");
                    }

                    // Dropdown field
                } else if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {

                    // Only during creation, and only for a field hidden on create whose values are
                    // all empty, are the field's defaults put in; on edits an empty dropdown stays
                    // empty.
                    if ((field.getIsHiddenOnCreate() && isCreate)
                            && (StringUtil.isFieldsEmpty((String[]) newFieldValues))) {
                        newFieldValues = getDefaultValues(field, newFieldValues);
                    }

                    // Turns display strings into value keys through the field service.
                    FieldValueKey[] newFieldValueKeys = fieldService.getFieldValueKeys(trackerKey, fieldName,
                            (String[]) newFieldValues, new UserSessionKey[0]);

                    Object[] origFieldValues = origFlexFieldValuesMap.get(field.getId().getGuid());
                    String origValue = origFieldValues == null ? null : (String) origFieldValues[0];
                    // Only the first value takes part in the change check, since a dropdown holds
                    // one value.
                    String newValue = newFieldValues == null ? null : (String) newFieldValues[0];
                    boolean hasChanged = origValue == null ? newValue != null : !origValue.equals(newValue);
                    // Always true in this branch, because the loop only reaches fields with a
                    // non-empty member name.
                    boolean isFlexField = field.getMemberName() != null;
                    if (!allowInvalidValues && hasChanged && isFlexField) {
                        // Parent/child consistency is checked only when the value changed and
                        // invalid values are not allowed, so untouched stored combinations are
                        // left alone.
                        verifyFieldValueHierarchy(field, newFlexFieldValuesMap, newValue, newFieldValueKeys);
                    }

                    // For a dropdown the first key's guid goes on the bean, or null when no key
                    // resolved.
                    setFieldValue(artifact, field, newFieldValueKeys);

                    // Multiselect field
                } else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
                    // Same hidden-on-create default rule as for dropdowns.
                    if ((field.getIsHiddenOnCreate() && isCreate)
                            && (StringUtil.isFieldsEmpty((String[]) newFieldValues))) {
                        newFieldValues = getDefaultValues(field, newFieldValues);
                    }

                    FieldValueKey[] fieldValueKeys = fieldService.getFieldValueKeys(trackerKey, fieldName,
                            (String[]) newFieldValues, new UserSessionKey[0]);
                    // setFieldValue routes fields whose member name is "multiselect" to the
                    // per-artifact rows; others go to the bean.
                    setFieldValue(artifact, field, fieldValueKeys);

                    // User field
                } else if (fieldDisplayType.equals(FieldDisplayType.USER)) {

                    // getFlexFieldValue yields a UserKey array for user fields, including an empty
                    // one when no value was given.
                    UserKey[] userFlexFieldValues = (UserKey[]) newFieldValues;
                    // When the update map omits this user field entirely, its configured default
                    // users are applied; with no update map at all, the empty array stays.
                    if (newFlexFieldValues != null && !newFlexFieldValues.containsKey(fieldName)) {
                        userFlexFieldValues = fieldService.listDefaultUserIds(field.key(), new UserSessionKey[0]);
                    }

                    // Existing rows are diffed against the new keys, and each added user is
                    // checked for existence.
                    setUserFieldValue(artifact, field, userFlexFieldValues);
                }

                // Any other field type is not supported
                else {
                    // Reached only for a display type none of the branches above handle.
                    throw new SfSystemException("Unexpected field type: " + fieldDisplayType);
                }
            }
        } // for fields
    }

    @SuppressWarnings("unchecked")
    private void verifyFieldValueHierarchy(FieldDO fieldDO, Map newFlexFieldValuesMap, String newValue,
            FieldValueKey[] newFieldValueKeys) throws ArtifactFieldRequiredException, NoSuchObjectException,
            InvalidFieldValueException {

        String fieldName = fieldDO.getName();
        boolean doValidationCheck = true;

        // A field's folder is its tracker, and that key is needed for the value-key lookups and
        // the required-field exception.
        TrackerKey trackerKey = (TrackerKey) fieldDO.getFolderId();

        // A required field must have a value here; an optional field left empty skips the
        // hierarchy check.
        if (fieldDO.getIsRequired()) {
            if (StringUtil.isEmpty(newValue)) {
                throw new ArtifactFieldRequiredException(trackerKey, fieldName);
            }
        } else {
            if (StringUtil.isEmpty(newValue)) {
                doValidationCheck = false;
            }
        }

        if (doValidationCheck) {
            FieldValueKey parentFieldValueKey;
            FieldValueKey childFieldValueKey;
            boolean validHierarchy = false;
            FieldValueKey[] parentFieldValueKeys = null;
            FieldValueKey[] childFieldValueKeys = null;

            // If the field has a parent field, verify that the current field
            // value and parent field value
            // form a valid hierarchy. also validation field doesn't support
            // multiple values
            if (fieldDO.getParentField() != null) {
                // The parent's new values are read from the map of all new flex values, keyed by
                // the parent's guid.
                String[] flexFieldValues = (String[]) newFlexFieldValuesMap.get(fieldDO.getParentField().key()
                        .getGuid());
                // Dropdown field might have a null value
                if (flexFieldValues != null && flexFieldValues.length != 0 && !StringUtil.isEmpty(flexFieldValues[0])) {
                    // Resolved to value keys only when a non-empty first value exists, since a
                    // dropdown may be blank.
                    parentFieldValueKeys = fieldService.getFieldValueKeys(trackerKey, fieldDO.getParentField()
                            .getName(), flexFieldValues, new UserSessionKey[0]);
                }
                childFieldValueKeys = newFieldValueKeys;
            }

            // If the field has a child enabled field, verify that the current
            // field value and child field value
            // also form a valid hierarchy. also validation field doesn't
            // support multiple values
            else {
                // Without a parent, the field may be a parent itself; its child field is looked up
                // to check the pair from the other side.
                FieldDO childFieldDO = fieldService.getChildFieldData(fieldDO.key(), new UserSessionKey[0]);
                if (childFieldDO != null) {
                    parentFieldValueKeys = newFieldValueKeys;
                    String[] flexFieldValues = (String[]) newFlexFieldValuesMap.get(childFieldDO.key().getGuid());
                    // Dropdown field might have a null value
                    if (flexFieldValues != null && flexFieldValues.length != 0
                            && !StringUtil.isEmpty(flexFieldValues[0])) {
                        childFieldValueKeys = fieldService.getFieldValueKeys(trackerKey, childFieldDO.getName(),
                                flexFieldValues, new UserSessionKey[0]);
                    }
                } else {
                    // Neither parent nor child field was passed in.
                    // Since the parent and child may be out of transition, no
                    // need to check.
                    // NOTE This takes care of disabled field values that were
                    // passed in to the method
                    validHierarchy = true;
                }
            }

            parentFieldValueKey = getFirstValue(parentFieldValueKeys);
            childFieldValueKey = getFirstValue(childFieldValueKeys);

            // If the parent is not specified, but the child is, an error occurred
            if (parentFieldValueKey == null && childFieldValueKey != null) {
                InvalidFieldValueException e = new InvalidFieldValueException(fieldName, "Invalid parent-child hierarchy");
                e.setIsFieldHierarchyType(true);
                throw e;
            }

            // If one of the field values is not in the current transition
            // and/or the field
            // is not required, then we don't need validation checking.
            if (!fieldDO.getIsRequired() && (parentFieldValueKey == null || childFieldValueKey == null)) {
                validHierarchy = true;
            } else if (parentFieldValueKey != null) {

                // Without a child value there are no relationships to check
                Collection allRelationships = childFieldValueKey != null ? fieldService.getByChildValue(
                        childFieldValueKey, new UserSessionKey[0]) : new HashSet();

                for (Iterator i = allRelationships.iterator(); i.hasNext();) {
                    FieldValueRelationshipDO fvrd = (FieldValueRelationshipDO) i.next();
                    String parentGuid = fvrd.getParent().getId().getGuid();
                    // The pair is valid when any relationship of the child value names this
                    // parent; for example child "Linux" linked to parents "Server" and "Desktop"
                    // accepts either.
                    validHierarchy |= parentFieldValueKey.getGuid().equals(parentGuid);
                }
            }

            // If the current hierarchy is not valid, throw an exception
            if (!validHierarchy) {
                // The exception is flagged as a hierarchy error so that callers can tell it apart
                // from other invalid values.
                InvalidFieldValueException e = new InvalidFieldValueException(fieldName, "Invalid parent-child hierarchy");
                e.setIsFieldHierarchyType(true);
                throw e;
            }
        } // if
    }

    private FieldValueKey getFirstValue(FieldValueKey[] fieldValueKeys) {

        // Null or empty arrays give null, which the hierarchy checks treat as "no value on this
        // side".
        return fieldValueKeys != null && fieldValueKeys.length != 0 ? fieldValueKeys[0] : null;

    }

    public boolean isValidText(String validationPattern, String text) {

        // An empty pattern means no constraint, so any text, including null, is valid.
        if (!(StringUtil.isEmpty(validationPattern))) {
            try {
                String t = (text == null ? "" : text);
                // The pattern is compiled on every call, and a malformed pattern becomes
                // SfSystemException rather than a validation failure.
                Pattern p = Pattern.compile(validationPattern);
                Matcher m = p.matcher(t);

                // matches requires the whole string to fit: with pattern "\\d{3}", "123" passes
                // while "1234" and "12" fail.
                return m.matches();
            } catch (PatternSyntaxException e) {
                throw new SfSystemException("Invalid validation pattern (" + validationPattern + ")");
            }
        } else {
            // if empty, validation will always be true (no pattern to validate
            // against)
            return true;
        }
    }

    /*
     * Extract field values kind of Flex Fields from flexFields parameter for
     * the passed fieldName. If no values found in the flexFields map function
     * returns field's default value.
     */
    private Object[] getFlexFieldValue(FieldDO field, ValueMap flexFields, List requiredFlexFieldNames,
            boolean skipTransitionFieldCheck, boolean skipWorkflowRequiredFieldCheck)
            throws ArtifactFieldRequiredException, TransitionViolationException {

        String fieldName = field.getName();
        FieldDisplayType fieldDisplayType = field.getFieldDisplayType();

        boolean fieldValueIsEmpty = false;

        Object[] flexFieldValues = null;

        if (flexFields != null) {
            // The ValueMap is keyed by field name; a missing key gives null, which counts as empty
            // below.
            flexFieldValues = flexFields.get(fieldName);
        }

        // Null, a zero-length array, or an array whose entries are all blank counts as empty; see
        // isArrayEmpty for the rules per type.
        if ((flexFieldValues == null) || (flexFieldValues.length == 0)
                || (isArrayEmpty(flexFieldValues, fieldDisplayType))) {
            fieldValueIsEmpty = true;
        }

        if (fieldValueIsEmpty) {
            // With checks not skipped, a required empty field throws first; a transition-required
            // empty field throws only when workflow-required checks are not skipped either.
            if (field.getIsRequired() && !skipTransitionFieldCheck) {
                throw new ArtifactFieldRequiredException((TrackerKey) field.getFolderId(), fieldName);
            } else if (requiredFlexFieldNames.contains(fieldName) && !skipWorkflowRequiredFieldCheck) {
                throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");
            }
            // Empty values become a typed empty placeholder: multiselect, user and date fields get
            // empty arrays, while text and dropdown get {""}.
            if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)) {
                flexFieldValues = new String[0];
                // this is to make sure an empty array gets set
            } else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
                flexFieldValues = new UserKey[0];
            } else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
                flexFieldValues = new Date[0];
            } else {
                flexFieldValues = new String[] { "" };
            }

        }

        // Defaults apply only when a map was given and it lacks this field's key; a key that is
        // present with an empty value keeps the empty value.
        if ((fieldDisplayType.equals(FieldDisplayType.DROPDOWN) || fieldDisplayType.equals(FieldDisplayType.MULTISELECT))
                && flexFields != null) {

            if (!flexFields.containsKey(fieldName)) {
                // if the field has default value and didn't get updated yet,
                // add default values
                List defaultValues = new ArrayList();
                FieldValueDO[] values = field.getFieldValues();
                for (int j = 0; j < values.length; j++) {
                    FieldValueDO value = values[j];
                    if (value.getIsDefault()) {
                        defaultValues.add(value.getValue());
                    }
                }

                // override default values if any
                if (defaultValues.size() != 0) {
                    // For example, a dropdown missing from the map whose values include "High"
                    // (default) yields {"High"}, replacing the {""} placeholder set above.
                    flexFieldValues = (String[]) defaultValues.toArray(new String[defaultValues.size()]);
                }
            }
        }

        return flexFieldValues;
    }

    /**
     * Checks if the given array is empty. If fieldDisplayType is user field
     * then it checks for all the elements in the array for null else for all
     * the elements in the array for "".
     *
     * @param s
     *            array to check for emptiness
     * @param fieldDisplayType
     *            display type of the field the values belong to
     * @return true if the given array is empty else false
     */
    private boolean isArrayEmpty(Object[] s, FieldDisplayType fieldDisplayType) {
        // Null or zero-length input is empty by definition.
        if (s != null && s.length >= 1) {
            if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType)
                    || FieldDisplayType.MULTISELECT.equals(fieldDisplayType)
                    || FieldDisplayType.TEXT.equals(fieldDisplayType)) {
                for (int i = 0; i < s.length; i++) {
                    if (!(StringUtil.isEmpty((String) s[i]))) {
                        // "---" counts as blank only for dropdowns: {"", "---"} is empty for a
                        // dropdown, while {"---"} is a real value for a text or multiselect field.
                        if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType) && "---".equals(s[i])) {
                            continue;
                        }

                        return false;
                    }
                }
            } else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
                // A user array is empty only when every element is null.
                for (int i = 0; i < s.length; i++) {
                    UserKey userId = (UserKey) s[i];
                    if (userId != null) {
                        return false;
                    }
                }
            } else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
                // Any non-empty date array counts as filled, even if its elements are null.
                return false;
            } else {
                // Any other display type is rejected as unknown.
                throw new SfSystemException("Unknown field type");
            }

            return true;
        }
        return true;
    }

    public void setTextFieldValue(Artifact artifact, String memberName, String textValue) {
        try {
            // BeanUtils converts the string to the property's type before setting it.
            BeanUtils.setProperty(artifact, memberName, textValue);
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

    public void setDateFieldValue(Artifact artifact, String memberName, Date date) {
        try {
            // PropertyUtils sets the Date without conversion, so the bean property must accept a
            // Date.
            PropertyUtils.setProperty(artifact, memberName, date);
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

    /**
     * This method will compare the passed values with the existing values,
     * removing unwanted values, again inserting the wanted values which are
     * new.
     *
     * @param artifact
     *            Artifact
     * @param fieldKey
     *            Field Key
     * @param fieldValueKey
     *            Field Value Keys
     */
    private void setMultiselectFieldValue(Artifact artifact, FieldKey fieldKey, FieldValueKey[] fieldValueKey) {
        String artifactId = artifact.getId();

        // New value guids go into a set, so duplicates collapse and a null key array means "remove
        // everything".
        Set newValues = new HashSet();
        if (fieldValueKey != null) {
            for (int i = 0; i < fieldValueKey.length; i++) {
                newValues.add(fieldValueKey[i].getGuid());
            }
        }

        // Loads this artifact's rows for the field; the field guid is what is passed, whatever the
        // repository method's name says.
        Collection artifactMultiSelectList = artifactMultiSelectRepository.findByArtifactAndFieldValueId(artifactId,
                fieldKey.getGuid());
        Iterator i = artifactMultiSelectList.iterator();
        // this is for removal of values.
        while (i.hasNext()) {
            ArtifactMultiselect local = (ArtifactMultiselect) i.next();
            String fieldValueId = local.getValueId();
            // Rows that are still wanted are taken off the set, so that only new guids remain to
            // be created; for existing {a,b} and new {b,c}, a is removed, b kept and c created.
            if (newValues.contains(fieldValueId)) {
                newValues.remove(fieldValueId);
            } else {
                artifactMultiSelectRepository.remove(local);
            }
        }
        // this is for creation of values
        i = newValues.iterator();
        while (i.hasNext()) {
            String guid = (String) i.next();
            // New rows are stored with the value type "field_value".
            artifactMultiSelectRepository.create(artifactId, "field_value", guid);
        }
    }

    /**
     * This method will compare the passed values with the existing values,
     * removing unwanted values, again inserting the wanted values which are
     * new.
     *
     * @param artifact
     *            Artifact
     * @param field
     *            Field Data Object
     * @param userKeys
     *            User Keys
     */
    public void setUserFieldValue(Artifact artifact, FieldDO field, UserKey[] userKeys) throws InvalidFieldValueException {
        String artifactId = artifact.getId();

        // Same diff approach as for multiselect rows, keyed by user guid.
        Set newValues = new HashSet();
        if (userKeys != null) {
            for (int i = 0; i < userKeys.length; i++) {
                newValues.add(userKeys[i].getGuid());
            }
        }

        Collection artifactMultiSelectList = artifactMultiSelectRepository.findByArtifactAndUserFieldId(artifactId,
                field.getId().getGuid());
        Iterator i = artifactMultiSelectList.iterator();
        // this is for removal of values.
        while (i.hasNext()) {
            ArtifactMultiselect artifactMultiselect = (ArtifactMultiselect) i.next();
            String userId = artifactMultiselect.getValueId();
            // Kept users are not checked again; only users added now go through
            // validateUserFieldValue.
            if (newValues.contains(userId)) {
                newValues.remove(userId);
            } else {
                artifactMultiSelectRepository.remove(artifactMultiselect);
            }
        }
        // this is for creation of values
        i = newValues.iterator();
        while (i.hasNext()) {
            String guid = (String) i.next();
            // An unknown user throws here, after the removals above have already been applied.
            validateUserFieldValue(new UserKey(guid), field);
            // Stores the new user row for this field, keyed by the field guid.
            artifactMultiSelectRepository.createUserType(artifactId, field.getId().getGuid(), guid);
        }
    }

    /**
     * sets the field values for the passed field for the given artifact
     *
     * @param artifact
     *            represents artifact to set values for
     * @param fieldData
     *            field for which values are set
     * @param fieldValueKeys
     *            new values to set
     */
    public void setFieldValue(Artifact artifact, FieldDO fieldData, FieldValueKey[] fieldValueKeys) {
        String memberName = fieldData.getMemberName();

        // Fields whose member name is "multiselect" store their values as rows rather than as one
        // bean property.
        if ("multiselect".equals(memberName)) {
            setMultiselectFieldValue(artifact, fieldData.key(), fieldValueKeys);
        } else {
            try {
                // Without a member name the field name itself is used as the property; only the
                // first key's guid is stored, or null for no keys.
                BeanUtils.setProperty(artifact, memberName != null ? memberName : fieldData.getName(),
                        (fieldValueKeys == null || fieldValueKeys.length == 0) ? null : fieldValueKeys[0].getGuid());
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
    }

    private String getTextFieldValue(Artifact artifact, String memberName) {
        try {
            // Returns the property converted to a String, or null when the property is null.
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

    private Date getDateFieldValue(Artifact artifact, String memberName) {
        try {
            // Returns the raw Date property without conversion.
            return (Date) PropertyUtils.getProperty(artifact, memberName);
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

	/**
	 * Set the assigned user for an artifact (verifies that the assigned user
	 * has permission for the given operation on the artifact).
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @param assignedUser
	 *            The assigned user, or null to clear the assignment.
	 * @param operation
	 *            the operation to test (if verifyPermission is true)
	 * @param verifyPermission
	 *            true to verify that the user has permission to use the
	 *            operation, false to use the operation without permission
	 *            checks (for new artifact case)
	 * @throws InvalidFieldValueException
	 *             Indicates that a field value was invalid.
	 * @throws InvalidUsernameException
	 * 
	 */
	public void setAssignedUser(ArtifactKey artifactKey, String assignedUser,
			Operation operation, boolean verifyPermission)
			throws InvalidFieldValueException, InvalidUsernameException {

		try {

			Relationship type = ArtifactAssignmentRelationship
					.getRelationship();
			// Check to make sure assignedUser has permission
			if (StringUtil.isEmpty(assignedUser)) {
				// An empty assignee is stored as the "nobody" user, so clearing an assignment
				// still leaves an assignment relationship in place.
				assignedUser = "nobody";
			}
			// "nobody" is exempt from permission checks.
			if (!"nobody".equals(assignedUser)) {
				// Only when asked to verify: the assignee must hold the given operation on this
				// artifact.
				if (verifyPermission == true
						&& !(accessControlService.hasPermission(
								assignedUser, operation, artifactKey, new UserSessionKey[0]))) {
					String status = null;
					// The user's status is read only to pick the error message; an unknown
					// username leaves it null and gives the generic message.
					try {
						status = userService.getUserData(assignedUser,
								new UserSessionKey[0]).getStatus().getValue();
					} catch (InvalidUsernameException e) {
						// unknown user: status stays null
					}
					boolean assignedUserDisabled = false;
					String message = null;
					// A disabled user gets a dedicated message and flag, so callers can tell
					// "disabled" apart from "lacks permission".
					if ("Disabled".equals(status)) {
						message = "Failed to update artifact as the assigned user is disabled.";
						assignedUserDisabled = true;
					} else {
						message = "Assigned user has no edit permission on this artifact";
					}
					InvalidFieldValueException e = new InvalidFieldValueException(
							"assignedTo", assignedUser, message);
					// Both flags mark the exception as an assignee problem rather than a plain
					// invalid value.
					e.setIsPermissionAssigneeType(true);
					e.setIsAssignedUserDisabledType(assignedUserDisabled);
					throw e;
				}
			}

			// Links the named user (origin) to the artifact (target) with the assignment type.
			relationshipService.createRelationship(
					new UserName(assignedUser), artifactKey, type, null, new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Set the assigned user for an artifact with verify user filter check.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @param trackerKey
	 *            The tracker key.
	 * @param assignedUser
	 *            The assigned user.
	 * @param operation
	 *            the operation to test (if verifyPermission is true)
	 * @param verifyPermission
	 *            true to verify that the user has permission to use the
	 *            operation, false to use the operation without permission
	 *            checks (for new artifact case)
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 * @throws InvalidFieldValueException
	 *             Indicates that a field value was invalid.
	 * @throws InvalidUsernameException
	 */
	private void setAssignedUser(ArtifactKey artifactKey,
			TrackerKey trackerKey, String assignedUser, Operation operation,
			boolean verifyPermission) throws NoSuchObjectException,
			InvalidFieldValueException, InvalidUsernameException {

		// Permission checks and the relationship write happen first; the role filter below is
		// checked afterwards.
		setAssignedUser(artifactKey, assignedUser, operation, verifyPermission);

		// Tested on the name as passed in, so an empty name skips the role filter.
		if (!StringUtil.isEmpty(assignedUser)) {
			// If the assignedTo field is filtered by user roles, the assigned
			// user must be in one of those roles
			UserDO user = userService.getUserData(assignedUser, new UserSessionKey[0]);
			FieldDO fieldDO = fieldService.getFieldData(trackerKey,
					"assignedTo", new UserSessionKey[0]);
			if (!"nobody".equals(assignedUser)) {
				// When assignedTo is filtered by "user_roles", the assignee must hold one of the
				// field's role filters; for example a role list of {Developer} rejects a user who
				// is only a Tester.
				if ("user_roles".equals(fieldDO.getUserFilter())
						&& !rbacService.isUserInRoles(user.getId().getGuid(),
								fieldDO.getFieldRoleFilters(),new UserSessionKey[0])) {
					InvalidFieldValueException e = new InvalidFieldValueException(
							"assignedTo", assignedUser,
							"Assigned user has no edit permission on this artifact");
					e.setIsPermissionAssigneeType(true);
					throw e;
				}
			}
		}
	}

	/**
	 * Create a relationship between an artifact and an associated release.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @param releaseKey
	 *            The release key.
	 * @param type
	 *            The relationship type.
	 */
	private void createAssociatedRelease(ArtifactKey artifactKey,
			ReleaseKey releaseKey, Relationship type) {

		try {

			// The release is the origin and the artifact the target, which matches how
			// getArtifactData and updateFoundInRelease read and clear it.
			relationshipService.createRelationship(releaseKey, artifactKey, type,
					null, new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Update the release found in field.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @param releaseKey
	 *            The release key.
	 */
	private void updateFoundInRelease(ArtifactKey artifactKey,
			ReleaseKey releaseKey) {

		try {

			Relationship type = ArtifactReleaseRelationship.getRelationship();
			// A null release removes every reported-in relationship where the artifact is target;
			// a non-null one creates a relationship to the new release.
			if (releaseKey == null) {
				relationshipService.deleteAllRelationships(artifactKey, RelationshipRole.TARGET,
						type, new UserSessionKey[0]);
			} else {
				relationshipService.createRelationship(releaseKey, artifactKey, type,
						null, new UserSessionKey[0]);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Update the release resolved in field.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @param resolvedReleaseKey
	 *            The resolved release key.
	 */
	private void updateResolvedInRelease(ArtifactKey artifactKey,
			ReleaseKey resolvedReleaseKey) {

		try {
			Relationship resolvedType = ArtifactResolvedReleaseRelationship
					.getRelationship();

			// Same handling for the resolved-in relationship type.
			if (resolvedReleaseKey == null) {
				relationshipService.deleteAllRelationships(artifactKey,
						RelationshipRole.TARGET, resolvedType, new UserSessionKey[0]);
			} else {
				relationshipService.createRelationship(resolvedReleaseKey,
						artifactKey, resolvedType, null, new UserSessionKey[0]);
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (InvalidRelationshipException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Get the assigned user for an artifact.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @return The assigned username, or null if none.
	 */
	public String getAssignedUser(ArtifactKey artifactKey) {
		String assignedUsername = null;
		try {
			Relationship assignmentRelationship = ArtifactAssignmentRelationship
					.getRelationship();
			// Reads the users linked to the artifact by the assignment relationship; only the
			// first one is used.
			ObjectKey[] userKeys = relationshipService.getRelatedObjects(artifactKey,
					RelationshipRole.TARGET, assignmentRelationship,
					new UserKey[0], new UserSessionKey[0]);
			if (userKeys != null && userKeys.length != 0) {
				UserKey userKey = (UserKey) userKeys[0];
				// The user key is turned into a username through the lookup utility's user
				// service.
				assignedUsername = NewServiceLookupUtil.getInstance()
						.getNewUserService().getUsername(userKey.getGuid(), new String[0]);
				// "nobody" is returned as null, so callers see "unassigned" rather than the
				// placeholder user.
				if (assignedUsername.equals("nobody"))
					assignedUsername = null;
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		return assignedUsername;
	}

	/**
	 * Get an artifact data object for an artifact.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @return The artifact data object.
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 */
	public ArtifactDO getArtifactData(ArtifactKey artifactKey)
			throws NoSuchObjectException {
		// The full form, including flex fields and relationship info.
		return getArtifactData(artifactKey, true);
	}

	/**
	 * Get an artifact data object for an artifact. The
	 * includeFlexFieldsAndRelationshipInfo specifies whether or not to include
	 * the flexFields and relationshipInfo.
	 * 
	 * @param artifactKey
	 *            The artifact key.
	 * @param includeFlexFieldsAndRelationshipInfo
	 *            The boolean value indicating whether or not to include the
	 *            flexFields and relationshipInfo.
	 * @return The artifact data object.
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 */
	public ArtifactDO getArtifactData(ArtifactKey artifactKey,
			boolean includeFlexFieldsAndRelationshipInfo)
			throws NoSuchObjectException {
		Artifact artifact = this.artifactRepository.findById(artifactKey
				.getGuid());
		// Not finding the artifact is reported as NoSuchObjectException carrying the guid.
		if (artifact == null) {
			throw new NoSuchObjectException(artifactKey.getGuid());
		}
		return getArtifactData(artifact, includeFlexFieldsAndRelationshipInfo);
	}

	public String getArtifactDescription(ArtifactKey artifactKey)
			throws NoSuchObjectException {
		Artifact artifact = this.artifactRepository.findById(artifactKey
				.getGuid());
		// Same not-found handling; only the description is returned.
		if (artifact == null) {
			throw new NoSuchObjectException(artifactKey.getGuid());
		}
		return artifact.getDescription();
	}

	/**
	 * Get an artifact data object for an artifact.
	 * 
	 * @param artifact
	 *            The artifact.
	 * @return The artifact data object.
	 */
	public ArtifactDO getArtifactData(Artifact artifact,
			boolean includeFlexFieldsAndRelationshipInfo) {
		try {
			ArtifactDO artifactDO = new ArtifactDO();
			// Common item data comes first, because copyArtifactData needs the folder and id it
			// sets.
			coreService.copyItemData(artifactDO, new ArtifactKey(artifact
					.getId()));
			// Adds the artifact-specific values on top of the item data.
			copyArtifactData(artifactDO, artifact,
					includeFlexFieldsAndRelationshipInfo);
			return artifactDO;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Get an artifact data object for an artifact.
	 * 
	 * @param artifact
	 *            The artifact.
	 * @return The artifact data object.
	 */
	public ArtifactDO getArtifactData(Artifact artifact) {
		// The full form, including flex fields and relationship info.
		return getArtifactData(artifact, true);
	}

	/**
	 * Get an artifact data object for an artifact.
	 * 
	 * @param artifactDO
	 *            The artifact data object.
	 * @param artifact
	 *            The artifact.
	 * @param includeFlexFieldsAndRelationshipInfo
	 *            User to determine if to include flexfield and relationship
	 *            info in the DO.
	 */
	private void copyArtifactData(ArtifactDO artifactDO, Artifact artifact,
			boolean includeFlexFieldsAndRelationshipInfo) {
		FieldDO[] fields;
		FieldValueKey key;

		try {
			// Uses the folder id filled in by copyItemData, so this must run after it.
			fields = fieldService.getAllFields(artifactDO.getFolderId(), true,
					new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

		try {
			// need to get enumerated fields
			if (artifact.getCategory() != null) {
				key = new FieldValueKey(artifact.getCategory());
				artifactDO
						.setCategory(getFieldValueString(fields, "category", key));
			}
			if (artifact.getGroup() != null) {
				key = new FieldValueKey(artifact.getGroup());
				artifactDO.setGroup(getFieldValueString(fields, "group", key));
			}
			if (artifact.getStatus() != null) {
				key = new FieldValueKey(artifact.getStatus());
				// The status class is set next to the status string, since dependency checks and
				// list filters work on the class.
				artifactDO.setStatusClass(getStatusValueClass(fields, key));
				artifactDO.setStatus(getFieldValueString(fields, "status", key));
			}
			if (artifact.getCustomer() != null) {
				key = new FieldValueKey(artifact.getCustomer());
				artifactDO.setCustomer(getFieldValueString(fields, "customer",
						key));
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		// copy non-enumerated fields
		artifactDO.setDescription(artifact.getDescription());
		artifactDO.setPriority(artifact.getPriority());
		artifactDO.setEstimatedEffort(artifact.getEstimatedEffort());
		artifactDO.setActualEffort(artifact.getActualEffort());
		artifactDO.setRemainingEffort(artifact.getRemainingEffort());
		artifactDO.setCloseDate(artifact.getCloseDate());

		// copy relationship info
		artifactDO.setAssignedTo(null);
		artifactDO.setAutosumming(artifact.getAutosumming());
		artifactDO.setAutoSummingPoints(artifact.getAutoSummingPoints());
        artifactDO.setPoints(artifact.getPoints());
		artifactDO.setReleaseId(null);
		artifactDO.setReleasePath(null);
		artifactDO.setResolvedReleaseId(null);
		artifactDO.setResolvedReleasePath(null);

		if (includeFlexFieldsAndRelationshipInfo) {
			Map<String, String> relationshipList;
			try {
				// A map of relationship type name to origin id, so each type contributes at most
				// one related object.
				relationshipList = relationshipService.getRelationshipList(artifactDO
						.getId(), RelationshipRole.TARGET, null, new UserSessionKey[0]);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}
			try {
				for (Map.Entry<String, String> entry : relationshipList.entrySet()) {

					String relationshipTypeName = entry.getKey();
					String originId = entry.getValue();
					// Assignment relationships yield the username; the "nobody" user comes back as
					// "nobody" here, unlike in getAssignedUser.
					if (relationshipTypeName.equals(ArtifactAssignmentRelationship
							.getRelationship().getName())) {
						UserKey userKey = new UserKey(originId);
						String assignedUsername = userService.getUsername(
								userKey.getGuid(), new UserSessionKey[0]);
						artifactDO.setAssignedTo(assignedUsername);

					} else if (relationshipTypeName
							.equals(ArtifactReleaseRelationship.getRelationship()
									.getName())) {
						ReleaseKey releaseKey = new ReleaseKey(originId);
						// Both the path and the key of the reported-in release are set, for
						// display and for change checks.
						artifactDO.setReleasePath(coreService.getFolderPath(releaseKey, new UserSessionKey[0]));
						artifactDO.setReleaseId(releaseKey);
					} else if (relationshipTypeName
							.equals(ArtifactResolvedReleaseRelationship.getRelationship()
									.getName())) {
						ReleaseKey resolvedReleaseKey = new ReleaseKey(originId);
						artifactDO.setResolvedReleasePath(coreService.getFolderPath(resolvedReleaseKey, new UserSessionKey[0]));
						artifactDO.setResolvedReleaseId(resolvedReleaseKey);
					}
				}
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}
		}

		// copy flex fields
		if (includeFlexFieldsAndRelationshipInfo) {
			// Flex values are included only in the full form.
			artifactDO.setFlexFields(getFlexFields(artifact, fields));
		}

		if (!includeFlexFieldsAndRelationshipInfo) {
			// Lightweight objects are flagged, which makes setArtifactData reject them.
			artifactDO.setLightWeight(true);
		}
		// Tags are loaded in both forms.
		artifactDO.setTagIds(getTagsForArtifact(artifactDO));
		artifactDO.setRank(artifact.getRank());
	}

	/**
	 * Get the status field value class for a field value key.
	 * 
	 * @param fields
	 *            All fields in folder.
	 * @param valueKey
	 *            The field value key.
	 * @return The status field value class.
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 */
	private String getStatusValueClass(FieldDO[] fields, FieldValueKey valueKey)
			throws NoSuchObjectException {
		//
		// Need to retrieve correct field, then field value class.
		int i, j;
		FieldDO field;
		FieldValueDO fieldValue;
		FieldValueDO[] fieldValues;

		// Scans only the field named "status" for the value whose id equals the key.
		for (i = 0; i < fields.length; i++) {
			field = fields[i];
			if (field.getName().equals("status")) {
				fieldValues = field.getFieldValues();
				if (fieldValues != null) {
					for (j = 0; j < fieldValues.length; j++) {
						fieldValue = fieldValues[j];
						if (fieldValue.getId().equals(valueKey)) {
							return fieldValue.getValueClass();
						}
					}
				}
			}
		}
		// A stored status guid with no matching value throws NoSuchObjectException.
		throw new NoSuchObjectException(valueKey.getGuid());
	}

	/**
	 * Get the field value string for a field value key.
	 * 
	 * @param fields
	 *            All fields in folder.
	 * @param fieldName
	 *            The name of the field.
	 * @param valueKey
	 *            The field value key.
	 * @return The field value string.
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 */
	private String getFieldValueString(FieldDO[] fields, String fieldName,
			FieldValueKey valueKey) throws NoSuchObjectException {
		//
		// Need to retrieve correct field, then field value string.
		int i, j;
		FieldDO field;
		FieldValueDO fieldValue;
		FieldValueDO[] fieldValues;

		// Same search as for the status class, but by field name and returning the display string.
		for (i = 0; i < fields.length; i++) {
			field = fields[i];
			if (field.getName().equals(fieldName)) {
				fieldValues = field.getFieldValues();
				if (fieldValues != null) {
					for (j = 0; j < fieldValues.length; j++) {
						fieldValue = fieldValues[j];
						if (fieldValue.getId().equals(valueKey)) {
							return fieldValue.getValue();
						}
					}
				}
			}
		}
		// A key matching no value of the named field throws NoSuchObjectException.
		throw new NoSuchObjectException(valueKey.getGuid());
	}

	/**
	 * Get the field value strings for an artifact field.
	 * 
	 * @param artifact
	 *            The artifact.
	 * @param fieldData
	 *            The field data.
	 * @return The field value strings.
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 */
	private String[] getFieldValueStrings(Artifact artifact, FieldDO fieldData)
			throws NoSuchObjectException {

        String memberName = fieldData.getMemberName();
        // Fields whose member name is "multiselect" read their values from rows, sorted by display
        // order.
        if ("multiselect".equals(memberName)) {
            return getMultiselectFieldValuesStrings(artifact,
                    fieldData.key());
        }
		String fieldValueId;
		try {
			// Other dropdowns store one value guid on the bean property named by the member name.
			fieldValueId = BeanUtils.getProperty(artifact,
					fieldData.getMemberName());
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
		// An unset dropdown yields null rather than an empty array.
		if (fieldValueId == null) {
			return null;
		}
		FieldValueKey fieldValueKey = new FieldValueKey(fieldValueId);
		// The stored guid is turned into its display string, as a one-element array.
		return new String[] { fieldService.getFieldValueString(fieldValueKey, new UserSessionKey[0]) };

	}

	/**
	 * Get the user field values for an artifact field.
	 * @param artifact
	 *            The artifact.
	 * @param fieldData
	 *            The field data.
	 * @return The user values.
	 */
	private UserKey[] getUserFieldValues(Artifact artifact, FieldDO fieldData) {
		Collection<ArtifactMultiselect> multiselectValues = artifactMultiSelectRepository
				.findByArtifactAndUserFieldId(artifact.getId(),
						fieldData.getId().getGuid());
		// No rows gives an empty array rather than null.
		if (multiselectValues == null || multiselectValues.size() == 0) {
			return new UserKey[0];
		}
		UserKey[] userIds = new UserKey[multiselectValues.size()];
		int i = 0;
		for (Iterator iter = multiselectValues.iterator(); iter.hasNext();) {
			ArtifactMultiselect local = (ArtifactMultiselect) iter.next();
			// Each row's value id is a user guid.
			userIds[i] = new UserKey(local.getValueId());
			i++;
		}
		return userIds;
	}

	/**
	 * Get the flex field values for an artifact.
	 * 
	 * @param artifact
	 *            The artifact.
	 * @param fields
	 *            All fields in folder.
	 * @return The flex fields.
	 */
	private ValueMap getFlexFields(Artifact artifact, FieldDO[] fields) {

		ValueMap flexFields = new ValueMap();
		for (int i = 0; i < fields.length; i++) {
			FieldDO field = fields[i];
			String fieldName = field.getName();
			// Only enabled fields with a member name count as flex fields; standard fields have no
			// member name.
			if (!StringUtil.isEmpty(field.getMemberName())
					&& !field.getIsDisabled()) {
				// text field
				if (field.getFieldDisplayType().equals(FieldDisplayType.TEXT)) {
					// Text values are put as strings, dates with putDate, dropdowns and
					// multiselects as display strings, and user fields as UserKey arrays.
					flexFields.putValue(fieldName, getTextFieldValue(artifact,
							field.getMemberName()));
				} else if (field.getFieldDisplayType().equals(
						FieldDisplayType.DATE)) {
					flexFields.putDate(fieldName, getDateFieldValue(artifact,
							field.getMemberName()));
				}
				// dropdown fields
				else if (field.getFieldDisplayType().equals(
						FieldDisplayType.DROPDOWN)
						|| field.getFieldDisplayType().equals(
								FieldDisplayType.MULTISELECT)) {
					try {
						flexFields.putValues(fieldName, getFieldValueStrings(
								artifact, field));
					} catch (NoSuchObjectException e) {
						throw new SfSystemException(e);
					}
				}
				// user fields
				else if (field.getFieldDisplayType()
						.equals(FieldDisplayType.USER)) {
					flexFields.putUserKeys(fieldName, getUserFieldValues(
							artifact, field));
				} else {
					// Any other display type is rejected.
					throw new SfSystemException("Unknown flex field type");
				}
			}
		}
		return flexFields;
	}
	
	/**
	 * Get the multiselect values for an artifact.
	 * 
	 * @param artifact
	 *            The artifact.
	 * @param fieldKey
	 *            The field key.
	 * @return The multiselect values.
	 */
	private String[] getMultiselectFieldValuesStrings(Artifact artifact,
			FieldKey fieldKey) {
		try {
			Collection<FieldValue> collection = fieldService
					.findByArtifactAndField(artifact.getId(), fieldKey
							.getGuid(), new UserSessionKey[0]);
			FieldValue[] list = collection.toArray(new FieldValue[collection
					.size()]);
			// Sorted by each value's display order, so the strings follow the field's configured
			// order rather than storage order; for display orders 3, 1, 2 the result comes out 1,
			// 2, 3.
			Arrays.sort(list, new Comparator<FieldValue>() {
				public int compare(FieldValue o1, FieldValue o2) {
					int d1 = o1.getDisplayOrder();
					int d2 = o2.getDisplayOrder();
					// Compares without subtraction, which rules out integer overflow for extreme
					// display orders.
					return d1 == d2 ? 0 : d1 < d2 ? -1 : 1;
				}
			});
			String[] result = new String[list.length];
			for (int i = 0; i < list.length; i++) {
				FieldValue local = list[i];
				result[i] = local.getValue();
			}
			return result;
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Check whether any field values differ between two artifact data
	 * objects.
	 * 
	 * @param originalDO
	 *            The original artifact DO.
	 * @param newDO
	 *            The new artifact DO.
	 * @return true if there are field value changes.
	 * @throws NoSuchObjectException
	 *             Indicates that a data object could not be found.
	 */
	public boolean haveFieldValuesChanged(ArtifactDO originalDO,
			ArtifactDO newDO) throws NoSuchObjectException {

		// Optional standard fields are compared only when enabled in the tracker; a disabled field
		// that differs does not count as a change.
		Set<String> enabledFields = fieldService.getStandardFields(originalDO
				.getFolderId());

		// Title and description are not part of this check; setArtifactData compares them
		// separately before deciding that nothing changed.
		return !DOUtil.compareCommonEntries(originalDO.getFlexFields(), newDO
				.getFlexFields())
				|| !DOUtil.compare(originalDO.getCategory(), newDO.getCategory())
				|| (enabledFields.contains("group") && !DOUtil.compare(
						originalDO.getGroup(), newDO.getGroup()))
				|| !DOUtil.compare(originalDO.getStatus(), newDO.getStatus())
				|| !DOUtil.compare(originalDO.getStatusClass(), newDO
						.getStatusClass())
				|| (enabledFields.contains("customer") && !DOUtil.compare(
						originalDO.getCustomer(), newDO.getCustomer()))
				|| !DOUtil
						.compare(originalDO.getPriority(), newDO.getPriority())
				|| (enabledFields.contains("estimatedEffort") && !DOUtil
						.compare(originalDO.getEstimatedEffort(), newDO
								.getEstimatedEffort()))
				|| (enabledFields.contains("actualEffort") && !DOUtil.compare(
						originalDO.getActualEffort(), newDO.getActualEffort()))
				|| (enabledFields.contains("remainingEffort") && !DOUtil
						.compare(originalDO.getRemainingEffort(), newDO
								.getRemainingEffort()))
				|| (enabledFields.contains("autosumming") && !DOUtil.compare(
						originalDO.getAutosumming(), newDO.getAutosumming()))
				|| !DOUtil.compare(originalDO.getCloseDate(), newDO
						.getCloseDate())
				|| !DOUtil
						.compare(originalDO.getAssignedTo(), newDO.getAssignedTo())
				|| (enabledFields.contains("reportedInRelease") && !DOUtil
						.compare(originalDO.getReleaseId(), newDO.getReleaseId()))
				|| (enabledFields.contains("resolvedInRelease") && !DOUtil
						.compare(originalDO.getResolvedReleaseId(), newDO
								.getResolvedReleaseId()))
				|| !DOUtil.compare(originalDO.getPlanningFolderId(), newDO
						.getPlanningFolderId())
				|| !DOUtil.compare(originalDO.getTeamId(), newDO.getTeamId())
				|| !DOUtil.compare(originalDO.getTagIds(), newDO.getTagIds())
				|| (enabledFields.contains("autoSummingPoints") && !DOUtil
						.compare(originalDO.getAutoSummingPoints(), newDO
								.getAutoSummingPoints()))
			    || (enabledFields.contains("points") && !DOUtil
					.compare(originalDO.getPoints(), newDO
							.getPoints()));
	}

  public void changePlanningFolderAndTeam(ArtifactKey artifactKey,
    PlanningFolderKey planningFolderKey, String teamId)
    throws VersionMismatchException,
    NoSuchObjectException,
    PlanningFolderRuleViolationException,
    FieldValueLengthException {

    // Both per-thread override flags are captured so that finally can restore them.
    boolean autoMonitoringEventFilterOverride = AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.get();
    boolean recentAccessEventFilterOverride = AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get();
    
    try {
      
      // The managed entity is needed because changeRankOnUpdate writes the rank straight onto it.
      Artifact artifact = artifactRepository.findById(artifactKey.getGuid());

      // Auto-monitoring and recent-access recording are overridden for the whole planning-folder
      // and team change.
      AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(Boolean.TRUE);
      AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(Boolean.TRUE);

      // Snapshot taken before any change, used as the "before" side of the update event.
      ArtifactDO originalDO = getArtifactData(artifact);
      // With no planning folder before or after, nothing is done, and the teamId argument is not
      // applied either.
      if (planningFolderKey == null && originalDO.getPlanningFolderId() == null) {
        return;
      } else {
        // The clone receives the new planning folder, while originalDO stays as it was for the
        // event.
        ArtifactDO updatedDO = (ArtifactDO) originalDO.clone();
        updatedDO.setPlanningFolderId(planningFolderKey);
        
        //Change Rank based on updated planning folder id
        changeRankOnUpdate(artifact, originalDO.getPlanningFolderId(), updatedDO.getPlanningFolderId(), updatedDO.getProjectId().getGuid());
        // Returns before/after pairs for the artifacts the planning-folder rule touched, which are
        // raised as events at the end.
        List<List<ArtifactDO>> pfEventList = planningService.enforcePlanningFolderRuleForArtifactEdit(originalDO, updatedDO, new UserSessionKey[0]);
        
        // Applies the team to the artifact and its same-project descendants; an empty teamId
        // returns the planning-folder pairs unchanged.
        List<List<ArtifactDO>> updatedEventsList = enforceTeamChangeForArtifactEdit(updatedDO, pfEventList, teamId);

        // Persists the changed item data, including the team set by
        // enforceTeamChangeForArtifactEdit.
        coreService.setItemData(updatedDO);
        // Reloaded from the entity so that the event reflects the stored state.
        updatedDO = getArtifactData(artifact);

        ItemEvent.notifyUpdate(originalDO, updatedDO);

        // Raises the update events collected for related artifacts after the artifact's own event.
        planningService.raiseArtifactUpdateEvents(updatedEventsList, new UserSessionKey[0]);

      }

    } catch (CloneNotSupportedException e) {
      throw new SfSystemException(e);
    }

    finally {
      // Restored even when a rule check or persist step throws.
      AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(autoMonitoringEventFilterOverride);
      AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(recentAccessEventFilterOverride);
    }

  }

  public void setArtifactData(ArtifactDO artifactDO, String comment,
      StoredFileDO[] attachmentFiles, boolean suppressMessaging,
      boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate)
      throws VersionMismatchException, NoSuchObjectException,
      ArtifactFieldRequiredException, InvalidUsernameException,
      FieldValueLengthException, TransitionViolationException,
      InvalidFieldValueException, DependencyViolationException,
      PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

    // Planning-folder rule checks stay on.
    setArtifactData(artifactDO, comment, attachmentFiles, suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate, false);
  }

  public void setArtifactData(ArtifactDO artifactDO, String comment,
      StoredFileDO[] attachmentFiles, boolean suppressMessaging,
      boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate, boolean suppressPlanningFolderRuleCheck)
      throws VersionMismatchException, NoSuchObjectException,
      ArtifactFieldRequiredException, InvalidUsernameException,
      FieldValueLengthException, TransitionViolationException,
      InvalidFieldValueException, DependencyViolationException,
      PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
    
    // Events are not suppressed.
    setArtifactData(artifactDO, comment, attachmentFiles, suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate, suppressPlanningFolderRuleCheck, false);
  }

  public void setArtifactData(ArtifactDO artifactDO, String comment,
    StoredFileDO[] attachmentFiles, boolean suppressMessaging, boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate, 
    boolean suppressPlanningFolderRuleCheck, boolean suppressEvent)
    throws VersionMismatchException, NoSuchObjectException,
    ArtifactFieldRequiredException, InvalidUsernameException,
    FieldValueLengthException, TransitionViolationException,
    InvalidFieldValueException, DependencyViolationException,
    PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
    
    // All three per-thread flags are captured before anything changes, and the finally block
    // restores them.
    boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
    boolean autoMonitoringCheckSpecialPropertiesOverride = AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.get();
    boolean recentAccessEventFilterOverride = AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get();

    // Light-weight DO's cannot be set in this manner.
    if (artifactDO.getLightWeight()) {
      throw new SfSystemException("can not use a lightweight artifact");
    }
    ArtifactKey artifactKey = artifactDO.key();
    Artifact artifact = artifactRepository.findById(artifactKey.getGuid());
    // The stored state, used for comparisons, transition checks and the "before" side of the
    // event.
    ArtifactDO originalDO = getArtifactData(artifact);

    // if we are autosumming effort values then trim and/or zero out fields
    validateAndSetEffortFieldsWhenAutosumming(artifactDO, originalDO);   
    
    //if we are autosumming story point values then zero out children fields
    validateAndSetPointsFieldsWhenAutoSumming(artifactDO, originalDO);
    
    
    // The tracker is the artifact's folder.
    TrackerKey trackerKey = (TrackerKey) artifactDO.getFolderId();
    
    Date closeDate = null;
    boolean updateCloseDate = false;




    // Full field list for hidden-field handling, validation and flex field updates.
    FieldDO[] fields = fieldService.getAllFields(trackerKey, true, new UserSessionKey[0]);

    // on a status change, apply the transition's hidden fields and set the status class
    if (!originalDO.getStatus().equals(artifactDO.getStatus())) {
        
      // Hidden-field rules and status-class lookup only matter when the status string changes.
      FieldDO statusField = fieldService.getFieldData(trackerKey, "status",
          new UserSessionKey[0]);
      
      // Both statuses must exist as values; an unknown one throws InvalidFieldValueException
      // before anything is written.
      FieldValueDO sourceStatusFieldValue = getTargetStatusField(originalDO.getStatus(), statusField);
      FieldValueDO targetStatusFieldValue = getTargetStatusField(artifactDO.getStatus(), statusField);
          
      // Fields hidden for this particular source-to-target transition.
      List<String> transitionHiddenFieldIds = Arrays.asList(fieldService.listHiddenFieldIdsForTransition(statusField.key(), sourceStatusFieldValue.key(),
          targetStatusFieldValue.getId().getGuid(), new UserSessionKey[0]));

      if (transitionHiddenFieldIds != null && transitionHiddenFieldIds.size() > 0) {
        // A hidden comment or attachment input is dropped rather than rejected.
        if (transitionHiddenFieldIds.contains("comment")) {          
          comment = null;
        }
        if (transitionHiddenFieldIds.contains("attachment")) {
          attachmentFiles = null;
        }
        // With isNewArtifact false, hidden standard fields and hidden flex fields take back their
        // original values.
        validateTransitionHiddenField(artifactDO, originalDO, transitionHiddenFieldIds, fields, false);
      }

      // The new status class comes from the status value's class, for example "Close" for a value
      // such as "Fixed".
      Map statusValueToValueClassMap = getStatusValueToValueClassMap(statusField);
      artifactDO.setStatusClass((String) statusValueToValueClassMap
          .get(artifactDO.getStatus()));
    } else {
      // An unchanged status keeps its class; a status of "Closed" in any letter case keeps the
      // stored close date when the incoming object has none.
      artifactDO.setStatusClass(originalDO.getStatusClass());
      if (originalDO
          .getStatus().equalsIgnoreCase("Closed")
          && artifactDO.getCloseDate() == null) {
        artifactDO.setCloseDate(originalDO.getCloseDate());
      } 
    }    
    
    // Tag mappings are brought in line with the incoming tag ids before the no-change test.
    tagHelper.setTagArtifactMapping(originalDO.getTagIds(), artifactDO.getTagIds(), originalDO.getId().getGuid());

    // Filled by updateArtifactFields with the names of transition-required flex fields.
    ArrayList requiredFlexFields = new ArrayList();

    // Stay null unless a release actually changes, in which case they hold the new key and path.
    Object[] releaseValues = null;
    Object[] resolvedInReleaseValues = null;
    try {
      
      List<List<ArtifactDO>> pfEventList = null;
      // Only field changes go through rank, rule, validation and field updates; text-only changes
      // skip straight to persisting the item data.
      if (haveFieldValuesChanged(originalDO, artifactDO)) {
        
        // Rank only changes when the planning folder is set or cleared.
        changeRankOnUpdate(artifact, originalDO.getPlanningFolderId(), artifactDO.getPlanningFolderId(), artifactDO.getProjectId().getGuid());
        
        // The caller may suppress the planning-folder rule, in which case pfEventList stays null.
        if (!suppressPlanningFolderRuleCheck) {
          pfEventList = planningService.enforcePlanningFolderRuleForArtifactEdit(originalDO, artifactDO, new UserSessionKey[0]);
        }
        
        // Rejects a team from another project.
        getTeamAndValidate(trackerKey, artifactDO.getTeamId(), coreService);

        // Validates and writes standard, custom and flex fields onto the entity, including the
        // close date and the assignee.
        updateArtifactFields(fieldService, fields, originalDO, artifactDO, trackerKey, artifactKey, artifact, comment, attachmentFiles, closeDate, updateCloseDate, requiredFlexFields);

        // Each call returns the new key and path when the release changed, or null otherwise.
        releaseValues = setReleaseField(artifactKey, "reportedInRelease",
            originalDO.getReleaseId(), originalDO.getReleasePath(), artifactDO.getReleaseId(),
            artifactDO.getReleasePath());
        resolvedInReleaseValues = setReleaseField(artifactKey, "resolvedInRelease",
            originalDO.getResolvedReleaseId(), originalDO.getResolvedReleasePath(), artifactDO.getResolvedReleaseId(),
            artifactDO.getResolvedReleasePath());
      } else {
        // Without field changes, the description, title, comment and
        // attachments still decide whether the artifact is updated.
        if (StringUtil.isEqual(originalDO.getDescription(), artifactDO.getDescription()) && StringUtil.isEqual(originalDO.getTitle(), artifactDO.getTitle()) &&
            StringUtil.isEmpty(comment) && (attachmentFiles == null || attachmentFiles.length == 0)) {
          // Nothing changed at all: returns before any per-thread flag is touched and without an
          // event; finally still restores the captured flags.
          return;
        }
      }
      
      // set at mention user ids to be monitored
      if (!StringUtil.isEmpty(comment)) {
    	  // Users mentioned in the comment are subscribed; failures are only logged.
    	  addAtMentionUsersToMonitoringList(comment, artifactDO);
      }
      // Users mentioned in the description are subscribed only when the description changed.
      if (!artifactDO.getDescription().equals(originalDO.getDescription())) {
    	  addAtMentionUsersToMonitoringList(artifactDO.getDescription(), artifactDO);
      }

      // Range checks run on the incoming values.
      validateEffortsAndStoryPoints(artifactDO.getEstimatedEffort(), artifactDO.getRemainingEffort(), artifactDO.getActualEffort(), artifactDO.getPoints());

      // Persists title and other item-level data through the core service.
      coreService.setItemData(artifactDO);
      // The description lives on the artifact entity and is written there directly.
      artifact.setDescription(artifactDO.getDescription());      

      // Attachments may be null, either from the caller or because the transition hides them.
      AttachmentDO[] attachments = attachmentService.createAttachments(artifactKey, attachmentFiles, new UserSessionKey[0]);        
        
      // Reloaded so that the event carries the stored state.
      ArtifactDO updatedDO = getArtifactData(artifact);
      // An empty assignee is reported as "nobody" in the "after" object.
      if (StringUtil.isEmpty(artifactDO.getAssignedTo())) {
        updatedDO.setAssignedTo("nobody");
      } else {
        updatedDO.setAssignedTo(artifactDO.getAssignedTo());
      }

      // The reload may not yet show the new release relationships, so the values returned by
      // setReleaseField are put on the object.
      updateReleaseFields(releaseValues, resolvedInReleaseValues, updatedDO);

      // Suppression applies only to the events raised below, and the finally block restores the
      // captured values.
      if (suppressMessaging) {
        MonitoringEventFilter.setBypassingMonitoring(true);

      }    
      
      if (suppressAutomonitoring) {
        AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(true);
      }
      
      if (suppressRecentAccessUpdate) {
        AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(true);
      }

      if (!suppressEvent) {
        List<ArtifactDO> artifactList = new ArrayList<ArtifactDO>();
        artifactList.add(originalDO);
        artifactList.add(updatedDO);
        // Tag names are resolved for both snapshots in one lookup before the event.
        setTagDetails(artifactList);
        
        ItemEvent.notifyUpdate(originalDO, updatedDO, comment, attachments);
      }

      // Raises events for artifacts the planning-folder rule changed.
      planningService.raiseArtifactUpdateEvents(pfEventList, new UserSessionKey[0]);      
      
      
    } catch (EJBException e) {
      // A path failure inside the container is reported as InvalidPathException for the release
      // path the caller sent.
      if (e.getCause() instanceof InvalidPathException) {
        throw new InvalidPathException(artifactDO.getReleasePath());
      }

      // Always throws: either the dedicated message or a plain SfSystemException wrapper.
      processOracleError(e);

      
    } catch (InvalidProjectIdException e) {
      // An invalid project id surfaces as NoSuchObjectException.
      throw new NoSuchObjectException(e.getMessage(), e);
    } finally {
      // Restores the flags captured at entry, even after an exception or the early return.
      MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
      AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(autoMonitoringCheckSpecialPropertiesOverride);
      AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(recentAccessEventFilterOverride);
    }
  }

  public void changeRankOnUpdate(Artifact artifact, PlanningFolderKey originalPlanningFolderKey, PlanningFolderKey updatedPlanningFolderKey, String projectId) {
    // Entering a planning folder gives a fresh rank at the top; for example null to PF1 calls
    // setRankOnCreate.
    if (originalPlanningFolderKey == null) {
      if (updatedPlanningFolderKey == null) {
        return;
      } else {
        setRankOnCreate(artifact, projectId);
      }
    } 
    else if (updatedPlanningFolderKey == null){
        // Leaving a planning folder resets the rank to 0; moving between two folders keeps the
        // rank.
        artifact.setRank((long)0);    
    }
    else {
      return;
    }
  }
    
  public void setCloseDateToArtifactsByStatus(FieldValueKey fieldValueKey, Date closeDate) throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException {

    boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
    try {

      // All events in this batch are raised with monitoring bypassed.
      MonitoringEventFilter.setBypassingMonitoring(true);


      // Every artifact currently in the given status.
      Collection<Artifact> artifacts = artifactRepository.findArtifactForStatus(fieldValueKey.getGuid());
      for(Iterator<Artifact> it= artifacts.iterator(); it.hasNext();) {
        Artifact artifact = it.next();
        // Snapshot taken before the close date changes, for the event.
        ArtifactDO originalDO = getArtifactData(artifact);
        // The close date is written onto the managed entity.
        artifact.setCloseDate(closeDate);
        ArtifactDO updatedDO = (ArtifactDO) originalDO.clone();
        // The clone carries unchanged item data; persisting it records an item-level update for
        // the artifact.
        coreService.setItemData(updatedDO);
        // Reloaded so that the "after" object shows the new close date.
        updatedDO = getArtifactData(artifact);
        ItemEvent.notifyUpdate(originalDO, updatedDO);

      }

    }      catch (CloneNotSupportedException e) {
      // should never occur
      throw new SfSystemException(e);
    }
    finally {
      MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
    }


  }

  public List<ArtifactDO> getArtifactStatsForStatus(ProjectKey projectKey, String status, Date startDate, Date endDate) throws RBACPermissionDeniedException, NoSuchObjectException {

    List<ArtifactDO> artifactDOs = new ArrayList<ArtifactDO>();
    try {
      // The repository returns one date per match; each becomes a data object that holds only that
      // date.
      Collection<Date> artifacts = artifactRepository.findArtifactStatsForStatus(projectKey.getGuid(),status, startDate, endDate);
      for(Iterator<Date> it= artifacts.iterator(); it.hasNext();) {
        Date statDate = it.next();
        ArtifactDO artifactDO = new ArtifactDO();
        artifactDO.setLastModifiedDate(statDate);
        artifactDOs.add(artifactDO);
      }

      return artifactDOs;
    } catch(Exception e) {
      // Any failure, including an invalid project key, is reported as NoSuchObjectException.
      throw new NoSuchObjectException("Invalid Object Id");
    }

  }

  public void setArtifactCommentAndAttachments(ArtifactKey artifactKey, String comment,
      StoredFileDO[] attachmentFiles)
      throws NoSuchObjectException {

    // Nothing to record: returns without touching the artifact.
    if (StringUtil.isEmpty(comment)
        && (attachmentFiles == null || attachmentFiles.length == 0)) {
      return;
    }

    // Attachments are created before the "before" snapshot is read.
    AttachmentDO[] attachments = attachmentService.createAttachments(artifactKey,
        attachmentFiles, new UserSessionKey[0]);

    Artifact artifact = artifactRepository.findById(artifactKey.getGuid());
    ArtifactDO origData = getArtifactData(artifact);

    // Touching the item updates its modification data, so the "after" snapshot differs from the
    // "before" one.
    coreService.touchItem(artifactKey);

    ArtifactDO updatedData = getArtifactData(artifact);
    // The event carries the comment and attachments; the comment is not stored here.
    ItemEvent.notifyUpdate(origData, updatedData, comment, attachments);
  }

    private void updateArtifactFields(FieldService fieldService,
                                      FieldDO[] fields, ArtifactDO originalDO, ArtifactDO artifactDO,
                                      TrackerKey trackerKey, ArtifactKey artifactKey, Artifact artifact, String comment,
                                      StoredFileDO[] attachmentFiles, Date closeDate, boolean updateCloseDate,
                                      ArrayList requiredFlexFields) throws NoSuchObjectException,
            DependencyViolationException, InvalidFieldValueException,
            TransitionViolationException, ArtifactFieldRequiredException,
            FieldValueLengthException, InvalidProjectIdException, InvalidUsernameException {
        // If the status is changing, lock the artifact.
        if (!DOUtil.compare(originalDO.getStatus(), artifactDO.getStatus())) {
            // Locks the artifact (and whatever else the helper locks for this status class) while
            // its status changes.
            lockArtifactsForStatusChange(artifactKey, artifactDO.getStatusClass());
        }

        FieldValueKey groupValueKey = null;
        FieldValueKey categoryValueKey = null;
        FieldValueKey statusValueKey = null;
        FieldValueKey customerValueKey = null;

        // verify artifact dependencies based on status class
        // before giving it a chance to change the dependencies
        verifyArtifactDependencies(originalDO, artifactDO);

        // Get all the required field keys if this is a transition
        Collection transitionRequiredFieldIds = listRequiredFieldIdsForTransition
                (fields, artifactDO, originalDO, comment, trackerKey,
                        attachmentFiles);

        // Flags for fields the transition requires; verifySpecialFieldTransitions checks them
        // together after the loop.
        boolean isReportedInRequired = false;
        boolean isResolvedInRequired = false;
        boolean isActualEffortRequired = false;
        boolean isEstimatedEffortRequired = false;
        boolean isRemainingEffortRequired = false;
        boolean isPointsFieldRequired = false;
        boolean isAssignedToFieldRequired = false;
        boolean isPlannedForToFieldRequired = false;
        boolean isTeamFieldRequired = false;

        for (FieldDO field : fields) {
            // A field counts as required for the transition when its guid is in the list.
            boolean isRequiredForTransition = transitionRequiredFieldIds
                    .contains(field.getId().getGuid());

            // Transition-required flex fields are collected by name and checked when
            // updateFlexFields runs.
            if (!StringUtil.isEmpty(field.getMemberName()) &&
                    isRequiredForTransition) {
                // Flex fields required by the transition are collected here
                // and checked when the flex fields are updated.
                requiredFlexFields.add(field.getName());
            } else if (field.getName().equals("status")) {
                // Resolves the new status to its value key and checks required and transition
                // rules.
                statusValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getStatus(), field, isRequiredForTransition);
                // Workflow permissions are checked only for an actual status change on a tracker
                // with workflow on.
                if (!originalDO.getStatus().equals(artifactDO.getStatus()) &&
                        fieldService.isWorkflowEnabled(trackerKey)) {
                    verifyStatusTransitionAndFieldConstraints
                            (originalDO.getStatus(), artifactDO.getStatus(), field,
                                    isRequiredForTransition, statusValueKey, false);
                }

                // Set or clear the close date when the status moves
                // into a "Close" or an "Open" value class.
                FieldValueDO statusValueDO = fieldService
                        .getFieldValueData(statusValueKey);
                // Moving into a "Close" status sets the close date to now; moving into an "Open"
                // status clears it; an unchanged status leaves updateCloseDate false, so nothing
                // is written.
                if (statusValueDO.getValueClass().equals
                        ("Close")) {
                    if (!originalDO.getStatus().equals(artifactDO.getStatus())) {
                        updateCloseDate = true;
                        closeDate = new Date();
                    }
                } else if (statusValueDO.getValueClass().equals
                        ("Open")) {
                    if (!originalDO.getStatus().equals(artifactDO.getStatus())) {
                        updateCloseDate = true;
                        closeDate = null;
                    }
                }

                FieldValueDO statusData = fieldService
                        .getFieldValueData(statusValueKey);
                // The value is looked up a second time; closeDate becomes now for any "Close"
                // status, but it is only applied when updateCloseDate was set above, for example
                // for Open to Closed and not for Closed to Closed.
                if (statusData.getValueClass().equals
                        ("Close")) {
                    closeDate = new Date();
                }
            } else if (field.getName().equals("group")) {
                // Group, category and customer resolve to value keys that updateCustomFields
                // writes onto the entity.
                groupValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getGroup(), field, isRequiredForTransition);
            } else if (field.getName().equals("category")) {
                categoryValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getCategory(), field, isRequiredForTransition);
            } else if (field.getName().equals("customer")) {
                customerValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getCustomer(), field, isRequiredForTransition);
            } else if (field.getName().equals("reportedInRelease")) {
                // The remaining standard fields only record whether the transition requires them.
                isReportedInRequired = isRequiredForTransition;
            } else if (field.getName().equals("resolvedInRelease")) {
                isResolvedInRequired = isRequiredForTransition;
            } else if (field.getName().equals("actualEffort")) {
                isActualEffortRequired = isRequiredForTransition;
            } else if (field.getName().equals("estimatedEffort")) {
                isEstimatedEffortRequired = isRequiredForTransition;
            } else if (field.getName().equals("remainingEffort")) {
                isRemainingEffortRequired = isRequiredForTransition;
            } else if (field.getName().equals("points")) {
                isPointsFieldRequired = isRequiredForTransition;
            } else if (field.getName().equals("planningFolder")) {
                isPlannedForToFieldRequired = isRequiredForTransition;
            } else if (field.getName().equals("team")) {
                isTeamFieldRequired = isRequiredForTransition;
            } else if (field.getName().equals("priority")) {
                // verifyRequiredAndGetFieldValueKey doesn't take
                // integers, so an unset priority (0) is checked here
                String priority = Integer.toString(artifactDO
                        .getPriority());
                // Priority 0 means unset; any other number must exist as a priority value.
                if (artifactDO.getPriority() == 0) {
                    if (field.getIsRequired()) {
                        throw new ArtifactFieldRequiredException
                                (field.getFolderPath(), field.getName());
                    } else if (isRequiredForTransition) {
                        throw new TransitionViolationException
                                (field.getFolderPath(), field.getName(),
                                        "");
                    }
                }
                else {
                    verifyRequiredAndGetFieldValueKey(priority, field,
                            isRequiredForTransition);
                }
            } else if ("assignedTo".equals(field.getName())) {
                // Make sure that the user is present if the assignedTo field cannot
                // be blank
                if (field.getIsRequired() &&
                        (StringUtil.isEmpty(artifactDO.getAssignedTo()) || "nobody".equals(artifactDO.getAssignedTo()))) {
                    throw new ArtifactFieldRequiredException
                            (field.getFolderPath(), field.getName());
                }
                isAssignedToFieldRequired = isRequiredForTransition;
            }
        }

        // Checks zero efforts and points, missing releases, planning folder, team and assignee
        // against the transition flags.
        verifySpecialFieldTransitions(artifactDO, isEstimatedEffortRequired,
                isActualEffortRequired, isRemainingEffortRequired,
                isReportedInRequired, isResolvedInRequired,
                isPointsFieldRequired, isPlannedForToFieldRequired,
                isTeamFieldRequired, isAssignedToFieldRequired);

        // Writes the resolved keys plus priority, efforts, autosumming flags and points onto the
        // entity.
        updateCustomFields(artifact, groupValueKey, categoryValueKey,
                customerValueKey, artifactDO, statusValueKey, trackerKey);

        // Only a status change into a "Close" or "Open" class writes the close date.
        if (updateCloseDate) {
            artifact.setCloseDate(closeDate);
        }

        Map originalFlexfields = originalDO.getFlexFields();
        Map updatedFlexfields = artifactDO.getFlexFields();
        // Maps a child dropdown's name to the name and new value of its updated parent.
        Map childOfUpdatedFlexFields = new HashMap();


        // map the child field of each updated dropdown field to the parent's name and value
        if (updatedFlexfields != null) {
            // Walks the flex fields the caller sent.
            for (Object o : updatedFlexfields.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                FieldDO fieldDO = fieldHelperBean.getFieldData(artifactDO
                        .getFolderId(), (String) entry.getKey());
                if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)) {
                    // get value and then get child and put in the map
                    String value = entry.getValue() != null && ((String[]) entry.getValue()).length > 0
                            ? ((String[]) entry.getValue())[0] : "";
                    try {
                        // findChild throws NoResultException when the dropdown has no child; that
                        // case is skipped.
                        Field childField = fieldRepository.findChild(fieldDO.getId().getGuid());
                        AbstractMap.SimpleEntry<String, String> parentNameValueMap = new AbstractMap
                                .SimpleEntry<String, String>((String) entry.getKey(), value);
                        childOfUpdatedFlexFields.put(childField.getName(), parentNameValueMap);
                    } catch (NoResultException e) {
                        // the field has no child field
                    }
                }

            }
        }

        boolean validHierarchy = false;
        // Flex fields the caller left out are filled in from the original values, so a partial
        // update keeps the others.
        for (Object o : originalFlexfields.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Fields the caller did send are left as sent.
            if (!updatedFlexfields.containsKey(entry.getKey())) {
                if (!childOfUpdatedFlexFields.containsKey(entry.getKey())) {
                    // A field whose parent was not updated keeps its original value.
                    updatedFlexfields.put(entry.getKey(), entry.getValue());
                } else {
                    AbstractMap.SimpleEntry<String, String> parentNameValueMap = (AbstractMap
                            .SimpleEntry<String, String>) childOfUpdatedFlexFields.get(entry.getKey());
                    // The parent's new value and the child's original value are both resolved to
                    // value keys.
                    FieldValueKey parentFieldValueKey = fieldValueHelperBean.getFieldValueKey(artifactDO
                            .getFolderId(), parentNameValueMap.getKey(), parentNameValueMap.getValue());
                    FieldValueKey childFieldValueKey = fieldValueHelperBean.getFieldValueKey(artifactDO
                            .getFolderId(), (String) entry.getKey(), ((String[]) entry.getValue())[0]);

                    // The relationships of the new parent value, or none when the parent value is
                    // blank.
                    Collection<FieldValueRelationshipDO> allRelationships = !StringUtil
                            .isEmpty(parentFieldValueKey.getGuid()) ?
                            fieldValueRelationshipHelperBean.getByParentValue(parentFieldValueKey) :
                            new HashSet<FieldValueRelationshipDO>();

                    // check it is in valid hierarchy
                    validHierarchy = false;
                    String firstMatchingChildValue = null;
                    for (FieldValueRelationshipDO fvrd : allRelationships) {
                        String childGuid = fvrd.getChild().getId().getGuid();
                        firstMatchingChildValue = firstMatchingChildValue == null ? childGuid : firstMatchingChildValue;
                        // The original child value survives only if the new parent allows it.
                        validHierarchy |= childFieldValueKey.getGuid().equals(childGuid);
                    }
                    if (validHierarchy) {
                        updatedFlexfields.put(entry.getKey(), entry.getValue());
                    } else {
                        // Otherwise the first child value the new parent allows is used, or ""
                        // when it allows none; for example parent "Server" to "Desktop" replaces
                        // child "Linux" with the first value linked to "Desktop".
                        String valueToUpdate = "";
                        if (firstMatchingChildValue != null) {
                            FieldValue firstMatchingFieldValue = fieldValueHelperBean
                                    .getFieldValue(new FieldValueKey(firstMatchingChildValue));
                            valueToUpdate = firstMatchingFieldValue.getValue();
                        }
                        updatedFlexfields.put(entry.getKey(), valueToUpdate);
                    }

                }
            }
        }

        // set the updated value to the updatedDO
        artifactDO.setFlexFields((ValueMap) updatedFlexfields);
        // update flex fields
        updateFlexFields(artifact, trackerKey, originalDO.getFlexFields(),
                artifactDO.getFlexFields(), fields, requiredFlexFields,
                false, false, false);
        // The assignee is rewritten only when it changed, with permission and role checks.
        if (!DOUtil.compare(originalDO.getAssignedTo(), artifactDO.getAssignedTo())) {
            setAssignedUser(artifactDO.key(), trackerKey, artifactDO.getAssignedTo(), ArtifactType.CATEGORY_EDIT.EDIT, true);
        }
    }

    private void updateReleaseFields(Object[] releaseValues,
                                     Object[] resolvedInReleaseValues,
                                     ArtifactDO updatedDO) {
        // Each array holds the release key at index 0 and the path at index 1.
        if (releaseValues != null) {
            updatedDO.setReleaseId(((ReleaseKey) releaseValues[0]));
            updatedDO.setReleasePath(((FolderPath) releaseValues[1]));
        }
        if (resolvedInReleaseValues != null) {
            updatedDO.setResolvedReleaseId(((ReleaseKey)
                    resolvedInReleaseValues[0]));
            updatedDO.setResolvedReleasePath(((FolderPath)
                    resolvedInReleaseValues[1]));
        }

    }

    /**
     * Rejects changes to the effort fields while autosumming is enabled, and
     * recalculates the efforts from the children when autosumming has just
     * been turned on.
     */

    private void validateAndSetEffortFieldsWhenAutosumming(ArtifactDO artifactDO,
                                                           ArtifactDO originalDO) throws InvalidFieldValueException {


        // With autosumming on, the three effort fields are derived and cannot be edited.
        if (artifactDO.getAutosumming()) {
            //we throw exception when user is trying to set estimatedEffort, actualEffort, RemainingEffort
            //when autosumming is set for the artifact
            //actual effort check
            boolean actualEffortChanged = artifactDO.getActualEffort() != originalDO.getActualEffort();
            if (actualEffortChanged) {
                throw new InvalidFieldValueException("actualEffort", artifactDO.getActualEffort() + "",
                        "You can not set effort fields for an artifact with autosumming enabled");
            }

            //we throw InvalidFieldValueException when user is trying to set remainingEffort field while artifact has autosumming enabled
            boolean remainingEffortChanged = artifactDO.getRemainingEffort() != originalDO.getRemainingEffort();
            if (remainingEffortChanged) {
                throw new InvalidFieldValueException("remainingEffort", artifactDO.getRemainingEffort() + "",
                        "You can not set effort fields for an artifact with autosumming enabled");
            }

            //we throw InvalidFieldValueException when user is trying to set estimatedEffort field while artifact has autosumming enabled
            boolean estimatedEffortChanged = artifactDO.getEstimatedEffort() != originalDO.getEstimatedEffort();
            if (estimatedEffortChanged) {
                throw new InvalidFieldValueException("estimatedEffort", artifactDO.getEstimatedEffort() + "",
                        "You can not set effort fields for an artifact with autosumming enabled");
            }

            // if autosumming was already on then no need to recalculate efforts
            if (!originalDO.getAutosumming()) {
                try {

                    // Without child keys, the efforts stay as they are.
                    ItemKey[] childArtifactKeys = getArtifactChildKeys(artifactDO.key());
                    if (childArtifactKeys != null) {
                        // Child artifacts are locked for editing before their efforts are summed.
                        ItemLockManager itemLockManager = ItemLockManager.getInstance();
                        itemLockManager.createLocks(Arrays.asList(childArtifactKeys), "edit_item");
                        // The array is ordered estimated, actual, remaining.
                        int[] efforts = calculateAllEffortFields(artifactDO.getProjectId(),
                                                                 artifactDO.key());

						artifactDO.setEstimatedEffort(efforts[0]);
						artifactDO.setActualEffort(efforts[1]);
						artifactDO.setRemainingEffort(efforts[2]);
                    }

                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }

        }


    }
    
    private void validateAndSetPointsFieldsWhenAutoSumming(ArtifactDO artifactDO,
            ArtifactDO originalDO) throws InvalidFieldValueException {
    	// Points follow the same rule as efforts when point autosumming is on.
    	if(artifactDO.getAutoSummingPoints()){
    		//we throw exception when user is trying to set points if autosumming points is enabled for the artifact
            //points check
             
            boolean pointsChanged = artifactDO.getPoints() != originalDO.getPoints();
            // Any change to points while point autosumming is on is rejected.
            if (pointsChanged) {
                throw new InvalidFieldValueException("story points", artifactDO.getPoints() + "",
                        "You can not set points fields for an artifact with autoSummingPoints enabled");
            }
            
            // if autosumming points was already on then no need to recalculate points
            if (!originalDO.getAutoSummingPoints()) {
                try {

                    // Recalculated from the children only when point autosumming has just been
                    // turned on and children exist.
                    ItemKey[] childArtifactKeys = getArtifactChildKeys(artifactDO.key());
                    if (childArtifactKeys != null) {
                        ItemLockManager itemLockManager = ItemLockManager.getInstance();
                        itemLockManager.createLocks(Arrays.asList(childArtifactKeys), "edit_item");

                        int points = calculatePoints(artifactDO.getProjectId(),
                                                                 artifactDO.key());
						artifactDO.setPoints(points);
                    }

                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
    			
    	}
    }

    /**
     * Always throws; the caller relies on this to leave its catch block.
     */
    private void processOracleError(EJBException e) {
        // this is oracle error and its technology related
        if (e.getMessage() != null && e.getMessage().indexOf("ORA-01461") >= 0) {
            throw new SfSystemException("This is a known bug caused due to your oracle server encoding. " +
                    "Please contact Example Vendor Support with the following id: artf21012", e);
        } else {
            throw new SfSystemException(e);
        }
    }

    private void updateCustomFields(Artifact artifact,
                                    FieldValueKey groupValueKey,
                                    FieldValueKey categoryValueKey,
                                    FieldValueKey customerValueKey,
                                    ArtifactDO artifactDO,
                                    FieldValueKey statusValueKey,
                                    TrackerKey trackerKey) {
        // All four keys must be present; otherwise the tracker lacks a required standard field.
        if (groupValueKey != null && statusValueKey != null && categoryValueKey != null && customerValueKey != null) {
            artifact.setGroup(groupValueKey.getGuid());
            artifact.setCategory(categoryValueKey.getGuid());
            artifact.setCustomer(customerValueKey.getGuid());
            artifact.setPriority(artifactDO.getPriority());
            artifact.setStatus(statusValueKey.getGuid());
            artifact.setEstimatedEffort(artifactDO.getEstimatedEffort());
            artifact.setActualEffort(artifactDO.getActualEffort());
            artifact.setRemainingEffort(artifactDO.getRemainingEffort());
            artifact.setAutosumming(artifactDO.getAutosumming());
            artifact.setAutoSummingPoints(artifactDO.getAutoSummingPoints());
            artifact.setPoints(artifactDO.getPoints());
        } else {
            throw new SfSystemException("Missing custom field definition(s) in " +
                    "tracker " + trackerKey.getGuid() + ".");
        }
    }

    private Map getStatusValueToValueClassMap(FieldDO statusField) {
        // Display string to value class; if two values shared a string, the last would win.
        Map statusValueToValueClassMap = new HashMap();
        FieldValueDO[] statusFieldValues = statusField.getFieldValues();
        for (int i = 0; i < statusFieldValues.length; i++) {
            FieldValueDO statusFieldValue = statusFieldValues[i];
            statusValueToValueClassMap.put(
                    statusFieldValue.getValue(), statusFieldValue.getValueClass());
        }
        return statusValueToValueClassMap;
    }

    private FieldDO getStatusField(FieldDO[] fields) {
        // Returns the first field named "status", or null.
        for (int i = 0; i < fields.length; i++) {
            if ("status".equals(fields[i].getName()))
                return fields[i];
        }
        return null;
    }

    private void verifyArtifactDependencies(ArtifactDO originalDO,
                                            ArtifactDO newDO) throws DependencyViolationException {
        try {
            // verify dependencies against original DO
            String originalStatusClass = originalDO.getStatusClass();
            String newStatusClass = newDO.getStatusClass();
            // If you're changing the status class, you have to check for dependencies
            if (!DOUtil.compare(originalStatusClass, newStatusClass)) {
                ArtifactKey artifactId = newDO.key();
                // Closing is blocked while any child is open; reopening is blocked while any
                // parent is closed.
                if ("Close".equals(newStatusClass)) {
                    // Check for open child artifacts
                    if (openChildArtifactExists(artifactId)) {
                        throw new DependencyViolationException(artifactId,
                                "Open child artifact found",
                                "type_open_child");
                    }
                } else if ("Open".equals(newStatusClass)) {
                    // Check for closed parent artifacts
                    if (closedParentArtifactExists(artifactId)) {
                        throw new DependencyViolationException(artifactId,
                                "Closed parent artifact found",
                                "type_closed_parent");
                    }
                }
            }
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    private Object[] setReleaseField(ArtifactKey artifactKey, String fieldName,
                                     ReleaseKey oldReleaseKey, FolderPath oldReleasePath, ReleaseKey newReleaseKey,
                                     FolderPath newReleasePath) throws NoSuchObjectException,
            InvalidFieldValueException {
        // Validate key/path if both specified
        FolderPath releaseKeyPath = null;
        // The key's real path is looked up so that it can be compared with a path sent alongside
        // it.
        if (newReleaseKey != null) {
            releaseKeyPath = coreService.getFolderPath(newReleaseKey);
        }
        // A key and a path that disagree are rejected as "key vs path mismatch".
        if ((newReleaseKey != null) &&
                (newReleasePath != null) && !newReleasePath.equals(releaseKeyPath)) {
            throw new InvalidFieldValueException(fieldName, "(" + newReleaseKey + ", " +
                    newReleasePath + ")", "key vs path mismatch");
        }
        // Resolve to user-friendly path
        if ((newReleaseKey == null) &&
                (newReleasePath != null)) {
            newReleaseKey = (ReleaseKey) coreService.
                    getFolderKey(newReleasePath);
        } else if (newReleaseKey != null) {
            newReleasePath = releaseKeyPath;
        }

        // The relationship is rewritten only when the key changed, and the new key and path are
        // returned for the event.
        if (!DOUtil.compare(oldReleaseKey, newReleaseKey)) {
            if ("reportedInRelease".equals(fieldName)) {
                updateFoundInRelease(artifactKey, newReleaseKey);
            } else {
                updateResolvedInRelease(artifactKey, newReleaseKey);
            }
            return new Object[]{newReleaseKey, newReleasePath};
        } else {
            return null;
        }
    }

    private void verifyStatusTransitionAndFieldConstraints(String originalStatus, String status, FieldDO
            field, boolean requiredForTransition, FieldValueKey statusValueKey, boolean isNewArtifact)
            throws InvalidFieldValueException,
            ArtifactFieldRequiredException, TransitionViolationException, NoSuchObjectException {
        FolderPath folderPath = field.getFolderPath();
        // Transition rights depend on the current user's roles in the tracker's project.
        String userName = authenticationService.getCurrentUserData(false).getUsername();
        ProjectPath projectPath = folderPath.getProjectPath();
        // The user's own roles; group roles are added below.
        RoleList userRoleList = rbacService.listRolesByUser(userName, projectPath, false, false);
        GroupList userGroupResult = null;
        try {
            userGroupResult = groupService.getUserGroups(userName);
            Iterator iter = userGroupResult.iterator();
            while (iter.hasNext()) {
                GroupRow userGroupRow = (GroupRow) iter.next();
                // Roles granted through each of the user's groups in the same project.
                RoleList groupRoleList = rbacService.listRolesByGroup(userGroupRow.getId(), projectPath);
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int j = 0; j < userRoleList.size(); j++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(j);
            userRoles[j] = roleRow.getId();
        }
        // New artifacts start from the "new" wildcard; otherwise the original status resolves to
        // its key.
        FieldValueKey oldStatus = isNewArtifact ? TransitionConstants.WILDCARD_VALUE_NEW :
                verifyRequiredAndGetFieldValueKey(originalStatus, field, requiredForTransition);
        // Creation needs the create-artifact permission, an edit needs edit permission.
        boolean hasEditPermisison = accessControlService
                .hasPermission(projectPath, isNewArtifact ? TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT :
                        ArtifactType.CATEGORY_EDIT.EDIT, folderPath);
        // The field service decides from the roles and the permission whether source to target is
        // an allowed transition.
        boolean allowed = fieldService.isAllowedTransition(field.getId(), oldStatus, statusValueKey.getGuid(),
                userRoles, hasEditPermisison);
        if (!allowed) {
            throw new TransitionViolationException(folderPath, "status", status);
        }
    }

    private void verifySpecialFieldTransitions(ArtifactDO artifactDO, boolean estimatedEffortRequired,
                                               boolean actualEffortRequired, boolean remainingEffortRequired,
                                               boolean reportedInRequired,
                                               boolean resolvedInRequired, boolean pointsFieldRequired,
                                               boolean plannedForFieldRequired,
                                               boolean teamFieldRequired, boolean assignedToFieldRequired)
            throws TransitionViolationException {
        FolderPath folderPath = artifactDO.getPath().getFolderPath();
        // Zero efforts fail a transition that requires them, except while autosumming is on.
        if (artifactDO.getEstimatedEffort() == 0 && estimatedEffortRequired && !artifactDO.getAutosumming()) {
            throw new TransitionViolationException(folderPath, "estimatedEffort", "0");
        }
        if (artifactDO.getActualEffort() == 0 && actualEffortRequired && !artifactDO.getAutosumming()) {
            throw new TransitionViolationException(folderPath, "actualEffort", "0");
        }
        if (artifactDO.getRemainingEffort() == 0 && remainingEffortRequired && !artifactDO.getAutosumming()) {
            throw new TransitionViolationException(folderPath, "remainingEffort", "0");
        }
        if (artifactDO.getPoints() == 0 && pointsFieldRequired) {
            throw new TransitionViolationException(folderPath, "points", "0");
        }
        // A release counts as set when either its path or its key is set.
        if (reportedInRequired && artifactDO.getReleasePath() == null && artifactDO.getReleaseId() == null) {
            throw new TransitionViolationException(folderPath, "reportedInRelease", "");
        }
        if (resolvedInRequired && artifactDO.getResolvedReleasePath() == null && artifactDO.getResolvedReleaseId() ==
                null) {
            throw new TransitionViolationException(folderPath, "resolvedInRelease", "");
        }
        if (plannedForFieldRequired && artifactDO.getPlanningFolderId() == null) {
            throw new TransitionViolationException(folderPath, "planningFolder", "");
        }
        if (teamFieldRequired && artifactDO.getTeamId() == null) {
            throw new TransitionViolationException(folderPath, "team", "");
        }
        // An empty assignee or "nobody" fails a transition that requires an assignee.
        if (assignedToFieldRequired && (StringUtil.isEmpty(artifactDO.getAssignedTo()) || "nobody".equals(artifactDO.getAssignedTo()))) {
            throw new TransitionViolationException(folderPath, "assignedTo", "");
        }
    }

    /**
    * returns list of required field ids
    */
    private Collection listRequiredFieldIdsForTransition(FieldDO[] fields, ArtifactDO artifactDO,
                                                         ArtifactDO originalDO, String comment,
                                                         TrackerKey trackerKey,
                                                         StoredFileDO[] attachmentFiles) throws InvalidFieldValueException,
            NoSuchObjectException, TransitionViolationException {
        FieldDO statusField = null;
        for (int i = 0; i < fields.length; i++) {
            // Takes the last field named "status".
            if ("status".equals(fields[i].getName())) {
                statusField = fields[i];
            }
        }
        if (statusField == null) {
            throw new SfSystemException("Could not locate status field");
        }
        // Both statuses must exist as values; an unknown one throws InvalidFieldValueException.
        FieldValueKey targetStatusKey = getFieldValueKey(artifactDO.getStatus(), statusField);
        Collection transitionRequiredFieldIds = Arrays.asList(fieldService.listRequiredFieldIdsForTransition(
                statusField.key(), getFieldValueKey(originalDO.getStatus(), statusField),
                targetStatusKey.getGuid()));

        // A transition requiring a comment rejects null or "".
        if ((comment == null || "".equals(comment)) && transitionRequiredFieldIds != null &&
                transitionRequiredFieldIds.contains("comment")) {
            throw new TransitionViolationException(trackerKey, "comment", "");
        }

        // A transition requiring an attachment rejects null or zero files.
        if ((attachmentFiles == null || attachmentFiles.length == 0) &&
                transitionRequiredFieldIds != null &&
                transitionRequiredFieldIds.contains("attachment")) {
            throw new TransitionViolationException(trackerKey, "attachment", "");
        }
        // An empty assignee fails here; "nobody" is caught later by verifySpecialFieldTransitions.
        if (StringUtil.isEmpty(artifactDO.getAssignedTo()) &&
                transitionRequiredFieldIds != null &&
                transitionRequiredFieldIds.contains("assignedTo")) {
            throw new TransitionViolationException(trackerKey, "assignedTo", "");
        }

        return transitionRequiredFieldIds;
    }

    public void unassignArtifactsFor(String username) throws InvalidUsernameException,
                                                             NoSuchObjectException {
        com.galroto.ctf.common.services.user.UserService userService =
                NewServiceLookupUtil.getInstance().getNewUserService();
        // Artifacts are reassigned to the "nobody" user.
        User nobodyData = userService.getNobodyUserData();

        // Every artifact the user is assigned to, in all projects.
        ArtifactKey[] assignedArtifacts = getArtifactsFor(username);
        for (int i = 0; i < assignedArtifacts.length; i++) {
            try {
                ArtifactDO originalDO = getArtifactData(assignedArtifacts[i]);
                // Permission checks are skipped, so no operation is needed.
                setAssignedUser(assignedArtifacts[i], nobodyData.getUsername(),
                        null, false);

                // must get the artifact data again for notification service
                // because the above actually updated the item pojo
                ArtifactDO updateDO = getArtifactData(assignedArtifacts[i]);

                // force event notification despite MonitoringEventFilter
                boolean isBypassMonitoring = MonitoringEventFilter.isBypassingMonitoring();
                // The flag is set to true for this one event and then put back.
                MonitoringEventFilter.setBypassingMonitoring(true);
                ItemEvent.notifyUpdate(originalDO, updateDO);
                MonitoringEventFilter.setBypassingMonitoring(isBypassMonitoring);
            } catch (InvalidFieldValueException e) {
                throw new SfSystemException(e);
            }
        }
    }

    public void unassignArtifactsFor(String username, ProjectKey projectKey)
            throws InvalidUsernameException, NoSuchObjectException {
        com.galroto.ctf.common.services.user.UserService userService =
                NewServiceLookupUtil.getInstance().getNewUserService();
        User nobodyData = userService.getNobodyUserData();

        // Limited to the given project's path.
        DataList assignedArtifactsList = getArtifactsFor(
                username, coreService.getProjectPath(projectKey));
        DataListIterator artifactIterator = assignedArtifactsList.getListIterator();
        // The iterator's next returns a boolean and moves to the next row.
        while (artifactIterator.next()) {
            // Each row's target id is an assigned artifact.
            ArtifactKey artifactKey = (ArtifactKey) artifactIterator.getKey("targetId");
            try {
                ArtifactDO originalDO = getArtifactData(artifactKey);
                setAssignedUser(artifactKey, nobodyData.getUsername(), null, false);

                // must get the artifact data again for notification service
                // because the above actually updated the item pojo
                ArtifactDO updateDO = getArtifactData(artifactKey);
                // The update is credited to "system" at the current time, truncated to seconds.
                updateDO.setLastModifiedBy("system");
                updateDO.setLastModifiedDate(getCurrentDate());
                // The event is raised as the system user.
                authenticationService.setCreatedByUserPOJO(userService.getSystemUserData());

                // force event notification despite MonitoringEventFilter
                boolean isBypassMonitoring = MonitoringEventFilter.isBypassingMonitoring();
                MonitoringEventFilter.setBypassingMonitoring(true);
                ItemEvent.notifyUpdate(originalDO, updateDO);
                MonitoringEventFilter.setBypassingMonitoring(isBypassMonitoring);
            } catch (InvalidFieldValueException e) {
                throw new SfSystemException(e);
            } finally {
                // The created-by user is cleared even after an exception.
                authenticationService.clearCreatedByUser();
            }
        }
    }

    public ArtifactKey[] getArtifactsFor(String username) throws InvalidUsernameException {
        try {
            // The user is the origin and the artifacts are the targets.
            return (ArtifactKey[]) relationshipService.getRelatedObjects(
                    new UserName(username),
                    RelationshipRole.ORIGIN,
                    ArtifactAssignmentRelationship.getRelationship(),
                    new ArtifactKey[0]);
        } catch (NoSuchObjectException e) {
            // An unknown user is reported as InvalidUsernameException.
            throw new InvalidUsernameException(username);
        }
    }

    public ArtifactList listMyAssignedArtifacts(ProjectKey projectKey,
                                                Filter filter,
                                                int numRows,
                                                boolean retreiveTrackerSpecificInfo)
            throws SearchQuerySyntaxException, NoSuchObjectException,
                   RBACPermissionDeniedException {
        // With a null project, or the branch that holds all projects, no project condition or
        // permission clause is added.
        ProjectPath projectPath = projectKey == null ? null : coreService.getProjectPath(projectKey);
        UserDO currentUser = authenticationService.getCurrentUserData(false);

        ArtifactFields artifactFields = new ArtifactFields();
        Query query = ArtifactList.getBaseQuery(artifactFields);
        if (projectPath != null && !projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), true, true);
            // Limits results to artifacts the user may view.
            accessControlService.addPermissionCheckToQuery(
                    query, artifactFields, query.getFieldElement("projectPathString"), projectPath, ArtifactType.CATEGORY_VIEW.VIEW);
        }

        query.addWhere(new EqualityClause(
                query.getFieldElement("folderDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(
                query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(
                query.getFieldElement("statusClass"), EqualityClause.EQUALS, "Open"));
        String relationshipName = ArtifactAssignmentRelationship.getRelationship().getName();
        // Matches assignment relationships whose origin is the current user's id.
        query.addWhere(new EqualityClause(
                query.getRelationOrigin(relationshipName), EqualityClause.EQUALS, currentUser.getId().getGuid()));
        // The assignee username must match as well.
        query.addWhere(new EqualityClause(
                query.getFieldElement("assignedToUsername"), EqualityClause.EQUALS, currentUser.getUsername()));
        query.addOrderByColumn(query.getFieldElement("priority"), 0);
        query.addOrderByColumn(query.getFieldElement("lastModifiedDate"), 1);
        if (retreiveTrackerSpecificInfo) {
            addTrackerInfoToQuery(query);
        }

        query.addFilter(filter);
        // Rows 0 to numRows - 1; for example numRows 10 returns at most 10 rows.
        return (ArtifactList) query.execute(new ArtifactDetailList(), 0, numRows - 1);
    }

    private void addTrackerInfoToQuery(Query query) {
        TrackerFields trackerFields = new TrackerFields();
        // Joins each artifact's folder id to its tracker, so tracker icon and effort-disabled
        // flags come along with each row.
        FieldElement folderIdField = query.addMember(trackerFields.id(), "trackerId");
        FieldElement icon = query.addMember(trackerFields.icon(), "trackerIcon");
        FieldElement remainingEffortDisabled = query.addMember(trackerFields.remainingEffortDisabled(), "remainingEffortDisabled");
        FieldElement actualEffortDisabled = query.addMember(trackerFields.actualEffortDisabled(), "actualEffortDisabled");
        FieldElement estimatedEffortDisabled = query.addMember(trackerFields.estimatedEffortDisabled(), "estimatedEffortDisabled");
        query.addSelect(icon);
        query.addSelect(remainingEffortDisabled);
        query.addSelect(actualEffortDisabled);
        query.addSelect(estimatedEffortDisabled);
        query.addWhere(new JoinClause(query.getFieldElement("folderId"), folderIdField));
    }

    public ArtifactList listMyCreatedArtifacts(ProjectKey projectKey, Filter filters, int numRows, boolean retreiveTrackerSpecificInfo)
            throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
        // The project key must resolve, and the PROJECTS_BRANCH case gets no special handling
        // here.
        ProjectPath projectPath = coreService.getProjectPath(projectKey);
        UserDO currentUser = authenticationService.getCurrentUserData(false);

        ArtifactFields artifactFields = new ArtifactFields();
        Query query = ArtifactList.getBaseQuery(artifactFields);
        if (projectPath != null) {
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), true, true);
            accessControlService.addPermissionCheckToQuery(
                    query, artifactFields, query.getFieldElement("projectPathString"), projectPath, ArtifactType.CATEGORY_VIEW.VIEW);
        }

        query.addWhere(new EqualityClause(query.getFieldElement("folderDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("statusClass"), EqualityClause.EQUALS, "Open"));
        // Matches artifacts the current user submitted.
        query.addWhere(new EqualityClause(query.getFieldElement("submittedByUsername"), EqualityClause.EQUALS, currentUser.getUsername()));
        query.addOrderByColumn(query.getFieldElement("priority"), 0);
        query.addOrderByColumn(query.getFieldElement("lastModifiedDate"), 1);
        if (retreiveTrackerSpecificInfo) {
            addTrackerInfoToQuery(query);
        }

        query.addFilter(filters);
        return (ArtifactList) query.execute(new ArtifactDetailList(), 0, numRows - 1);
    }

    public DataList getArtifactsFor(String username, Path context)
            throws InvalidUsernameException {
        RelationshipRole role = RelationshipRole.ORIGIN;
        Relationship type = ArtifactAssignmentRelationship.getRelationship();

        try {
            // Relationship rows, limited to the given context path.
            return relationshipService.listRelationships(
                    new UserName(username), role, type, context);
        } catch (NoSuchObjectException e) {
            throw new InvalidUsernameException(username);
        }
    }

    public ProjectMemberList getProjectMembersAndArtifactAssignees(
            FolderKey trackerKey, Filter filter) throws NoSuchObjectException {
        FolderPath parentPath = coreService.getFolderPath(trackerKey);

        // Active members of the project.
        Query queryProjectMembers = ProjectQuery.generateActiveProjectMembersQuery();
        Query queryArtifactAssignees = generateArtifactAssigneesQuery(parentPath, false);

        Map projectMembersParamMap = new HashMap();
        // Binds the project path into the members query.
        projectMembersParamMap.put("projectPath", parentPath.getProjectPathString());
        queryProjectMembers.setBindVariableValues(projectMembersParamMap);

        QueryCombiner queryCombiner = new QueryCombiner();

        if (filter != null) {
            try {
                // The same filter goes to both queries.
                queryProjectMembers.addFilter(filter);
                queryArtifactAssignees.addFilter(filter);
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }
        }

        queryCombiner.addQuery(queryProjectMembers);
        queryCombiner.addQuery(queryArtifactAssignees);
        // The union is made distinct, so a member who is also an assignee appears once.
        queryCombiner.setDistinct(true);

        return (ProjectMemberList) queryCombiner.execute(new ProjectMemberList());
    }

    private Query generateArtifactAssigneesQuery(FolderPath folderPath, boolean recursive) {
        ArtifactFields artifactFields = new ArtifactFields();
        ItemFields itemFields = artifactFields.extensionItem();
        Relationship type = ArtifactAssignmentRelationship.getRelationship();
        UserFields userFields = artifactFields.relationshipUser(type.getName());
        Query query = ProjectMemberList.getBaseQuery(userFields);

        // The projectPath member holds each artifact's project path, used to match the tracker's
        // project.
        FieldElement projectPathField = query.addMember(itemFields.folder().project().path(), "projectPath");
        FieldElement folderPathField = query.addMember(itemFields.folder().path(), "folderPath");
        FieldElement itemDeletedField = query.addMember(itemFields.deleted(), "itemDeleted");

        query.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, folderPath.getProjectPathString()));
        if (recursive) {
            OrCombiner orCombiner = new OrCombiner();
            // Recursive means the folder itself plus its subfolders: for path "a.b", both "a.b"
            // and anything like "a.b.%".
            orCombiner.add(new EqualityClause(folderPathField, EqualityClause.LIKE, folderPath.getFolderPathString() + "." + "%"));
            orCombiner.add(new EqualityClause(folderPathField, EqualityClause.EQUALS, folderPath.getFolderPathString()));
            query.addWhere(orCombiner);
        } else {
            query.addWhere(new EqualityClause(folderPathField, EqualityClause.EQUALS, folderPath.getFolderPathString()));
        }

        query.addWhere(new EqualityClause(itemDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Excludes the "nobody" placeholder.
        query.addWhere(new EqualityClause(query.getFieldElement("username"), EqualityClause.NOT_EQUALS, "nobody"));

        return query;
    }

	public Map getUserIdToFullnameMap(ArtifactKey artifactKey) {
		Query query = new Query();
		ArtifactMultiselectFields amFields = new ArtifactMultiselectFields();
		UserFields userFields = new UserFields();

		/*
		 * Here we write the query
		 *
		 * SELECT DISTINCT UserFields.id, UserFields.fullname FROM
		 * ArtifactMultiselectFields, UserFields WHERE
		 * ArtifactMultiselectFields.artifactId = <artifactKey.getGuid()>
		 * AND ArtifactMultiselectFields.valueType = 'sfuser'
		 * AND UserFields.id = ArtifactMultiselectFields.valueId
		 */

		FieldElement amArtifactId = query.addMember(amFields.artifactId(), "artfactId");
		// Artifact multiselect rows joined to users on value id.
		FieldElement amValueType = query.addMember(amFields.valueType(), "valueType");
		FieldElement amValueId = query.addMember(amFields.valueId(), "valueId");
		FieldElement userFullName = query.addMember(userFields.fullName(), "fullName");
		FieldElement userId = query.addMember(userFields.id(), "userId");

		query.addWhere(new EqualityClause(amArtifactId, EqualityClause.EQUALS, artifactKey.getGuid()));
		// Only rows of user type "sfuser".
		query.addWhere(new EqualityClause(amValueType, EqualityClause.EQUALS, "sfuser"));
		query.addWhere(new EqualityClause(amValueId, EqualityClause.EQUALS, userId));
		// The select order decides the result row layout: index 0 is the user key, index 1 the
		// full name.
		query.addSelect(userId); // Returned values: UserKey
		query.addSelect(userFullName); // Returned values: String
		query.setDistinct(true); // only 1 copy of UserKey/String pair returned

		List results = query.selectMultiple(null);

		Map userIdToFullNameMap = new HashMap();

		// Get the results of the query and save them in the userIdToFullNameHashMap
		for (Iterator iterator = results.iterator(); iterator.hasNext();) {
			Object[] resultRow = (Object[]) iterator.next();

			UserKey userKey = (UserKey) resultRow[0];
			String userFullname = (String) resultRow[1];

			userIdToFullNameMap.put(userKey.getGuid(), userFullname);
		}

		return userIdToFullNameMap;
	}

	public Map getUserIdToFullnameMap(ValueMap flexFields) {
		Map userIdToFullnameMap = new HashMap();
		
		// first pull out all of the unique user keys
		
		Set userKeysSet = new LinkedHashSet();
		
		// Only UserKey arrays are taken; string arrays fail the instanceof test.
		for (Iterator entryIterator = flexFields.entrySet().iterator(); entryIterator.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			
			Object[] values = (Object[]) entry.getValue();
			
			if (values instanceof UserKey[]) {
				
				for (int i = 0; i < values.length; i++) {
					UserKey userKey = (UserKey) values[i];

					// A LinkedHashSet keeps the first occurrence order and drops duplicates.
					userKeysSet.add(userKey.getGuid());
				}
			}
		}
		
		com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
		
		// now we can pull out the users in one shot
		
		List<String> userKeyList = new ArrayList<String>(userKeysSet);
		
		// One call fetches every user.
		List<User> userList = userService.listUsersByIds(userKeyList, new String[0]);
		
		// finally load the hash map
		
		for (int i = 0; i < userList.size(); i++) {
			User user = userList.get(i);
			
			userIdToFullnameMap.put(user.getId(), user.getFullName());
		}

		return userIdToFullnameMap;
	}

	public void prepareForDeleteArtifact(IItem artifact, boolean projectDeleteContext) {
		try {
			// The cast through Object allows a runtime test for the Item entity.
			if ((Object) artifact instanceof Item) {
				// Clear the rank of the artifact before it is deleted
				Artifact artifactToDelete = artifactRepository.findById(((Item) (Object) artifact).getId());
				// The rank is cleared before deletion.
				artifactToDelete.setRank((long) 0);
			}
			ArtifactDO artifactDO = getArtifactData((ArtifactKey) coreService.getItemKey(artifact));
			// The delete event carries whether this happens while a whole project is being
			// deleted.
			ItemEvent.notifyDelete(artifactDO, projectDeleteContext);
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	public void prepareForDeleteArtifactAttachment(AttachmentDO attachmentDO) {
		try {
			// The artifact that owns the attachment.
			ArtifactDO originalArtifactDO = getArtifactData((ArtifactKey) attachmentDO.getObjectId());
			// Touching changes its modification data, so the event shows an update.
			coreService.touchItem((ItemKey) originalArtifactDO.getId());
			ArtifactDO updatedArtifactDO = getArtifactData(originalArtifactDO.key());
			// The event lists the deleted attachment.
			ItemEvent.notifyUpdate(originalArtifactDO, updatedArtifactDO, null, new AttachmentDO[] { attachmentDO });
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	public ArtifactDO createArtifact(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, String title,
		String description, String group, String category, String status, String customer, int priority,
		int estimatedEffort, int actualEffort, int remainingEffort, boolean autosumming, int points,
		String assignedUsername, ReleaseKey reportedInKey, ReleaseKey resolvedInKey, ValueMap flexFields,
		StoredFileDO[] attachmentFiles, Set<String> tagIds) throws FieldException, InvalidUsernameException,
		ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
		TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException,
		InvalidTagException, PermissionDeniedException {

		// Keeps transition checks on.
		return createArtifact(trackerKey, planningFolderKey, title, description, group, category, status, customer,
			priority, estimatedEffort, actualEffort, remainingEffort, autosumming, points, assignedUsername,
			reportedInKey, resolvedInKey, flexFields, attachmentFiles, false, tagIds);
	}

	public Filter getArtifactSearchFilters(SearchOrFilterDO searchDO) throws NoSuchObjectException {
		// Every criterion is ANDed; criteria with several values OR their values.
		FilterCombiner filters = new FilterAndCombiner();
		FolderKey folderId = searchDO.getFolderId();
		SearchOrFilterFieldMap searchFieldMap = searchDO.getSearchOrFilterFields();

		// Adds text search first.
		addFiltersForTextSearch(filters, searchFieldMap);

		// artifact Id
		if (searchFieldMap.containsKey("artifactId")) {
			String artifactId = getFilterMapString(searchFieldMap, "artifactId");

			// Exact artifact id.
			filters.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ID, artifactId));
		}

		// planning folder Id
		if (searchFieldMap.containsKey("planningFolderId")) {
			String planningFolderId = getFilterMapString(searchFieldMap, "planningFolderId");
			// The planning folder's descendants are included.
			FolderList<FolderRow> planningFolderList = listPlanningFolderDescendants(planningFolderId);
			FilterOrCombiner orCombiner = new FilterOrCombiner();

			for (FolderRow pfRow : planningFolderList) {
				orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, pfRow.getId()
					.getGuid()));
			}

			// Add the current planning folder
			orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, planningFolderId));

			filters.add(orCombiner);
		}

		// Determine the submitted & last modified date boundaries, if applicable

		String submittedDateOption = getFilterMapString(searchFieldMap, "submittedDateOption");
		String lastModifiedDateOption = getFilterMapString(searchFieldMap, "lastModifiedDateOption");

		if (submittedDateOption != null) {
			if (submittedDateOption.equals("relativeDates")) {
				Calendar from = Calendar.getInstance();
				String submittedPeriodOption = getFilterMapString(searchFieldMap, "submittedPeriodOption");
				String submittedPeriods = getFilterMapString(searchFieldMap, "submittedPeriods");
				// Parsed as an integer; a missing value throws NumberFormatException.
				int numberOfPeriods = getFilterMapInteger(searchFieldMap, "submittedNumberOfPeriods");

				// Moves "from" back by the given count of periods; for example 2 weeks back from
				// now.
				from.add(SearchTrackerUtil.convertPeriodToCalendarField(submittedPeriods), -numberOfPeriods);

				// "beforeTheLast" matches everything before that point.
				if (submittedPeriodOption.equals("beforeTheLast")) {
					// we want everything BEFORE this specified amount of time
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from
						.getTime()));
				}
				else if (submittedPeriodOption.equals("withinTheLast")) {
					// everything AFTER the specified amount of time UP UNTIL today, so describe a date range
					Calendar to = Calendar.getInstance();
					// "withinTheLast" matches from that point to now.
					filters.add(DateFilter.newBetweenFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from
						.getTime(), to.getTime()));
				}

			}
			else if (submittedDateOption.equals("dateRange")) {
				// A date range adds a lower bound, an upper bound, or both.
				Date from = (Date) searchFieldMap.get("submittedAfter");
				Date to = (Date) searchFieldMap.get("submittedBefore");

				if (from != null) {
					// from becomes the lower bound
					filters.add(DateFilter.newAfterFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from));
				}
				if (to != null) {
					// to becomes the upper bound
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.SUBMITTED_DATE, to));
				}
			}
		}

		// Last modified date
		if (lastModifiedDateOption != null) {
			if (lastModifiedDateOption.equals("relativeDates")) {
				Calendar from = Calendar.getInstance();
				String lastModifiedPeriodOption = getFilterMapString(searchFieldMap,
					"lastModifiedPeriodOption");
				String lastModifiedPeriods = getFilterMapString(searchFieldMap,
					"lastModifiedPeriods");
				int numberOfPeriods = getFilterMapInteger(searchFieldMap,
					"lastModifiedNumberOfPeriods");

				// Same relative-date handling for the last-modified date.
				from.add(SearchTrackerUtil.convertPeriodToCalendarField(lastModifiedPeriods), -numberOfPeriods);

				if (lastModifiedPeriodOption.equals("beforeTheLast")) {
					// we want everything BEFORE this specified amount of time
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from
						.getTime()));
				}
				else if (lastModifiedPeriodOption.equals("withinTheLast")) {
					// everything AFTER the specified amount of time UP UNTIL today, so describe a date range
					Calendar to = Calendar.getInstance();
					filters.add(DateFilter.newBetweenFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE,
						from.getTime(), to.getTime()));
				}

			}
			else if (lastModifiedDateOption.equals("dateRange")) {
				// Same range handling for the last-modified date.
				Date from = (Date) searchFieldMap.get("lastModifiedAfter");
				Date to = (Date) searchFieldMap.get("lastModifiedBefore");

				if (from != null) {
					// from becomes the lower bound
					filters.add(DateFilter.newAfterFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from));
				}

				if (to != null) {
					// to becomes the upper bound
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, to));
				}
			}
		}

		// Priority, if any

		if (searchFieldMap.containsKey("priorities")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();

			String[] priorities = (String[]) searchFieldMap.get("priorities");
			boolean addPriorityFilter = true;

			for (int i = 0; i < priorities.length; i++) {
				String priority = priorities[i];

				// "any" drops the priority filter entirely.
				if ("any".equals(priority)) {
					// if we match "any" we simply dont AND any priority filter to the
					// list
					addPriorityFilter = false;
					break;
				}

				// Each priority is parsed as an integer; for example {"1","2"} matches priority 1
				// or 2.
				Integer priorityValue = Integer.parseInt(priority);

				orCombiner.add(NumericFilter.newEqualFilter(ArtifactDetailListFilter.PRIORITY, priorityValue));
			}

			if (addPriorityFilter) {
				filters.add(orCombiner);
			}
		}

		// Status Types, if any

		if (searchFieldMap.containsKey("statusTypes")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();

			String[] statusTypes = (String[]) searchFieldMap.get("statusTypes");

			for (String statusType : statusTypes) {
				// Each status class is ORed.
				orCombiner.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS, statusType));
			}

			filters.add(orCombiner);
		}

		// Assigned to, if any

		if (searchFieldMap.containsKey("assignedTo")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();
			String[] assignedToUsernames = (String[]) searchFieldMap.get("assignedTo");
			boolean foundAny = false;

			for (int i = 0; i < assignedToUsernames.length; i++) {
				String assignedToUsername = assignedToUsernames[i];

				// "any" drops the assignee filter.
				if ("any".equals(assignedToUsername)) {
					foundAny = true;
					break;
				}

				// "me" stands for the current user.
				if ("me".equals(assignedToUsername)) {
					assignedToUsername = authenticationService.getCurrentUserData(false).getUsername();
				}
				// else use the specified username as-is

				orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ASSIGNED_TO_USERNAME,
					assignedToUsername));
			}

			if (!foundAny) {
				filters.add(orCombiner);
			}
		}

		// Submitted by, if any

		if (searchFieldMap.containsKey("submittedBy")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();
			String[] submittedByUsernames = (String[]) searchFieldMap.get("submittedBy");
			boolean foundAny = false;

			for (int i = 0; i < submittedByUsernames.length; i++) {
				String submittedByUsername = submittedByUsernames[i];

				// "any" drops the submitter filter.
				if ("any".equals(submittedByUsername)) {
					foundAny = true;
					break;
				}

				// "me" stands for the current user.
				if ("me".equals(submittedByUsername)) {
					submittedByUsername = authenticationService.getCurrentUserData(false).getUsername();
				}
				// else use the specified username as-is

				orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.SUBMITTED_BY_USERNAME,
					submittedByUsername));
			}

			if (!foundAny) {
				filters.add(orCombiner);
			}
		}

		// Deal with the flexfields

		addFiltersForFlexFields(filters, searchFieldMap, folderId);

		return filters;
	}

	/**
	 * Adds the "full text search terms", if any were specified.
	 */
	private void addFiltersForTextSearch(FilterCombiner parentFilter, SearchOrFilterFieldMap searchFieldMap) {
		if (searchFieldMap.containsKey("searchText")) {
			// Only the first search string is used.
			String searchText = ((String[]) searchFieldMap.get("searchText"))[0];
			// Attachments and comments are left out unless asked for.
			boolean includeAttachments = getFilterMapBoolean(searchFieldMap, "inAttachments", false);
			boolean includeComments = getFilterMapBoolean(searchFieldMap, "inComments", false);

			// When searching across all text fields, a single artifact-wide search
			// filter is used; otherwise title and description get their own filters.

			FilterOrCombiner orCombiner = new FilterOrCombiner();

			// Searching all text fields uses one artifact-wide filter.
			if (getFilterMapBoolean(searchFieldMap, "inAllTextFields", false)) {
				orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.ARTIFACT, searchText, true,
					includeComments, includeAttachments));
			}
			else {
				if (getFilterMapBoolean(searchFieldMap, "inTitle", false)) {
					orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.TITLE, searchText, true,
						includeComments, includeAttachments));
					// modify search options
					includeComments = false;
					includeAttachments = false;
				}

				if (getFilterMapBoolean(searchFieldMap, "inDescription", false)) {
					orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.DESCRIPTION, searchText, true,
						includeComments, includeAttachments));
					// modify search options
					includeComments = false;
					includeAttachments = false;
				}
			}

			parentFilter.add(orCombiner);
		}
	}

    /**
     * Adds tracker flex field filters to the given filter
     *
     * @param filter            - FilterCombiner
     * @param searchOrFilterMap - search or filter field map
     * @param folderId          - The current folder id.
     * @throws NoSuchObjectException
     */
    private void addFiltersForFlexFields(FilterCombiner filter,
                                         SearchOrFilterFieldMap searchOrFilterMap,
                                         FolderKey folderId)
        throws NoSuchObjectException {

        // All fields, standard and flex.
        FieldDO[] allFieldsDO = fieldService.getAllFields(folderId, true);
        for (int i = 0; i < allFieldsDO.length; i++) {
            FieldDO curFieldDO = allFieldsDO[i];
            String fieldDisplayType = curFieldDO.getFieldDisplayType().getValue();
            String fieldDisplayName = curFieldDO.getName();

            if (FieldDisplayType.DATE.getValue().equals(fieldDisplayType)) {
                ArtifactDetailListFilter artifactFilterables = new ArtifactDetailListFilter();
                // Date keys are the field name prefixed with "%to%" or "%fr%", for example
                // "%to%dueDate".
                if (searchOrFilterMap.containsKey("%to%" + fieldDisplayName)) {
                    try {
                        Date toDate = (Date) searchOrFilterMap.get("%to%" +
                            fieldDisplayName);
                        // A missing date filterable is skipped silently.
                        filter.add(DateFilter.newBeforeFilter(
                            artifactFilterables.getDateFilterable(curFieldDO.getMemberName()), toDate));
                    } catch (NoSuchFilterException e1) {
                        // no date filter for this field
                    }
                }
                if (searchOrFilterMap.containsKey("%fr%" + fieldDisplayName)) {
                    try {
                        Date fromDate = (Date) searchOrFilterMap.get("%fr%" +
                            fieldDisplayName);
                        filter.add(DateFilter.newAfterFilter(
                            artifactFilterables.getDateFilterable(curFieldDO.getMemberName()),
                            fromDate));
                    } catch (NoSuchFilterException e1) {
                        // no date filter for this field
                    }
                }
            } else if (searchOrFilterMap.containsKey(fieldDisplayName)) {
                try {
                    // System Drop down fields
                    if (FieldDisplayType.DROPDOWN.getValue().equals(fieldDisplayType)) {
                        if ("autosumming".equals(fieldDisplayName)) {
                            String[] autoSummingValues = (String[]) searchOrFilterMap.get(fieldDisplayName);
                            // Several autosumming values add no filter, and processing moves on to
                            // the next field.
                            if (autoSummingValues.length > 1) {
                                // More than one autosumming value adds no filter for this field;
                                // the remaining fields are still processed.
                                continue;
                            }
                            String autoSummingValue = autoSummingValues[0];
                            if (!"any".equals(autoSummingValue)) {
                                // "any" adds no filter; otherwise the string is parsed as a
                                // boolean.
                                filter.add(BooleanFilter.newEqualsFilter(
                                    ArtifactListFilter.AUTOSUMMING, Boolean.parseBoolean(autoSummingValue)));
                            }
                        } else if ("reportedInRelease".equals(fieldDisplayName)) {
                            FilterOrCombiner fc = new FilterOrCombiner();
                            String[] valsStr = (String[]) searchOrFilterMap.get("reportedInRelease");
                            boolean isAny = false;
                            // Each release id is ORed; "any" drops the filter.
                            for (int j = 0; valsStr != null && j < valsStr.length; j++) {
                                if ("any".equals(valsStr[j])) {
                                    isAny = true;
                                    break;
                                }
                                fc.add(StringFilter.newEqualsFilter(
                                    ArtifactDetailListFilter.REPORTED_IN_RELEASE_ID, valsStr[j]));
                            }
                            if ((!isAny) && (valsStr != null && valsStr.length > 0)) {
                                filter.add(fc);
                            }
                        } else if ("resolvedInRelease".equals(fieldDisplayName)) {
                            FilterOrCombiner fc = new FilterOrCombiner();
                            String[] valsStr = (String[]) searchOrFilterMap.get("resolvedInRelease");
                            boolean isAny = false;
                            for (int j = 0; valsStr != null && j < valsStr.length; j++) {
                                if ("any".equals(valsStr[j])) {
                                    isAny = true;
                                    break;
                                }
                                fc.add(StringFilter.newEqualsFilter(
                                    ArtifactDetailListFilter.RESOLVED_IN_RELEASE_ID, valsStr[j]));
                            }
                            if ((!isAny) && (valsStr != null && valsStr.length > 0)) {
                                filter.add(fc);
                            }
                        } else if (!("assignedTo".equals(fieldDisplayName))) {
                            FilterOrCombiner fc = new FilterOrCombiner();
                            Map<String, String> valueToStrIdMap = new HashMap<String, String>();
                            FieldValueDO[] vs = curFieldDO.getFieldValues();
                            for (int j = 0; j < vs.length; j++) {
                                FieldValueDO vdo = vs[j];
                                // Maps display value to value guid.
                                valueToStrIdMap.put(vdo.getValue(), vdo.key().getGuid());
                            }
                            String[] valsStr = (String[]) searchOrFilterMap.get(fieldDisplayName);
                            // A field without a member name keeps display values; flex fields turn
                            // values into guids.
                            boolean isCustom = StringUtil.isEmpty(curFieldDO.getMemberName());
                            FieldValueFilterable filterTarget = getFieldValueFilterable(curFieldDO);
                            boolean isAny = false;
                            for (int j = 0; j < valsStr.length; j++) {
                                String val = valsStr[j];
                                if ("any".equals(val)) {
                                    isAny = true;
                                    break;
                                }
                                if (!isCustom) {
                                    // An unknown value becomes null.
                                    val = valueToStrIdMap.get(val);
                                }
                                fc.add(FieldValueFilter.newEqualsFilter(filterTarget, val));
                            }
                            if (!isAny) {
                                filter.add(fc);
                            }
                        }
                    } else if (FieldDisplayType.MULTISELECT.getValue().equals(fieldDisplayType)) {
                        String[] valsStr = (String[]) searchOrFilterMap.get(fieldDisplayName);
                        Map<String, String> valueToStrIdMap = new HashMap<String, String>();
                        FieldValueDO[] vs = curFieldDO.getFieldValues();
                        for (int j = 0; j < vs.length; j++) {
                            FieldValueDO vdo = vs[j];
                            valueToStrIdMap.put(vdo.getValue(), vdo.key().getGuid());
                        }
                        boolean isAny = false;
                        for (int j = 0; j < valsStr.length; j++) {
                            String val = valsStr[j];
                            if ("any".equals(val)) {
                                isAny = true;
                                break;
                            }
                            // Values are turned into guids in place, in the array taken from the
                            // map.
                            valsStr[j] = valueToStrIdMap.get(val);
                        }
                        if (!isAny) {
                            MultiselectFilterable filterTarget =
                                getMultiselectFilterable(curFieldDO);
                            // Matches artifacts having any of the values.
                            filter.add(ArtifactMultiselectFilter.newInFilter(filterTarget, valsStr));

                        }
                    } else if (FieldDisplayType.USER.getValue().equals(fieldDisplayType)) {
                        String[] valsStr = (String[]) searchOrFilterMap.get(fieldDisplayName);
                        MultiselectFilterable filterTarget = getMultiselectFilterable(curFieldDO);
                        // The user field filter takes the raw values and the field id.
                        filter.add(ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(
                            filterTarget, valsStr, curFieldDO.getId()));
                    }
                } catch (NoSuchFilterException e) {
                    throw new SfSystemException(
                        "Filter exception during creation of filter from search id");
                }
            }
        }
    }

    private String getFilterMapString(SearchOrFilterFieldMap map, String key) {
        String val = null;
        // Returns the first string, or null.
        if (map.containsKey(key)) {
            String[] strs = (String[]) map.get(key);
            if (strs != null && strs.length > 0) {
                val = strs[0];
            }
        }
        return val;
    }

    private int getFilterMapInteger(SearchOrFilterFieldMap map, String key) {
        String str = getFilterMapString(map, key);
        // Throws NumberFormatException for null or non-numeric text.
        return Integer.parseInt(str);
    }

    private boolean getFilterMapBoolean(SearchOrFilterFieldMap map, String key, boolean defaultValue) {
        boolean val = defaultValue;
        if (map.containsKey(key)) {
            // The stored value must be a Boolean.
            val = ((Boolean) map.get(key)).booleanValue();
        }
        return val;
    }

    /**
     * Returns filter target object for a field
     *
     * @param fieldDO
     * @return FieldValueFilterable
     * @throws NoSuchFilterException
     */
    private FieldValueFilterable getFieldValueFilterable(FieldDO fieldDO)
        throws NoSuchFilterException {
        String fieldFilterName;
        // Flex fields use their member name.
        if (fieldDO.getMemberName() != null) {
            fieldFilterName = fieldDO.getMemberName();
        } else { // without a member name the field name is the filter name,
            // except for the group field, which maps to the artifact group filter
            if ("group".equals(fieldDO.getName())) {
                // group maps to ARTIFACT_GROUP.
                return ArtifactDetailListFilter.ARTIFACT_GROUP;
            } else {
                fieldFilterName = fieldDO.getName();
            }
        }
        if (fieldFilterName == null) {
            throw new NoSuchFilterException(
                "invalid field filter name for the selected field: " + fieldDO.key().getGuid());
        }
        Class c = ArtifactDetailListFilter.class;
        java.lang.reflect.Field artifactFilterableField;
        try {
            // Reflection looks up the public static field named by the upper-cased name; for
            // example "category" gives CATEGORY.
            artifactFilterableField = c.getField(fieldFilterName.toUpperCase());
        } catch (NoSuchFieldException e) {
            throw new NoSuchFilterException(
                "Could not find field: " + fieldDO.key().getGuid());
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        }
        try {
            // A static field is read with a null instance.
            return (FieldValueFilterable) artifactFilterableField.get(null);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the multiselect filter using ArtifactDetailListFilter based on memberName of the field
     *
     * @param curFieldDO
     * @return MultiselectFilterable
     */
    private MultiselectFilterable getMultiselectFilterable(FieldDO curFieldDO) {
        ArtifactDetailListFilter artifactFilterables = new ArtifactDetailListFilter();

        //If the field is not multiselect and it is not user field also, return null
        if (!curFieldDO.getFieldDisplayType().getValue().equals
            (FieldDisplayType.MULTISELECT.getValue()) && !curFieldDO.getFieldDisplayType()
            .getValue().equals(FieldDisplayType.USER.getValue())) {
            // Returns null for any field that is neither multiselect nor user.
            return null;
        }
        try {
            String memberName = curFieldDO.getMemberName();
            return artifactFilterables.getMultiselectFilterable(memberName);
        } catch (NoSuchFilterException e) {
            throw new SfSystemException(e);
        }
    }

    public ArtifactDetailList listChildrenArtifacts(
        ProjectKey projectKey, ArtifactKey artifactKey, Set columns,
        boolean includeRank, FolderKey folderKey, boolean recurseSubTrackers,
        boolean includeClosedStatus, TeamKey teamKey, boolean onlyItemsWithTeam)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {

        try {
            // Permission is checked for the created-by user.
            String curUsername = authenticationService.getCreatedByUserDataPOJO().getUsername();

            if (!accessControlService
                .hasPermission(curUsername, ArtifactType.CATEGORY_VIEW.VIEW, artifactKey)) {
                throw new RBACPermissionDeniedException(ArtifactType.CATEGORY_VIEW.VIEW);
            }

            // ORIGIN role lists the artifact's children.
            ArtifactDependencyList artifactDependencies = listDependencies(
                projectKey, artifactKey, RelationshipRole.ORIGIN, true, false, false, true, recurseSubTrackers,
                includeClosedStatus, teamKey, onlyItemsWithTeam);

            if (artifactDependencies == null || artifactDependencies.size() == 0) {
                return new ArtifactDetailList();
            }

            // Child id to whether it has children, with duplicates collapsed.
            Map<String, Boolean> childrenArtifacts = new HashMap<String, Boolean>();
            for (Object artifactDependency : artifactDependencies) {
                ArtifactDependencyRow dependencyRow = (ArtifactDependencyRow) artifactDependency;
                if (dependencyRow.getTargetId() != null) {
                    childrenArtifacts.put(dependencyRow.getTargetId().getGuid(),
                        dependencyRow.getTargetHasChildren());
                }
            }

            if (childrenArtifacts.isEmpty()) {
                return new ArtifactDetailList();
            }

            FilterOrCombiner orCombiner = new FilterOrCombiner();
            FilterOrCombiner rankFilterCombiner = new FilterOrCombiner();
            Iterator childrenArtifactsIterator = childrenArtifacts.keySet().iterator();
            while (childrenArtifactsIterator.hasNext()) {
                String artfId = (String) childrenArtifactsIterator.next();
                // One id filter for the list, one for the rank lookup.
                orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ID, artfId));
                rankFilterCombiner.add(StringFilter.newEqualsFilter(ItemRankListFilter.ITEM_ID, artfId));
            }
            String folderId = null;
            if (folderKey != null)
                folderId = folderKey.getGuid();
            // Runs the detail query for the children.
            ArtifactDetailList artifactDetailList = ArtifactDetailListQuery
                .execute(projectKey, orCombiner,
                    false,
                    false,
                    columns,
                    -1,
                    null,
                    true,
                    true,
                    false,
                    true,
                    includeRank,
                    folderId,
                    rankFilterCombiner,
                    recurseSubTrackers, includeClosedStatus, teamKey, onlyItemsWithTeam);

            for (Object aArtifactDetailList : artifactDetailList) {
                ArtifactDetailRow artfDetailRow = (ArtifactDetailRow) aArtifactDetailList;
                // Sets each row's has-children flag from the map.
                artfDetailRow.setHasChildren(childrenArtifacts.get(artfDetailRow.getId().getGuid()));
            }

            return artifactDetailList;
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

    }

    public ArtifactDetailList listChildrenArtifactsWithNewRank(
        ProjectKey projectKey, ArtifactKey artifactKey, Set columns,
        boolean includeRank, FolderKey folderKey, boolean recurseSubTrackers,
        boolean includeClosedStatus, TeamKey teamKey, boolean onlyItemsWithTeam)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {

        try {
            // Same as listChildrenArtifacts, but runs executeWithNewRank.
            String curUsername = authenticationService.getCreatedByUserDataPOJO().getUsername();

            if (!accessControlService
                .hasPermission(curUsername, ArtifactType.CATEGORY_VIEW.VIEW, artifactKey)) {
                throw new RBACPermissionDeniedException(ArtifactType.CATEGORY_VIEW.VIEW);
            }

            // ORIGIN role lists the children.
            ArtifactDependencyList artifactDependencies = listDependencies(
                projectKey, artifactKey, RelationshipRole.ORIGIN, true, false, false, true, recurseSubTrackers,
                includeClosedStatus, teamKey, onlyItemsWithTeam);

            if (artifactDependencies == null || artifactDependencies.size() == 0) {
                return new ArtifactDetailList();
            }

            Map<String, Boolean> childrenArtifacts = new HashMap<String, Boolean>();
            for (Object artifactDependency : artifactDependencies) {
                ArtifactDependencyRow dependencyRow = (ArtifactDependencyRow) artifactDependency;
                if (dependencyRow.getTargetId() != null) {
                    childrenArtifacts.put(dependencyRow.getTargetId().getGuid(),
                        dependencyRow.getTargetHasChildren());
                }
            }

            if (childrenArtifacts.isEmpty()) {
                return new ArtifactDetailList();
            }

            FilterOrCombiner orCombiner = new FilterOrCombiner();
            FilterOrCombiner rankFilterCombiner = new FilterOrCombiner();
            Iterator childrenArtifactsIterator = childrenArtifacts.keySet().iterator();
            while (childrenArtifactsIterator.hasNext()) {
                String artfId = (String) childrenArtifactsIterator.next();
                orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ID, artfId));
                rankFilterCombiner.add(StringFilter.newEqualsFilter(ItemRankListFilter.ITEM_ID, artfId));
            }
            String folderId = null;
            if (folderKey != null)
                folderId = folderKey.getGuid();
            // The query that takes the new rank.
            ArtifactDetailList artifactDetailList = ArtifactDetailListQuery
                .executeWithNewRank(projectKey, orCombiner,
                    false,
                    false,
                    columns,
                    -1,
                    null,
                    true,
                    true,
                    false,
                    true,
                    includeRank,
                    folderId,
                    rankFilterCombiner,
                    recurseSubTrackers, includeClosedStatus, teamKey, onlyItemsWithTeam);

            for (Object aArtifactDetailList : artifactDetailList) {
                ArtifactDetailRow artfDetailRow = (ArtifactDetailRow) aArtifactDetailList;
                artfDetailRow.setHasChildren(childrenArtifacts.get(artfDetailRow.getId().getGuid()));
            }

            return artifactDetailList;
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Copies the effort field values of the given artifact data onto the stored artifact
     *
     * @param artifactDO  artifact data holding the new values
     * @param notifyEvent whether to fire an update event
     */
    public void setEffortFields(ArtifactDO artifactDO, boolean notifyEvent) {
        // Effort fields.
        setCalculatedValues(artifactDO, notifyEvent, "autosumming");
    }

    /**
     * Copies the point field value of the given artifact data onto the stored artifact
     *
     * @param artifactDO  artifact data holding the new values
     * @param notifyEvent whether to fire an update event
     */
    public void setPointFields(ArtifactDO artifactDO, boolean notifyEvent) {
        // The points field.
        setCalculatedValues(artifactDO, notifyEvent, "autoSummingPoints");
    }

    private void setCalculatedValues(ArtifactDO artifactDO, boolean notifyEvent,
                                     String autoSummingFieldName) {
        Artifact updatedArtifact;
        try {
            // Not found gives SfSystemException.
            updatedArtifact = artifactRepository
                .findById(artifactDO.key().getGuid());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException("Artifact not found.");
        }
        // Snapshot taken before the change.
        ArtifactDO oldArtifactDO = getArtifactData(updatedArtifact);
        try {
            // Touched before the new values are written.
            coreService.touchItem((ItemKey) oldArtifactDO.getId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // Autosumming copies efforts; otherwise points.
        if ("autosumming".equals(autoSummingFieldName)) {
            updatedArtifact.setActualEffort(artifactDO.getActualEffort());
            updatedArtifact.setRemainingEffort(artifactDO.getRemainingEffort());
            updatedArtifact.setEstimatedEffort(artifactDO.getEstimatedEffort());
        } else {
            updatedArtifact.setPoints(artifactDO.getPoints());
        }
        ArtifactDO newArtifactDO = getArtifactData(updatedArtifact);
        // The event is raised by the system user with monitoring bypassed and marked DERIVED.
        if (notifyEvent == true) {
            boolean isBypassing = MonitoringEventFilter.isBypassingMonitoring();
            try {
                MonitoringEventFilter.setBypassingMonitoring(true);
                User systemUserObj = null;
                try {
                    systemUserObj = userService.getUserPOJOUsingCache("system", new UserSessionKey[0]);
                    authenticationService.setCreatedByUserPOJO(systemUserObj);
                    ItemEvent.notifyUpdate(oldArtifactDO, newArtifactDO, null, AuditChangeStatus.DERIVED);
                } catch (InvalidUsernameException e) {
                    throw new SfSystemException(e);
                }
            } finally {
                // Restored and cleared.
                MonitoringEventFilter.setBypassingMonitoring(isBypassing);
                authenticationService.clearCreatedByUser();
            }
        }
    }

    public int[] calculateAllEffortFields(ProjectKey projectKey, ArtifactKey artifactKey) {
        // All three efforts.
        return calculateEffortFields(projectKey, artifactKey, true, true, true);
    }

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
		List<String> trackerIdsRemaining = null;
		List<String> trackerIdsEstimated = null;
		// Trackers with the field disabled are excluded.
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

		// Whether children in other trackers count.
		boolean autosumForeignChildren = getAutosumForeignChildern(artifactKey);
		// Calculate the efforts
		boolean allEfforts = calculateActual && calculateRemaining
				&& calculateEstimated;
		// 3 efforts and exclude list is empty
		if (allEfforts && trackerIdsActual.isEmpty() && trackerIdsRemaining.isEmpty()
				&& trackerIdsEstimated.isEmpty()) {
			// With all three requested and no exclusions, one query returns all three sums.
			return artifactRepository.sumEfforts(projectKey.getGuid(), null, null,
					artifactKey.getGuid(),
					ArtifactDependencyRelationship.getRelationship().getName(),
					autosumForeignChildren);
		} else {
			// This will happen when at least one field is not selected or a
			// tracker exclude list is not empty.
			int efforts[] = { 0, 0, 0 };
			// Otherwise each is summed separately; unrequested ones stay 0; a null list is never
			// read, thanks to short-circuiting.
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
		if ("autosumming".equals(autoSummingFieldName)) {
			// Chooses the flag column.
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
		// Artifacts in the folder, not deleted, with the flag on.
		query.addWhere(new EqualityClause(folderField, EqualityClause.EQUALS, folderKey.getGuid()));
		query.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(autoSummingField, EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_TRUE));
		// Ids only.
		query.addSelect(idField);
		// Execute query
		return query.selectSingle(null);
	}

	/**
	 * Recalculates the values of the 'points' field of an artifact.Artifact
	 * gets in the help of TrackerHelper to get the list of tracker excludes to
	 * the points field calculation. Tracker that have point field disable are
	 * returned
	 */
	public int calculatePoints(ProjectKey projectKey, ArtifactKey artifactKey) {
		// Foreign children, as for efforts.
		boolean autosumForeignChildren = getAutosumForeignChildern(artifactKey);
		// Get the list of trackers to exclude
		List trackerIds = trackerHelper.listTrackersWithFieldDisable(projectKey,
				"points");

		// Calculate the points
		return artifactRepository.sumPoints(projectKey.getGuid(), trackerIds,
				artifactKey.getGuid(), ArtifactDependencyRelationship
						.getRelationship().getName(), autosumForeignChildren);
	}

	private boolean getAutosumForeignChildern(ArtifactKey artifactKey) {
		try {
			// Lightweight is enough for the folder.
			ArtifactDO artifactDO = getArtifactData(artifactKey, false);
			TrackerDO tracker = trackerHelper
					.getTrackerData((TrackerKey) artifactDO.getFolderId(), false);
			// The tracker flag.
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

		// The planning folder's path.
		PlanningFolderDO planningFolder = planningService.getPlanningFolderData(
				new PlanningFolderKey(planningFolderId), new UserSessionKey[] {});

		FolderList<FolderRow> planningFolderList = null;

		try {
			// Lists its descendant folders.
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
		// Adds the artifact last within the planning folder and its descendants.
		this.setItemRankAsLastElementInPlanningFolder(artifactKey, planningFolderDO
				.key(), planningFolderDO.getPath().getFirstAncestorFolderPath(),
				planningFolderDO.getProjectId().getGuid(), planningFolderDO.key(), 
				true, true, reshuffleAllowed);
	}
	
	public Map<String, String> getArtifactFieldDetails(ArtifactDO artifactDO){
		Map<String, String> artifactFieldDetails = new HashMap<String, String>();
		Artifact artifact = null;
		try {
			artifact = artifactRepository.findById(artifactDO.key().getGuid());
		} catch (NoSuchObjectException e) {
			throw new SfSystemException("Artifact not found");
		}
		// Raw guids, not display strings.
		artifactFieldDetails.put("customer", artifact.getCustomer());
		artifactFieldDetails.put("category", artifact.getCategory());
		artifactFieldDetails.put("status", artifact.getStatus());
		artifactFieldDetails.put("group", artifact.getGroup());
		// Flex values as XML.
		artifactFieldDetails.put("FlexFields",getFlexFields(artifact, artifactDO));
		return artifactFieldDetails;
	}
	
	private String getFlexFields(Artifact artifact, ArtifactDO artifactDO) {
		try {
			// All fields.
			FieldDO[] fields = fieldService.getAllFields(
					artifactDO.getFolderId(), true, new UserSessionKey[] {});
	
			StringBuilder xmlData = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><flex-fields>");
			String memberName = null;
			FieldDisplayType fieldDisplayType = null;
			for (FieldDO field : fields) {
				memberName = field.getMemberName();
				// Enabled flex fields only.
				if (!StringUtil.isEmpty(memberName) && !field.getIsDisabled()) {
					fieldDisplayType = field.getFieldDisplayType();
					xmlData.append("<flex-field ").append(
							"id=\"" + field.getId().getGuid() + "\" ")
							.append("display-type=\"" + fieldDisplayType + "\" ");
					if (FieldDisplayType.TEXT.equals(fieldDisplayType)) {
						// Text goes into CDATA.
						xmlData.append("member-name=\"" + memberName + "\">").append(
								"<field-value><value><![CDATA[").append(
								getTextFieldValue(artifact, memberName)).append(
								"]]></value></field-value>");
					} else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
						// Dates as "yyyy-MM-dd HH:mm:ss", for example "2000-01-31 13:05:00"; unset
						// gives "".
						xmlData.append("member-name=\"" + memberName + "\">").append(
								"<field-value><value>").append(
								getDateFieldValueString(artifact, memberName)).append(
								"</value></field-value>");
					} else if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType)) {
						// The stored id plus its display string.
						xmlData.append("member-name=\"" + memberName + "\">").append(
								"<field-value><id>"
										+ getFieldValueId(artifact, memberName) + "</id>")
								.append(
										"<value><![CDATA["
												+ StringUtil.join(getFieldValueStrings(
														artifact, field), ", ")).append(
										"]]></value></field-value>");
					} else if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)) {
						// Comma-separated ids plus the values.
						xmlData.append(
								"><field-value><ids>"
										+ getMultiselectFieldValueIds(artifact, field) + "</ids>")
								.append(
										"<values><![CDATA["
												+ StringUtil.join(getFieldValueStrings(
														artifact, field), ", ")).append(
										"]]></values></field-value>");
					} else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
						// Comma-separated usernames.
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
			// Separator ", " between entries, none after the last; three ids give "a, b, c".
			int size = collection.size();
			int i = 0;
			for (Iterator it = collection.iterator(); it.hasNext();) {
				fieldValueIds.append(((FieldValue) it.next()).getId());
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
			// Formats the date.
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
			// Separator ", " between usernames.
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
		// The first failing field is reported; 999999 passes, 1000000 and -1 fail; points allow at
		// most 9999.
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
			// Every live artifact in the team.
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
				// Cloned before the team is cleared, to serve as the "before" side.
				actualDO = (ArtifactDO)originalDO.clone();
				originalDO.setTeamId(null);
				// Persists the cleared team.
				coreService.setItemData(originalDO);
				// The "after" side, credited to "system".
				updateDO = getArtifactData(artifactRow.getId());
				updateDO.setLastModifiedBy("system");
				authenticationService.setCreatedByUserPOJO(userService.getSystemUserData());
				isBypassMonitoring = MonitoringEventFilter.isBypassingMonitoring();
				MonitoringEventFilter.setBypassingMonitoring(true);
				// The event is raised as the system user with monitoring bypassed.
				ItemEvent.notifyUpdate(actualDO, updateDO);
				MonitoringEventFilter.setBypassingMonitoring(isBypassMonitoring);
			}
		} catch (Exception e) {
			// Any failure is wrapped.
			throw new SfSystemException(
					"Exception occurred while unassigning the team ", e);
		} finally {
			// Cleared.
			authenticationService.clearCreatedByUser();
		}
	}
	
	private ArtifactList listArtifactsAssignedToTeam(TeamKey teamKey) throws SearchQuerySyntaxException, NoSuchObjectException, RBACPermissionDeniedException {
		ArtifactFields artifactFields = new ArtifactFields();
		com.jalvinex.sf.server.common.querygenerator.Query query = ArtifactList
				.getBaseQuery(artifactFields);
		query.addWhere(new EqualityClause(query
				.getFieldElement("folderDeleted"),
				EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(query
				.getFieldElement("deleted"),
				EqualityClause.EQUALS,
				QueryConstants.BOOLEAN_FALSE));
		query.addWhere(new EqualityClause(query
				.getFieldElement("teamId"),
				EqualityClause.EQUALS,
				teamKey.getGuid()));
		// The team condition.
		return (ArtifactList) query.execute(new ArtifactDetailList(), 0, -1);
	}
	
	private Object[] getDefaultValues(FieldDO field, Object[] newFieldValues) {
		List defaultValues = new ArrayList();
		for (FieldValueDO mFieldValue : field.getFieldValues()) {
			if (mFieldValue.getIsDefault()) {
				defaultValues.add(mFieldValue.getValue());
			}
		}
		// With no defaults, the input is returned unchanged.
		if (!defaultValues.isEmpty()) {
			newFieldValues = defaultValues.toArray(new String[defaultValues
					.size()]);
		}
		return newFieldValues;
	}
	
	private List<ArtifactDO> setArtifactWithTeam(ArtifactKey artifactKey, TeamKey destinationTeamKey) throws NoSuchObjectException {
		List<ArtifactDO> eventDOs = new ArrayList<ArtifactDO>();
		ArtifactDO newArtifactDO = null;
		// Snapshot of the artifact.
		ArtifactDO origArtifactDO = trackerService.getArtifactData(artifactKey,new UserSessionKey[] {});
		TeamKey originalTeamKey = origArtifactDO.getTeamId();
		try {
			// Set to the destination team and persisted.
			origArtifactDO.setTeamId(destinationTeamKey);
			coreService.setItemData(origArtifactDO);
			newArtifactDO  =	trackerService.getArtifactData(artifactKey,new UserSessionKey [] {});
			// Put back, so the list holds before then after.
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
			// No descendants gives an empty list.
			return new ArtifactList();
		}

		// Now that we have the list of ids for descendants, do a tracker query
		ArtifactList<ArtifactRow> descendantList = ArtifactListQuery.execute(descendantIdList, filterProjectKey);

		// Now, we have a list of relevant artifacts but they are all thrown into one list. We want them
		// ordered by project chunks. Create a map from ID to rows, and then recreate the list.
		Map<ArtifactKey, ArtifactRow> idToRowMap = new HashMap<ArtifactKey, ArtifactRow>();
		for (ArtifactRow row : descendantList) {
			// Row by id.
			idToRowMap.put(row.getId(), row);
		}
		
		// Declare the ordered descendant list
		ArtifactList<ArtifactRow> orderedDescendantList = new ArtifactList<ArtifactRow>();
		
		// Now get immediate children
		ArtifactKey childrenKeys[] = parentToChildrenMap.get(artifactKey);
		// Immediate children first, depth first.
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
		// The current row.
		ArtifactRow currentRow = idToRowMap.get(artifactKey);
		ArtifactKey childrenKeys[] = parentToChildMap.get(artifactKey);
		
		// Add the current row to the list
		descendantList.add(currentRow);
		
		for (ArtifactKey childKey : childrenKeys) {
			ArtifactRow childRow = idToRowMap.get(childKey);
			// IMP: If an artifact wasn't returned by the list call, it is probably deleted, so ignore it.
			// IMP: Also, if the child row is in another project, then don't include it in the list of descendants
			if ((childRow != null) && childRow.getProjectId().equals(currentRow.getProjectId())) {
				// Children in the same project, depth first.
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
		// The artifact's children.
		ArtifactKey childrenKeys[] = trackerService.getArtifactChildKeys(artifactKey, new UserSessionKey[]{});
		// Add the children keys to the parent to child map
		parentToChildrenMap.put(artifactKey, childrenKeys);
		// Now go through the children, add their IDs, and recurse
		for (ArtifactKey childKey : childrenKeys) {
			// Depth-first id order.
			artifactIdList.add(childKey.getGuid());
			populateArtifactIdListForHierarchy(childKey, artifactIdList, parentToChildrenMap);
		}
	}

    /**
     * Enforces change in the team of artifact.
     * The team change is applied to the current artifact and its descendants in the project.
     *
     * @param updatedDO - ArtifactDO to be edited.
     * @param pfEventList - ArtifactDOLists containing the OriginalArtifactDO, UpdatedArtifactDO of the current artf
     *                         and its descendants. Entries that are processed are removed from it.
     * @param teamId - the team id; "None" clears the team. An empty id leaves everything unchanged.
     * @throws VersionMismatchException
     * @throws NoSuchObjectException
     * @throws FieldValueLengthException
     * @return the list containing OriginalArtifactDO, UpdatedArtifactDO for the artifact updates.
     */
    private List<List<ArtifactDO>> enforceTeamChangeForArtifactEdit(ArtifactDO updatedDO, List<List<ArtifactDO>>
            pfEventList, String teamId)
            throws VersionMismatchException, NoSuchObjectException, FieldValueLengthException {
        // An empty teamId leaves everything unchanged.
        if (StringUtil.isEmpty(teamId)) {
            return pfEventList;
        }
        List<List<ArtifactDO>> updatedEventsList = new ArrayList<List<ArtifactDO>>();

        TeamKey destinationTeamKey = null;
        // Descendants in the same project.
        ArtifactList<ArtifactRow> descendantList = listDescendantArtifactsInProject(updatedDO.getId(),
                updatedDO.getProjectId());
        // "None" clears the team.
        if (!teamId.equalsIgnoreCase("None")) {
            destinationTeamKey = new TeamKey(teamId);
        }

        // Update the descendant artifacts with the changed Team.
        for (ArtifactRow artifactRow : descendantList) {
            ArtifactKey key = artifactRow.getId();
            Iterator<List<ArtifactDO>> artifactsListIterator = pfEventList.iterator();
            List<ArtifactDO> eventDOs = new ArrayList<ArtifactDO>();
            boolean isDescedantProcessed = false;
            while (artifactsListIterator.hasNext()) {
                List<ArtifactDO> artifactsList = artifactsListIterator.next();
                ArtifactDO originalArtifactDO = artifactsList.get(0);
                ArtifactDO updatedArtifactDO = artifactsList.get(1);
                // Matched pairs take the new team and are persisted.
                if (updatedArtifactDO.getId().equals(artifactRow.getId())) {
                    updatedArtifactDO.setTeamId(destinationTeamKey);//set the updated team
                    coreService.setItemData(updatedArtifactDO);
                    eventDOs.add(originalArtifactDO);
                    eventDOs.add(updatedArtifactDO);
                    updatedEventsList.add(eventDOs);
                    artifactsListIterator.remove();
                    isDescedantProcessed = true;
                    break;
                }
            }
            // descendant not in the event list: update it separately.
            if (!isDescedantProcessed) {
                // Unmatched descendants are updated separately.
                eventDOs = setArtifactWithTeam(key, destinationTeamKey);
                updatedEventsList.add(eventDOs);
            }
        }
        // set the updated team to the main artifact as well.
        updatedDO.setTeamId(destinationTeamKey);
        return updatedEventsList;
    }

    public int getTotalPointsForTeamInPlanningFolder(PlanningFolderKey planningFolderKey, String teamId) {
        // Sums points in the planning folder.
        ArtifactFields artifactFields = new ArtifactFields();
        Query query = new Query();
        FieldElement folderDeleteElement = query.addMember(artifactFields.extensionItem().folder().deleted(),
                "folderDeleted");
        FieldElement artifactDeleteElement = query.addMember(artifactFields.extensionItem().deleted(), "deleted");
        FieldElement planningFolderElement = query.addMember(
                artifactFields.extensionItem().planningFolder().id(), "planningFolderId");
        FieldElement autoSummingPointsElement = query.addMember(artifactFields.autoSummingPoints(),
                "autoSummingPoints");
        query.addWhere(new EqualityClause(folderDeleteElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));//folder not deleted
        query.addWhere(new EqualityClause(artifactDeleteElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));//artifact not deleted
        query.addWhere(new EqualityClause(planningFolderElement, EqualityClause.EQUALS, planningFolderKey.getGuid()));//pfIds
        // Artifacts with point autosumming are excluded.
        query.addWhere(new EqualityClause(autoSummingPointsElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));//autoSumPoints
        // query to get points value.
        FieldElement pointsField = query.addMember(artifactFields.points(), "pointsField");
        // add team condition
        if (!StringUtil.isEmpty(teamId)) {
            FieldElement teamFieldElement = query.addMember(artifactFields.extensionItem().team(), "teamId");
            if (teamId.equalsIgnoreCase("None")) {
                // "None" matches artifacts without a team.
                query.addWhere(new NullClause(teamFieldElement, NullClause.IS_NULL));
            } else {
                query.addWhere(new EqualityClause(teamFieldElement, EqualityClause.EQUALS, teamId));
            }
        }
        FieldElement sumPointsElement = query.addOperator(Aggregators.SUM, pointsField, "sumPoints");
        query.addSelect(sumPointsElement);
        List result = query.selectSingle(null);
        int points = 0;
        // Null gives 0.
        if ((result != null) && !result.isEmpty() && (result.get(0) != null)) {
            points = (Integer) result.get(0);
        }
        return points;
    }

    /**
     * Add the new contributors (mentioned using @username) to the monitoring list.
     * Create a monitoring subscription for the mentioned users, if and only if they have viewing permissions on the item.
     * Errors are logged and not rethrown.
     *
     * @param content - Contains the account with @username
     * @param artifactDO - Contains the path and objectId
     */
    private void addAtMentionUsersToMonitoringList(String content, ArtifactDO artifactDO) {
        try {
            Path path = artifactDO.getPath();
            FolderKey folderId = artifactDO.getFolderId();
            ObjectKey objectKey = artifactDO.getId();

            UserList<UserRow> userList = getAtMentionUserData(content, folderId);

            addUsersToMonitoringList(userList, path, objectKey);
        } catch (Exception e) {
            // Logged and not rethrown.
            smLogger.error("Error while adding @mention users to the monitoring list ", e);
        }
    }

    /**
     * Retrieve the list of mentioned users (using @username) who has view permission for the item.
     *
     * @param content - Contains the account with @username
     * @param folderId - FolderKey of the item
     * @return userList - List of mentioned users who has view permission for the item
     */
    private UserList<UserRow> getAtMentionUserData(String content, FolderKey folderId) {
        UserList<UserRow> userList = null;
        try {
            Extractor ext = new Extractor();
            // Usernames mentioned as @username.
            List<String> userNamesList = ext.extractMentionedScreennames(content);
            if (!userNamesList.isEmpty()) {
                String[] userNames = userNamesList.toArray(new String[]{});
                TrackerKey trackerKey = new TrackerKey(folderId);
                FolderPath folderPath = coreService.getFolderPath(trackerKey);
                ProjectKey projectKey = coreService.getProjectKey(folderPath.getProjectPath());
                // Active users named, excluding "scmadmin".
                FilterCombiner filterCombiner = new FilterAndCombiner(
                        StringFilter.newInFilter(UserListFilter.USERNAME, userNames),
                        StringFilter.newEqualsFilter(UserListFilter.STATUS, "Active"),
                        StringFilter.newNotEqualsFilter(UserListFilter.USERNAME, "scmadmin"));

                // Users who may view the tracker.
                userList = accessControlService.listUsersWithPermissionOnObject(trackerKey, projectKey, folderPath,
                        ArtifactType.CATEGORY_VIEW.VIEW, filterCombiner, false, true, true, false, true, true, -1, -1);
            }
            if (null == userList) {
                userList = new UserList<UserRow>();
            }
        } catch (Exception e) {
            smLogger.error("Error while adding @mention users to the monitoring list ", e);
        }
        return userList;
    }

    /**
     * Create a monitoring subscription for the mentioned users who has view the permission for the item
     *
     * @param userList - List of users who has view permission for the item
     * @param path     - Contains the path of the item
     * @param objectKey - Contains the key of the artifact
     */
    private void addUsersToMonitoringList(UserList<UserRow> userList, Path path, ObjectKey objectKey) {
        for (UserRow user : userList) {
            try {
                // One subscription each.
                monitoringService.createMonitoringSubscription(path, objectKey, user.getUsername());
            } catch (InvalidUsernameException e) {
                smLogger.error("Error while creating monitoring subscription for @mention users ", e);
            }
        }
    }

    /**
     * Build the map of child artifact id to Parent artifact Id
     *
     * @param trackerId for the tracker
     * @return parent child map
     */
    public Map<String, String> getChildToParentIdMap(String trackerId) {
        return artifactRepository.getChildToParentIdMap(trackerId);
    }

    /**
     * Creates current date truncated to seconds.
     *
     * @return Date milliseconds set to zero for the current system time
     */
    private Date getCurrentDate() {
        // Truncates to seconds; 12345 ms gives 12000.
        return new Date((System.currentTimeMillis() / 1000) * 1000);
    }

    private Set<String> getTagsForArtifact(ArtifactDO artifactDO) {
        Set<String> tagIds = null;
        try {
            // Tags for the artifact.
            tagIds = tagHelper.getTagsForArtifact(artifactDO.getId().getGuid());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        return tagIds;
    }

    /**
     * Builds a new ArtifactDO from the given values. The tracker key and status are not set on it.
     */
    private ArtifactDO createNewArtifactDO(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, TeamKey teamKey,
                                           String title, String description, String group, String category, String status,
                                           String customer, int priority, int estimatedEffort, int actualEffort,
                                           int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints,
                                           String assignedUsername, ReleaseKey reportedInKey, ReleaseKey resolvedInKey,
                                           ValueMap flexFields) {

        ArtifactDO newArtifactDO = new ArtifactDO();
        newArtifactDO.setPlanningFolderId(planningFolderKey);
        newArtifactDO.setTeamId(teamKey);
        newArtifactDO.setTitle(title);
        newArtifactDO.setDescription(description);

        newArtifactDO.setPriority(priority);
        newArtifactDO.setEstimatedEffort(estimatedEffort);
        newArtifactDO.setActualEffort(actualEffort);
        newArtifactDO.setRemainingEffort(remainingEffort);
        newArtifactDO.setAutosumming(autosumming);
        newArtifactDO.setPoints(points);
        newArtifactDO.setAutoSummingPoints(autoSummingPoints);

        newArtifactDO.setGroup(group);
        newArtifactDO.setCustomer(customer);
        newArtifactDO.setCategory(category);
        newArtifactDO.setAssignedTo(assignedUsername);
        newArtifactDO.setReleaseId(reportedInKey);
        newArtifactDO.setResolvedReleaseId(resolvedInKey);

        newArtifactDO.setFlexFields(flexFields);

        return newArtifactDO;
    }

    /**
     * function to set the rank of the new artifact when it is created
     *
     * @param artifact Artifact object
     * @param projectId id of the project
     */
    void setRankOnCreate(Artifact artifact, String projectId) {
        // The highest rank in the project.
        long highestNumber = artifactRepository.findMaxRank(projectId);

        /**
         * the increment starts at 1M and is reduced
         * while adding it would overflow
         */
        long increment = 1000000;

        // Shrinks the increment tenfold until the sum no longer overflows; from Long.MAX_VALUE -
        // 500 the increments are 1000000, 100000, 10000, 1000 and then 100, giving rank
        // Long.MAX_VALUE - 400.
        while((highestNumber + increment) < 0 && increment >= 1) {
            increment = increment /10;
        }

        // when even an increment of 1 overflows, no rank is set.
        if(increment >= 1) {
            // Set only when an increment of at least 1 fits.
            long rank = highestNumber + increment;
            artifact.setRank(rank);
        }

    }

    private void validateTransitionHiddenField(ArtifactDO artifactDO, ArtifactDO originalDO, List<String>
            transitionHiddenFieldIds, FieldDO[] fields, boolean isNewArtifact) {

        Map<String, FieldDO> fieldKeyMap = new HashMap<String, FieldDO>();

        for (FieldDO field : fields) {
            // Guid to field.
            fieldKeyMap.put(field.getId().getGuid(), field);
        }

        for (String fieldId : transitionHiddenFieldIds) {
            FieldDO field = fieldKeyMap.get(fieldId);
            if (field != null && StringUtil.isEmpty(field.getMemberName())) {
                // Standard fields are set through ArtifactField.
                ArtifactField.getInstance(field.getName()).setValue(field, originalDO, artifactDO, isNewArtifact);
            }

            if (artifactDO.getFlexFields() != null && artifactDO.getFlexFields().size() > 0) {
                for (Object entryObject : artifactDO.getFlexFields().entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObject;
                    String key = (String) entry.getKey();

                    if (field != null && field.getName().equals(key)) {

                        // New artifacts get defaults: null for dates, the default text, the
                        // default value or default users.
                        if (isNewArtifact) {

                            if (FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
                                artifactDO.getFlexFields().put(field.getName(), null);
                            } else {
                                if (FieldDisplayType.TEXT.equals(field.getFieldDisplayType())) {
                                    artifactDO.getFlexFields().put(field.getName(), field.getDefaultTextValue());
                                } else {
                                    if (FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())
                                            || FieldDisplayType.MULTISELECT.equals(field.getFieldDisplayType())) {
                                        artifactDO.getFlexFields().put(field.getName(), getDefaultFieldValue(field.getFieldValues()));
                                    } else {
                                        if (FieldDisplayType.USER.equals(field.getFieldDisplayType())) {
                                            artifactDO.getFlexFields().put(field.getName(), getDefaultUserselectFieldValue(field));
                                        }
                                    }
                                }
                            }
                        } else if ((originalDO.getFlexFields() != null) &&
                                (originalDO.getFlexFields().get(field.getName()) != null)) {
                            // Existing artifacts keep their original value where one exists.
                            artifactDO.getFlexFields().put(field.getName(), originalDO.getFlexFields().get(field.getName()));
                        }
                    }
                }
            }

        }
    }

    /**
     * Move the "artfToRank" from the original position to the location after "artfBefore" when moving from above
     * Move the "artfToRank" from the original position to the location before "artfAfter" otherwise
     *
     * @param planningFolderKey PlanningFolderKey the key of the PF that the rank should be based on
     * @param artfToRank        ArtifacyKey of the artifact to rank
     * @param artfBefore        ArtifactKey of the artifact that the ranked artifact should be right below
     * @param artfAfter         ArtifactKey of the artifact that the ranked artifact should be right above
     * @throws NoSuchObjectException
     * @throws InvalidRankException
     * @throws OverflowRankException
     */
    public void rankArtifact(PlanningFolderKey planningFolderKey, ArtifactKey artfToRank, ArtifactKey artfBefore, ArtifactKey artfAfter) throws NoSuchObjectException, InvalidRankException, OverflowRankException {
        // Planning folder data.
        PlanningFolderDO pfDO = planningService.getPlanningFolderData(planningFolderKey, false);

        FolderLockManager folderLockManager = FolderLockManager.getInstance();
        // Shared lock on the planning folder path.
        folderLockManager.createSharedLock(coreService.getTransactionKey(), pfDO.getPath());

        String projectId = pfDO.getProjectId().getGuid();
        // Lightweight data.
        ArtifactDO artifactToRankDO = getArtifactData(artfToRank, false);

        ArtifactDO artifactRankBeforeDO = null;
        List<ItemKey> itemsToLock = new ArrayList<ItemKey>();
        if (artfBefore != null) {
            artifactRankBeforeDO = getArtifactData(artfBefore, false);
            itemsToLock.add(artfBefore);
        }

        ArtifactDO artifactRankAfterDO = null;
        if (artfAfter != null) {
            artifactRankAfterDO = getArtifactData(artfAfter, false);
            itemsToLock.add(artfAfter);
        }
        boolean fromAbove = false;
        // verify if successful ranking is possible
        OperationType operationType = verifyValidRanking(artifactToRankDO, artifactRankBeforeDO, artifactRankAfterDO);

        if (OperationType.INVALID_OPERATION.equals(operationType)) {
            throw new InvalidRankException(artifactToRankDO.key());
        } else if (OperationType.NO_OPERATION.equals(operationType)) {
            // The artifact remain unchanged, just return and don't change the rank. The order will not be changed.
            return;
        } else if (OperationType.FROM_ABOVE_OPERATION.equals(operationType)) {
            fromAbove = true;
        }

        long referentialRank = 0L;
        FolderPath itemRefPath = null;

        if (fromAbove) {
            // Above uses the rank before; below uses the rank after.
            referentialRank = artifactRankBeforeDO.getRank();
        } else {
            referentialRank = artifactRankAfterDO.getRank();
        }

        // Adding the item to be ranked for locking
        itemsToLock.add(artfToRank);

        // lock the neighbouring artifacts and the artifact being ranked
        ItemLockManager itemLockManager = ItemLockManager.getInstance();
        // Locks the neighbours and the artifact.
        itemLockManager.createLocks(itemsToLock, "manual_lock");

        try {
            Artifact artifact = artifactRepository.findById(artfToRank.getGuid());
            // The new rank, which is 0 when no gap exists.
            long newRank = setRankUsingReferentialRank(artifact.getId(), referentialRank, projectId, fromAbove);
            artifact.setRank(newRank);

        } catch (NoSuchObjectException e) {
            // Logged only.
            smLogger.debug("Artifact that is being ranked is not found");
        }

    }

    /**
     * Verify if the ranking operation is valid.
     *
     * @param artfToRankDO       the ArtifactDO that is being ranked
     * @param artfRankBeforeDO   the ArtifactDO that is right above the position that is being ranked
     * @param artfRankAfterDO    the ArtifactDO that is right below the position that is being ranked
     * @return the kind of ranking operation to perform
     * @throws NoSuchObjectException
     */
    private OperationType verifyValidRanking(ArtifactDO artfToRankDO, ArtifactDO artfRankBeforeDO, ArtifactDO artfRankAfterDO) throws NoSuchObjectException {
        PlanningFolderKey assignedPlanningFolderKey = artfToRankDO.getPlanningFolderId();

        // verify if all artFacts are assigned to a planning Folder
        PlanningFolderKey planningFolderKeyArtfBefore = null;
        PlanningFolderKey planningFolderKeyArtfAfter = null;

        // All three must belong to a planning folder.
        if (assignedPlanningFolderKey == null) {
            return OperationType.INVALID_OPERATION;
        }

        if (artfRankBeforeDO != null) {
            planningFolderKeyArtfBefore = artfRankBeforeDO.getPlanningFolderId();

            if (planningFolderKeyArtfBefore == null) {
                return OperationType.INVALID_OPERATION;
            }
        }

        if (artfRankAfterDO != null) {
            planningFolderKeyArtfAfter = artfRankAfterDO.getPlanningFolderId();

            if (planningFolderKeyArtfAfter == null) {
                return OperationType.INVALID_OPERATION;
            }
        }


        // verify if the artfRankAfterDO is above artfRankBeforeDO
        if (artfRankAfterDO != null && artfRankBeforeDO != null) {
            // An after rank below the before rank is invalid.
            if (artfRankAfterDO.getRank() < artfRankBeforeDO.getRank()) {
                return OperationType.INVALID_OPERATION;
            }
        }


        if (artfRankBeforeDO != null) {
            // For before 800, after 900: rank 100 gives FROM_ABOVE, 1000 gives FROM_BELOW, 850
            // gives NO_OPERATION.
            if (artfRankBeforeDO.getRank() > artfToRankDO.getRank()) {
                return OperationType.FROM_ABOVE_OPERATION;
            } else if (artfRankAfterDO == null) {
                return OperationType.NO_OPERATION;
            }

        }

        if (artfRankAfterDO != null) {

            if (artfRankAfterDO.getRank() < artfToRankDO.getRank()) {
                return OperationType.FROM_BELOW_OPERATION;
            } else {
                return OperationType.NO_OPERATION;
            }
        }

        return OperationType.NO_OPERATION;
    }

    /**
     * Computes the new rank for the given artifactId
     *
     * @param artifactId itemId for which rank is computed
     * @param referenceRank rank of the artifact next to which the artifact is placed
     * @param projectId project Id in which the ranks are looked up
     * @param isFromAbove whether the artifact is moved from above the reference
     * @return rank for the artifact, or 0 if no free rank is available
     * @throws OverflowRankException
     */
    private long setRankUsingReferentialRank(String artifactId, long referenceRank, String projectId,
            boolean isFromAbove) throws OverflowRankException {
        long newRank = 0;
        long rankBelow = 0;
        long rankAbove = 0;
        // Ranks next to the reference.
        List<Number> list = artifactRepository.findRankBasedOnReference(projectId, isFromAbove, referenceRank);
        for (Number rank : list) {
            // The first becomes rankBelow, the second rankAbove.
            if (rankBelow != 0) {
                rankAbove = rank.longValue();
                break;
            } else {
                rankBelow = rank.longValue();
            }
        }

        // Moving up with nothing above: rank 500 becomes 1000500.
        if (rankAbove == 0 && isFromAbove) {
            //this is for the ranking up and no higher ranked exists
            return rankBelow + 1000000;
        } else if (rankAbove == 0 && !isFromAbove && (rankBelow > 1)) {
            //this is for the ranking down and no lower ranked exists
            if ((rankBelow - 1000000) > 0) {
                // Moving down: 1500000 becomes 500000; 600000 becomes 300000.
                return rankBelow - 1000000;
            } else {
                return rankBelow / 2;
            }
        } else if ((rankBelow == rankAbove) || (rankBelow == (rankAbove + 1)) || (rankBelow == (rankAbove - 1))) {
            // no free rank lies between the two ranks
            return newRank;
        } else {
            // get the average of the highest and lowest number
            newRank = (rankBelow + rankAbove) / 2;
        }

        return newRank;
    }

    /**
     * When suppressMessaging is <code>true</code>, monitoring is bypassed for the current request.
     *
     * When suppressAutomonitoring is <code>true</code>, the automonitoring special properties check
     * is overridden to false for the current request.
     *
     * When suppressRecentAccessUpdate is <code>true</code>, the recent access update
     * is overridden to false for the current request.
     *
     * A <code>false</code> value leaves the corresponding setting unchanged.
     *
     * @param suppressMessaging boolean
     * @param suppressAutomonitoring boolean
     * @param suppressRecentAccessUpdate boolean
     */
    private void suppressMessagingAutomonitoringAndRecentAccessUpdate(boolean suppressMessaging,
                                                                      boolean suppressAutomonitoring,
                                                                      boolean suppressRecentAccessUpdate) {
        // Each flag only applies when set.
        if (suppressMessaging) {
            MonitoringEventFilter.setBypassingMonitoring(true);
        }

        if (suppressAutomonitoring) {
            AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(true);
        }

        if (suppressRecentAccessUpdate) {
            AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(true);
        }
    }

    private void handleCloneArtifact(String sourceArtfKey, ArtifactKey artifactKey, boolean createAssociation)
            throws NoSuchObjectException, InvalidUsernameException {
        if (sourceArtfKey != null) {
            // The localized source comment.
            String srcArtfComment = Localizer.getLocalizedApplicationString("clone.artifact.source.comment",
                    new Object[]{artifactKey.getGuid()}, "tracker",
                    configurationHelperBean.getConfiguration().getSystemDefaultLocale());
            ArtifactDO srcArtfDO = getArtifactData(new ArtifactKey(sourceArtfKey), false);
            // Loaded light yet flagged as not lightweight.
            srcArtfDO.setLightWeight(false);
            ItemEvent.notifyCloned(srcArtfDO,srcArtfComment);
            // A comment on the new artifact.
            commentService.createComment(artifactKey, Localizer.getLocalizedApplicationString("clone.artifact.comment",
                    new Object[]{sourceArtfKey}, "tracker",
                    configurationHelperBean.getConfiguration().getSystemDefaultLocale()));

            // The association.
            createAssociation(sourceArtfKey, artifactKey, createAssociation);
        }
    }
}
