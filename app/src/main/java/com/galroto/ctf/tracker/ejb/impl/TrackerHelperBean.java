/*
 * Implements the tracker operations as a stateless bean that delegates to field, folder, RBAC,
 * search, messaging and repository services. It creates tracker folders with a standard field set,
 * and adds, edits and deletes fields. Each field change takes an exclusive folder lock, validates,
 * writes, emails the tracker's monitors and then refreshes the tracker's metadata. It moves
 * artifacts between trackers by remapping every field value onto the target tracker's fields, and
 * clears rank, release and tag data when the project changes. It clones trackers within or across
 * projects and copies a template project's trackers, settings and items through a map of source
 * guids to target guids cached under the source project guid followed by the target project guid.
 * It also lists trackers and summaries filtered by the caller's view permission.
 */
package com.galroto.ctf.tracker.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.common.repository.FolderPreferenceRepository;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.repository.FieldRoleFilterRepository;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactDependencyHelperBean;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactHelperBean;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactRankHelperBean;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;
import com.galroto.ctf.tracker.artifact.repository.ArtifactMultiSelectRepository;
import com.galroto.ctf.tracker.artifact.repository.ArtifactRepository;
import com.galroto.ctf.tracker.ejb.TrackerHelper;
import com.galroto.ctf.tracker.model.Tracker;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.galroto.ctf.tracker.repository.TrackerRepository;
import com.galroto.ctf.tracker.repository.TrackerUnitRepository;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLock;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.tracker.ArtifactListQuery;
import com.jalvinex.sf.server.apps.tracker.TrackerListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.common.util.TransactionUtil;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactMultiselectFields;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.access.rbac.AllResourcesAccessibleException;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.tracker.AutoAssignDO;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.services.tracker.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Holds only injected collaborators and static constants, so each call works from its arguments
 * and the services it reaches; no data is kept between calls.
 */
@Stateless
public class TrackerHelperBean implements TrackerHelper {


    /**
     * Loads and creates Tracker entities and runs the list, summary, effort-field and status-value
     * queries behind the listing methods.
     */
    @Inject
    TrackerRepository trackerRepository;

    /**
     * Reaches Artifact entities for the bulk update of a new dropdown column, for paging through a
     * folder when a field is deleted, and for resetting rank on a move between projects.
     */
    @Inject
    ArtifactRepository artifactRepository;
    
    /**
     * Read only when trackers are moved from a unit to that unit's base unit.
     */
    @Inject
    TrackerUnitRepository trackerUnitRepository;

    /**
     * Rows that tie artifacts to multiselect values and user field values; they are removed when
     * their field is deleted or when an artifact is moved.
     */
    @Inject
    ArtifactMultiSelectRepository artifactMultiSelectRepository;

    /**
     * Role filters on fields; deleteTracker removes those of the tracker's assignedTo field.
     */
    @Inject
    FieldRoleFilterRepository fieldRoleFilterRepo;

    /**
     * Creates, reads, edits, copies and deletes field definitions and resolves field value keys by
     * value text.
     */
    @EJB
    private FieldService fieldService;

    /**
     * Reads and writes a tracker's auto-assign mode and its value-to-user assignments.
     */
    @Inject
    AutoAssignHelperBean autoAssignHelper;

    /**
     * Reads and writes artifacts: DO loading, field value setters that take entity plus field,
     * assignee changes and artifact creation for template copies.
     */
    @Inject
    ArtifactHelperBean artifactHelper;
    
    /**
     * Drops an artifact's ranks when it moves to another project.
     */
    @Inject
    ArtifactRankHelperBean artifactRankHelperBean;
    
    /**
     * Supplies a project's unit system; getTrackerData uses the base unit of its first entry for
     * trackers that have no unit.
     */
    @Inject
    TrackerUnitsHelperBean trackerUnitsHelper;

    /**
     * Finds artifacts touched by a status value-class change, counts dependency violations, and
     * lists dependencies to copy with template items.
     */
    @Inject
    ArtifactDependencyHelperBean artifactDependencyHelper;

    /**
     * Reads the status field of source and target tracker while copying template settings.
     */
    @Inject
    FieldHelperBean fieldHelperBean;

    /**
     * Roles, clusters and operations; used to copy a tracker's permissions and to map field role
     * filters between projects.
     */
    @EJB
    RBACService rBACService;

    /**
     * Checks the planning folder rule for a move and returns the planning folder the moved
     * artifact ends up in.
     */
    @EJB
    PlanningFolderService planningService;

    /**
     * Layout entries of a tracker: created for new trackers, deleted with a field, copied when
     * cloning.
     */
    @EJB
    FolderLayoutService folderLayoutService;

    /**
     * Reindexes a tracker's contents after a field is deleted.
     */
    @EJB
    SearchService searchService;

    /**
     * Generic folder, project and item operations, plus the current transaction key that scopes
     * folder locks.
     */
    @EJB
    CoreService coreService;

    /**
     * Answers the single-tracker view permission check in getTrackerSummary.
     */
    @EJB
    AccessControlService accessControlService;

    /**
     * Holds the template object map, read under the key source project guid followed by target
     * project guid.
     */
    @EJB
    CacheService cacheService;

    /**
     * Saves copied artifacts and creates dependencies between copies.
     */
    @EJB
    TrackerService trackerService;

    /**
     * Gives the root URL for links in notification emails and the file storage location for copied
     * attachments.
     */
    @Inject
    ConfigurationHelperBean configurationHelperBean;

    /**
     * Sends the templated notification emails for field added, modified and deleted.
     */
    @EJB
    MessagingService messagingService;

    /**
     * Lists users subscribed to tracker updates and tells whether a user wants copies of their own
     * changes.
     */
    @EJB
    MonitoringService monitoringService;

    /**
     * Lists an artifact's attachments when items are copied between projects.
     */
    @EJB
    AttachmentService attachmentService;

    /**
     * Deletes release relationships of an artifact that leaves its project.
     */
    @EJB
    private RelationshipService relationshipService;
    
    /**
     * Gives the current user, whose name owns folder locks and appears in emails.
     */
    @EJB
    private AuthenticationService authenticationService;
    
    /**
     * Finds and creates folder preferences when a tracker is cloned.
     */
    @Inject
    private FolderPreferenceRepository fPrefRepo;
    
    @EJB
    private FrsService frsService;

    /**
     * Resolves tag names and rewrites tag mappings when artifacts move.
     */
    @EJB
    private TagService tagService;

    /**
     * Passed as the row limit when listing a tracker's artifacts for a template copy.
     */
    private static final int NO_LIMIT = -1;

    /**
     * Accepted icon file names: the whole string must be icon_, two digits, .png; e.g. icon_07.png
     * passes, icon_7.png and icon_07.png.bak do not.
     */
    private final static String smIconPatternString =
            "^icon_[\\d]{2}\\.png$";

    /**
     * Compiled once and case-insensitive, so ICON_07.PNG also passes.
     */
    private static final Pattern smIconPattern = Pattern.compile(smIconPatternString,
            Pattern.CASE_INSENSITIVE);

    /**
     * Auto-assign mode given to every tracker made through createTrackerFolderWithoutFields;
     * cloning may change it afterwards.
     */
    private final static AutoAssignField smDefaultAutoAssignField = AutoAssignField.NONE;

    /**
     * Creates the project's tracker application folder under the root folder only when no folder
     * of that name exists there, so repeated calls create it once; projectKey is not read.
     */
    @Override
    public void initialize(ProjectKey projectKey, FolderKey rootFolderKey) {
        try {
            String folderName = TrackerApplication.getApplicationFolderName();
            if (!coreService.doesFolderExist(rootFolderKey, folderName)) {
                // The new folder's key comes from TfKeyGenerator.generateOldWay for the
                // TrackerAppFolderKey type; title and description are fixed texts.
                coreService.createFolderExtension(TfKeyGenerator
                        .generateOldWay(TrackerAppFolderKey.class), rootFolderKey,
                        folderName, "Trackers",
                        "Tracker application folder.",
                        TrackerAppFolderType.getType());
            }
        } catch (NoSuchObjectException f) {
            // Each checked failure is rethrown as the unchecked SfSystemException, so this method
            // declares none.
            throw new SfSystemException(f);
        } catch (ObjectAlreadyExistsException f) {
            throw new SfSystemException(f);
        } catch (InvalidNameException f) {
            throw new SfSystemException(f);
        }
    }

    /**
     * Creates the tracker folder, then the standard field set and three layout entries, then
     * returns the reloaded tracker after a create event.
     */
    @Override
    public TrackerDO createTrackerFolder(ProjectKey projectKey,
            String folderName, String folderTitle, String folderDescription,
            String icon, TrackerUnitKey trackerUnitId, boolean autosumForeignChildren)
            throws ObjectAlreadyExistsException, InvalidNameException,
            NoSuchObjectException {

        // After this call the entity, folder and folder extension exist; every field below is
        // attached to the returned key.
        TrackerDO tracker = createTrackerFolderWithoutFields(projectKey,
                folderName, folderTitle, folderDescription, icon, trackerUnitId, autosumForeignChildren);
        TrackerKey trackerKey = tracker.key();

        try {
            // add default set of fields

            // "group" field:
            String[] groupValues = new String[] {};
            // Built-in fields are created with a null member name; elsewhere in this class a null
            // member name is what marks a field as built-in, so deleteField refuses it and
            // getCustomFieldMap keeps it.
            fieldService.createDropdownField(trackerKey, "group", null, "String",
                    false, false, false, groupValues, null, null,
                    new UserSessionKey[] {});

            // "status" field:
            String[] statusValues = new String[] { "Open", "Closed", "Pending" };
            // Classes pair by index with statusValues: Open goes to class Open, Closed to Close,
            // Pending to Open; setFieldData later accepts only the classes Open and Close.
            String[] statusValueClasses = new String[] { "Open", "Close",
                    "Open" };
            // Status is the only field here whose first flag is true; setFieldData refuses any
            // status edit that is not required.
            fieldService.createDropdownWithClassField(trackerKey, "status", null,
                    "String", true, false, false, statusValues,
                    statusValueClasses, "Open", "Open", null,
                    new UserSessionKey[] {});
            // "category" field:
            String[] categoryValues = new String[] {};
            fieldService.createDropdownField(trackerKey, "category", null,
                    "String", false, false, false, categoryValues, null, null,
                    new UserSessionKey[] {});

            // "customer" field:
            String[] customerValues = new String[] {};
            fieldService.createDropdownField(trackerKey, "customer", null,
                    "String", false, false, false, customerValues, null, null,
                    new UserSessionKey[] {});
            // create "priority" field:
            String[] priorityValues = Arrays.toString ( TrackerConstants.PRIORITY_DEFAULT_ARRAY )
                    .replaceAll ( "[\\[\\]]", "" ).split ( ", " );
            fieldService.createDropdownField(trackerKey, "priority", null,
                    "String", false, false, false, priorityValues,
                    String.valueOf(4), null, new UserSessionKey[] {} );
            // "team" field:
            fieldService.createFolderField(trackerKey, "team", "String", false, false,
                    false, null, new UserSessionKey[] {});

            // "assignedTo" field:
            fieldService.createUserDropDownField(trackerKey, "assignedTo", null, 1,
                    "SfUser", false, false, false, "user_edit_permission",
                    new UserKey[] {}, null, new UserSessionKey[] {});

            // "planningFolder" field:
            fieldService.createFolderField(trackerKey, "planningFolder",
                    "FolderPath", false, false, false, null,
                    new UserSessionKey[] {});

            // "reportedInRelease" field:
            fieldService.createDropdownField(trackerKey, "reportedInRelease", null,
                    "FolderPath", false, false, false, null, null, null,
                    new UserSessionKey[] {});

            // "resolvedInRelease" field:
            fieldService.createDropdownField(trackerKey, "resolvedInRelease", null,
                    "FolderPath", false, false, true, null, null, null,
                    new UserSessionKey[] {});

            // "autosumming" field:
            fieldService.createDropdownField(trackerKey, "autosumming", null,
                    "Boolean", false, false, false, new String[] { "true",
                            "false" }, "false", null, new UserSessionKey[] {});

            // "estimatedEffort" field:
            fieldService.createTextField(trackerKey, "estimatedEffort", null, 5, 1,
                    "Integer", false, false, false, null, null, null,
                    new UserSessionKey[] {});

            // "remainingEffort" field:
            fieldService.createTextField(trackerKey, "remainingEffort", null, 5, 1,
                    "Integer", false, false, false, null, null, null,
                    new UserSessionKey[] {});

            // "actualEffort" field:
            fieldService.createTextField(trackerKey, "actualEffort", null, 5, 1,
                    "Integer", false, false, true, null, null, null,
                    new UserSessionKey[] {});

            // create "autoSummingPoints" field:
            fieldService.createDropdownField(trackerKey, "autoSummingPoints", null,
                    "Boolean", false, false, false, new String [] {"false", "true"},
                    "false", null, new UserSessionKey[] {});

            // create "points" field:
            fieldService.createTextField(trackerKey, "points", null,
                    5, 1, "Integer", false, false, false, null, null,
                    null, new UserSessionKey[] {} );

            // The column separator layout entry comes first; its display order is the base for the
            // two system-defined entries that follow.
            FolderLayoutDO layoutDO = folderLayoutService.createFolderLayout(
                    trackerKey, null, "columnSeparator", null,
                    "separator", new UserSessionKey[] {});

            // nextIndex++ places comment at base+1 and attachment at base+2; e.g. a separator at
            // 12 gives comment 13 and attachment 14.
            int nextIndex = layoutDO.getDisplayOrder() + 1;
            folderLayoutService.createFolderLayout(trackerKey, null,
                    "comment", null, nextIndex++,
                    "systemdefined", new UserSessionKey[] {});
            folderLayoutService.createFolderLayout(trackerKey, null,
                    "attachment", null, nextIndex,
                    "systemdefined", new UserSessionKey[] {});

            // Reloaded after all fields exist, so the event and the caller see the complete
            // tracker.
            TrackerDO trackerData = getTrackerData(trackerKey);
            FolderEvent.notifyCreate(trackerData);
            return trackerData;
        } catch (FieldValueAlreadyExistsException f) {
            // Each field-creation failure becomes SfSystemException; the method itself declares
            // only the folder-creation exceptions.
            throw new SfSystemException(f);
        } catch (FieldValueRequiredException f) {
            throw new SfSystemException(f);
        } catch (InvalidFieldValueException f) {
            throw new SfSystemException(f);
        } catch (InvalidDefaultFieldValueException f) {
            throw new SfSystemException(f);
        } catch (DisabledAndRequiredException f) {
            throw new SfSystemException(f);
        } catch (FieldValueLengthException f) {
            throw new SfSystemException(f);
        } catch (CannotDisableFieldException f) {
            throw new SfSystemException(f);
        } catch (HiddenAndRequiredException f) {
            throw new SfSystemException(f);
        } catch (InvalidFieldPatternException f) {
            throw new SfSystemException(f);
        } catch (InvalidFieldUserFilterException f) {
            throw new SfSystemException(f);
        }
    }

    @Override
    public void deleteTracker(TrackerKey trackerKey)
            throws NoSuchObjectException {
        // The folder goes first; the role filters of its assignedTo field are then removed by
        // tracker guid.
        coreService.deleteFolder((FolderKey) trackerKey);
        // clean up the assignedTo field role filters of the deleted tracker
        fieldRoleFilterRepo.deleteByTrackerIdAndFieldName(trackerKey.getGuid(), "assignedTo");
    }

    /**
     * Reads the tracker because the delete event carries its data, so this has to run while the
     * tracker can still be read; an unknown key becomes SfSystemException.
     */
    @Override
    public void prepareForDeleteTracker(TrackerKey trackerKey, boolean projectDeleteContext) {
        TrackerDO trackerDO;
        try {
            trackerDO = getTrackerData(trackerKey);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        FolderEvent.notifyDelete(trackerDO, projectDeleteContext);
    }

    /**
     * Moves an artifact in a new transaction context: planning-folder check, field remap and
     * parent change, optional reassignment, then for a move between projects rank and release
     * reset.
     */
    @Override
    public ArtifactDO moveArtifact(ArtifactKey originArtifactKey,
            TrackerKey destinationTrackerKey, String newAssignedToUserName,
            SessionKey userSessionKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException,
            InvalidUsernameException, PlanningFolderRuleViolationException {

        try {
            // Binds a new transaction context to the session; the finally block clears it on every
            // exit, exceptions included.
            TransactionUtil tu = new TransactionUtil();
            tu.setContextInNewTransaction(userSessionKey);

            ArtifactDO originArtifactData = artifactHelper.getArtifactData(originArtifactKey);
            // false skips auto-assign data, which the move does not read.
            TrackerDO origDO = getTrackerData((TrackerKey)originArtifactData.getFolderId(), false);
            ProjectKey origProjectKey = origDO.getProjectId();
            ProjectDO origProjectData = coreService.getProjectData(origProjectKey, new UserSessionKey[] {});
            TrackerDO destDO = getTrackerData(destinationTrackerKey, false);
            ProjectKey destProjectKey = destDO.getProjectId();
            ProjectDO destProjectData = coreService.getProjectData(destProjectKey, new UserSessionKey[] {});
            // Rejects the move when the planning folder rule is broken and otherwise returns the
            // planning folder key to use in the target tracker.
            PlanningFolderKey resultingPlanningFolderKey =
                    planningService.assertPlanningFolderRuleForArtifactMove(
                            originArtifactData, destinationTrackerKey, new UserSessionKey[] {});

            // keep the team only when moving within the same project
            TeamKey teamKey = null;
            // Projects are compared by guid: same project keeps the artifact's team, another
            // project moves it with no team.
            if (origProjectData.getId().getGuid().equals(destProjectData.getId().getGuid())){
                teamKey = originArtifactData.getTeamId();
            }
            // first stage of the move: set parent and field values
            ArtifactDO movedArtifactData =
                    moveArtifactInternal(originArtifactData, destinationTrackerKey, resultingPlanningFolderKey, teamKey);

            // second stage of the move: change the assignedUser if applicable.
            String oldAssignedToUserName = originArtifactData.getAssignedTo();
            // Reassignment runs only for a non-null name that differs from the current one; null
            // keeps the assignee. moveArtifactInternal skips assignedTo, so this is the only place
            // it changes.
            if (newAssignedToUserName != null
                    && !newAssignedToUserName.equals(oldAssignedToUserName)) {
                try {
                    // The move keeps the artifact's key, so writing through the origin key changes
                    // the moved artifact.
                    artifactHelper.setAssignedUser(originArtifactData.key(),
                            newAssignedToUserName, null, false);
                } catch (InvalidFieldValueException e) {
                    throw new SfSystemException(e);
                }

                ArtifactDO reassignedArtifactData;
                try {
                    // A clone holds the new assignee so the update event can compare the moved
                    // state with the reassigned state.
                    reassignedArtifactData = (ArtifactDO) movedArtifactData.clone();
                    reassignedArtifactData.setAssignedTo(newAssignedToUserName);
                } catch (CloneNotSupportedException e) {
                    throw new SfSystemException(e);
                }

                // Cross-project branch of the reassignment path: same rank and release reset as
                // below, but the event also carries the assignee change.
                if (!origProjectData.getId().getGuid().equals(destProjectData.getId().getGuid()) ){
                    // delete any artifactrank for the original artifact
                    artifactRankHelperBean.deleteRanksForArtifact(originArtifactKey);
                    // After the rank rows are deleted the entity's own rank is set to 0.
                    Artifact artifact = artifactRepository.findById(originArtifactKey.getGuid());
                    artifact.setRank(0l);
                    // The boolean result is not needed here; the cleared release fields land in
                    // reassignedArtifactData and so show in the event.
                    moveReleaseValues(originArtifactData, reassignedArtifactData);
                }

                String comment = "Change made while moving an artifact.";
                // The before side is the moved data, so the event shows only the changes made
                // after the move itself.
                ItemEvent.notifyUpdate(movedArtifactData, reassignedArtifactData,
                        comment);
                // Finally: return
                return reassignedArtifactData;
            }
            // Same project with no reassignment: the move alone is the result.
            if (origProjectData.getId().getGuid().equals(destProjectData.getId().getGuid()) ){
                return movedArtifactData;
            }
            // moved across projects: reset the rank and the release values
            boolean isUpdated = false;
            try {
                // delete any artifactrank for the original artifact
                artifactRankHelperBean.deleteRanksForArtifact(originArtifactKey);
                Artifact artifact = artifactRepository.findById(originArtifactKey.getGuid());
                artifact.setRank(0l);
                // Clone, so the event's before side keeps the release values while the after side
                // has them cleared.
                ArtifactDO releaseUpdatedData = (ArtifactDO)movedArtifactData.clone();
                isUpdated = moveReleaseValues( originArtifactData, releaseUpdatedData);
                // An update event is sent only when a release value was actually cleared; the
                // cleared clone is returned either way.
                if (isUpdated ){
                    ItemEvent.notifyUpdate(movedArtifactData, releaseUpdatedData , "Change made while moving artifact");
                }
                return releaseUpdatedData;
            } catch (CloneNotSupportedException e) {
                throw new SfSystemException ( e );
            }
        } finally {
            // Runs on every path, including exceptions from the checks above.
            TransactionUtil tu = new TransactionUtil();
            tu.clearNewTransaction();
        }

    }

    /**
     * Adds a date flex field: exclusive folder lock, member name from the d series, creation, then
     * monitor email and tracker touch.
     */
    @Override
    public FieldDO addDateField(TrackerKey trackerKey, String fieldname,
            boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, String helpText)
            throws NoMoreFlexFieldsAvailableException,
            FieldValueAlreadyExistsException, FieldValueRequiredException,
            ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException,
            FieldValueLengthException, NoSuchObjectException,
            HiddenAndRequiredException {

        // Obtain the tracker data for lock check
        TrackerDO trackerData = getTrackerData(trackerKey, false);

        // Create a lock for the thread for adding a field.
        if (coreService.hasTransactionKey()) {
            // With a transaction key an exclusive lock on the tracker path is taken, tagged
            // add_field and owned by the current user's name (null with no user); without a key no
            // lock is taken.
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = (user != null) ? user.getUsername() : null;
            folderLockMgr.createExclusiveLock(transactionKey, trackerData
                    .getPath(), username, "add_field");
        }

        // get the next available member name for the FlexField
        String memberName = fieldService.getNextAvailableMemberName(trackerKey,
                "d",
                30, new UserSessionKey[] {});
        // create the date flex field
        FieldDO fieldDO = fieldService.createDateField(trackerKey, fieldname,
                memberName, isRequired, isDisabled, isHiddenOnCreate, helpText,
                new UserSessionKey[] {});
        // Notify monitoring users and touch the tracker
        addFieldCommon(trackerData, fieldname, null, null);
        // addFieldCommon has already emailed monitors and touched the tracker by now.
        return fieldDO;
    }

    /**
     * Same lock, create and notify order as addDateField, but capacity for a user flex field is
     * checked before creation.
     */
    @Override
    public FieldDO addUserField(TrackerKey trackerKey, String fieldname,
            int displaySize, boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, UserKey[] defaultUsers, String userFilter,
            String helpText) throws NoMoreFlexFieldsAvailableException,
            FieldValueAlreadyExistsException, FieldValueRequiredException,
            ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException,
            FieldValueLengthException, NoSuchObjectException,
            InvalidFieldUserFilterException, HiddenAndRequiredException {
        // Obtain the tracker data for lock check
        TrackerDO trackerData = getTrackerData(trackerKey);


        // Create a lock for the thread for adding a field.
        if (coreService.hasTransactionKey()) {
            // Same locking rule as in addDateField: keyed by transaction and tracker path, tagged
            // add_field.
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = (user != null) ? user.getUsername() : null;
            folderLockMgr.createExclusiveLock(transactionKey, trackerData
                    .getPath(), username, "add_field");
        }

        // Asks for room for one more USER-type flex field before createUserField; no member name
        // is chosen here.
        fieldService.canCreateFlexField(trackerKey,
                FieldDisplayType.USER.getValue(), new UserSessionKey[] {});
        // create the user flex field
        FieldDO resultingDO = fieldService.createUserField(trackerKey,
                fieldname, displaySize, isRequired, isDisabled,
                isHiddenOnCreate, userFilter, defaultUsers, helpText,
                new UserSessionKey[] {});
        // Notify monitoring users and touch the tracker
        addFieldCommon(trackerData, fieldname, null, null);

        // Default users are not part of the email; addFieldCommon is passed null for defaults and
        // values.
        return resultingDO;
    }

    /**
     * Dispatches on display type: dropdown and text get a member name from their series,
     * multiselect checks capacity, date hands everything to addDateField; any other type throws. A
     * new dropdown then fills its column for every existing artifact.
     */
    @Override
    public FieldDO addField(TrackerKey trackerKey, String fieldname,
            FieldDisplayType fieldDisplayType, int displaySize, int displayLines,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
            String[] fieldValues, String[] defaultValues, String helpText,
            FieldValueHierarchyHelper fvhh, String pattern)
            throws NoMoreFlexFieldsAvailableException,
            FieldValueAlreadyExistsException, FieldValueRequiredException,
            ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException,
            FieldValueLengthException, NoSuchObjectException,
            CannotDisableFieldException, InvalidFieldPatternException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // Obtain the tracker data for lock check
        TrackerDO trackerData = getTrackerData(trackerKey);

        // Create a lock for the thread for adding a field.
        if (coreService.hasTransactionKey()) {
            // Locking rule as in addDateField; taken before the display type is inspected, so even
            // an unsupported type takes the lock first.
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = (user != null) ? user.getUsername() : null;
            folderLockMgr.createExclusiveLock(transactionKey, trackerData
                    .getPath(), username, "add_field");
        }

        FieldDO resultingDO;

        // call addDropdownField, addMultiselectField, or addTextField, depending
        // on
        // the field type requested
        if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {
            // pick out default value
            String defaultValue;
            // A single-value field uses only the first default; e.g. {High, Low} gives High, and
            // null or an empty array gives no default.
            if (defaultValues == null || defaultValues.length == 0) {
                defaultValue = null;
            } else {
                defaultValue = defaultValues[0];
            }
            // Dropdown member names come from the fv series, text fields from text, date fields
            // from d in addDateField.
            String memberName = fieldService.getNextAvailableMemberName(trackerKey,
                    "fv",
                    30,
                    new UserSessionKey[] {} );
            // Created as a hierarchical field so fvhh can tie its values to a parent field's
            // values.
            resultingDO = fieldService.createHierarchicalField(trackerKey,
                    fieldname, memberName, "String", isRequired,
                    isDisabled, isHiddenOnCreate, fieldValues, defaultValue,
                    helpText, fvhh, new UserSessionKey[] {} );
        } else if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
            // pick out default value
            String defaultValue;
            if (defaultValues == null || defaultValues.length == 0) {
                defaultValue = null;
            } else {
                defaultValue = defaultValues[0];
            }
            String memberName = fieldService.getNextAvailableMemberName(trackerKey,
                    "text",
                    30, new UserSessionKey[] {} );
            resultingDO = fieldService.createTextField(trackerKey, fieldname,
                    memberName, displaySize, displayLines,
                    "String", isRequired, isDisabled, isHiddenOnCreate, defaultValue,
                    helpText, pattern, new UserSessionKey[] {} );
        } else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
            // Multiselect values are kept in ArtifactMultiselect rows, so only capacity is checked
            // and no member name is taken.
            fieldService.canCreateFlexField(trackerKey,
                    FieldDisplayType.MULTISELECT.getValue(),
                    new UserSessionKey[] {});
            // create the multiselect custom field
            resultingDO = fieldService.createMultiselectField(trackerKey,
                    fieldname, displayLines, "String", isRequired,
                    isDisabled, isHiddenOnCreate, fieldValues, defaultValues,
                    helpText, new UserSessionKey[] {});
        } else if (fieldDisplayType.equals(FieldDisplayType.DATE)) {
            // Returns at once: addDateField does its own lock, creation and notification, so the
            // column fill and addFieldCommon below do not run for dates.
            return addDateField(trackerKey, fieldname, isRequired, isDisabled,
                    isHiddenOnCreate, helpText);
        } else {
            // Any display type outside dropdown, text, multiselect and date aborts after the lock
            // has been taken but before anything is created.
            throw new SfSystemException(
                    "AddField called on unsupported FieldDisplayType: "
                            + fieldDisplayType);
        }

        // Existing artifacts get the key of the empty-string value in the new dropdown column, so
        // none of them is left without a value.
        if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {
            try {
                FieldValueKey fieldValueKey = fieldService
                        .getFieldValueKey(trackerKey, resultingDO.getName(), "",
                                new UserSessionKey[] {});
                // Column name is the member name, or the field name when the member name is null.
                String columnName = resultingDO.getMemberName() != null ? resultingDO
                        .getMemberName() : resultingDO.getName();
                // One bulk update per tracker guid sets the column for all its artifacts.
                artifactRepository.updateNewFlexFieldForAllArtifacts(trackerKey.getGuid(),
                        columnName, fieldValueKey.getGuid());
            } catch (SecurityException s) {
                // Failures from the bulk column update are rethrown unchecked.
                throw new SfSystemException(s);
            } catch (IllegalArgumentException a) {
                throw new SfSystemException(a);
            }
        }

        // Notify monitoring users and touch the tracker
        addFieldCommon(trackerData, fieldname, defaultValues, fieldValues);

        return resultingDO;
    }

    /**
     * Emails the tracker_field_added_notification to the tracker's monitors, then reloads and
     * touches the tracker so its modification data moves forward.
     */
    private void addFieldCommon(TrackerDO trackerData, String fieldname,
            String[] defaultValues, String[] fieldValues) {
        try {
            // The acting user fills lastModifiedBy and decides, through getMonitoringUserList,
            // whether they receive the email themselves.
            UserDO modifiedBy = authenticationService.getCurrentUserData(Boolean.FALSE,
                    new UserSessionKey[] {});
            UserList userList = getMonitoringUserList(trackerData, modifiedBy);
            // Template variables: tracker, project, time, actor, field name, default and allowed
            // values joined by commas, and a link to the tracker.
            Map context = new HashMap();
            context.put("originalFolder", trackerData);
            ProjectDO projectData = coreService.getProjectData(trackerData
                    .getProjectId(), new UserSessionKey[] {});
            context.put("project", projectData);
            context.put("time", trackerData.getLastModifiedDate());
            context.put("lastModifiedBy", modifiedBy.getFullName());
            context.put("fieldName", fieldname);
            // Values are joined with commas, e.g. {a, b} gives a,b; the date and user paths pass
            // null for both.
            context.put("defaultValue", StringUtil.join(defaultValues, ","));
            context.put("fieldValues", StringUtil.join(fieldValues, ","));
            // Link is the root URL, then /go/, then the tracker guid.
            String url = configurationHelperBean.getConfiguration()
                    .getRootUrl()
                    + "/go/" + trackerData.getId().getGuid();
            context.put("url", url);
            // A disabled template skips only the email; the touch below still runs.
            try {
                messagingService.sendTemplatedSystemEmail(userList,
                        "tracker_field_added_notification", context, null,
                        new UserSessionKey[] {});
            } catch (TemplateDisabledException e) {
            }

            // Reloaded without auto-assign data so the metadata write starts from the current
            // stored state.
            trackerData = this.getTrackerData(trackerData
                    .key(), false);
            touchTracker(trackerData);
        } catch (VersionMismatchException v) {
            // A stale version or an unknown tracker during the touch becomes SfSystemException.
            throw new SfSystemException(v);
        } catch (NoSuchObjectException n) {
            throw new SfSystemException(n);
        }

    }

    /**
     * Deletes a flex field: lock, refuse built-ins, drop layout and definition, clear every
     * artifact's value by display type, reindex, email monitors and touch the tracker.
     */
    @Override
    public void deleteField(FieldKey fieldKey) throws NoSuchObjectException,
            CannotDeleteFieldException {
        FieldDO fieldDO = fieldService.getFieldData(fieldKey, new UserSessionKey[] {} );

        // Create a lock for the thread for deleting a field.
        if (coreService.hasTransactionKey()) {
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = (user != null) ? user.getUsername() : null;
            // Lock keyed by transaction and the field's folder path; taken before the built-in
            // check so the check and deletion run under it.
            folderLockMgr.createExclusiveLock(transactionKey, fieldDO.getFolderPath(),
                    username, "add_field");
        }

        // A null member name marks a built-in field, which cannot be deleted.
        if (fieldDO.getMemberName() == null) {
            throw new CannotDeleteFieldException(fieldDO.getFolderPath(), fieldDO
                    .getName());
        }

        // Tracker data is read before deletion and used later for the email and the touch.
        TrackerDO trackerData = getTrackerData((TrackerKey) fieldDO
                .getFolderId());

        // delete the FolderLayout for the field
        folderLayoutService.deleteFolderLayout(fieldDO.getId().getGuid(),
                new UserSessionKey[] {});

        // delete the Field itself
        fieldService.deleteField(fieldKey, new UserSessionKey[] {});

        // delete all ArtifactMultiselect entries for this Field
        FieldDisplayType fieldDisplayType = fieldDO.getFieldDisplayType();
        try {
            // Multiselect values live in ArtifactMultiselect rows found by field id; each row is
            // removed.
            if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
                Collection artifactMultiselect = artifactMultiSelectRepository
                        .findByFieldId(
                                fieldDO.getId().getGuid());

                Iterator artifactMultiselectIterator = artifactMultiselect
                        .iterator();
                while(artifactMultiselectIterator.hasNext()) {
                    ArtifactMultiselect artifactMultiselect2 = (ArtifactMultiselect)artifactMultiselectIterator.next();
                    artifactMultiSelectRepository.remove(artifactMultiselect2);
                }
            } else if (fieldDisplayType.equals(FieldDisplayType.USER)) {
                // User field values are also ArtifactMultiselect rows, found by user field id.
                Collection artifactMultiselect = artifactMultiSelectRepository
                        .findByUserFieldId(
                                fieldDO.getId().getGuid());

                Iterator artifactMultiselectIterator = artifactMultiselect
                        .iterator();
                while(artifactMultiselectIterator.hasNext()) {
                    ArtifactMultiselect artifactMultiselect2 = (ArtifactMultiselect)artifactMultiselectIterator.next();
                    artifactMultiSelectRepository.remove(artifactMultiselect2);
                }
            } else if(fieldDisplayType.equals(FieldDisplayType.DATE)) {
                // set the value of the date field to null for all the items in the folder.
                FolderPath trackerPath = fieldDO.getFolderPath();
                // Date values are cleared page by page: offsets 0, 500, 1000 and so on until a
                // page comes back empty.
                int offset = 0;
                Collection allArtifacts;
                while((allArtifacts = artifactRepository.findArtifactsInFolder(trackerPath
                                .getProjectPathString(), trackerPath
                                .getFolderPathString(), offset, 500)).size()>0) {
                    Iterator iterator = allArtifacts.iterator();
                    while(iterator.hasNext()) {
                        Object object = iterator.next();
                        Artifact artifact = (Artifact) object;
                        try{
                            Class artifactClass = artifact.getClass();
                            // Setter name comes from the member name, e.g. member d3 gives
                            // setD3(Date); reflection is needed because the column is known only
                            // at run time.
                            Method setter = artifactClass.getDeclaredMethod("set" + Character.toUpperCase( fieldDO.getMemberName().charAt(0)) + (fieldDO.getMemberName().substring(1)), new Class[]{Date.class});
                            // An argument array holding one null passes null as the date.
                            setter.invoke(artifact, new Object[]{null});
                        } catch(NoSuchMethodException nse) {
                            // An absent setter or a failing call aborts the deletion with the
                            // member name and artifact id.
                            throw new SfSystemException( "Failed to set null value for field : " + fieldDO.getMemberName() + " for artifact : " + artifact.getId() , nse);
                        } catch(InvocationTargetException ite) {
                            throw new SfSystemException( "Failed to set null value for field : " + fieldDO.getMemberName() + " for artifact : " + artifact.getId() , ite);
                        } catch(IllegalAccessException iae) {
                            throw new SfSystemException( "Failed to set null value for field : " + fieldDO.getMemberName() + " for artifact : " + artifact.getId() , iae);
                        }
                        // Each artifact is flushed and detached after its change, so only the
                        // artifact in hand stays managed.
                        artifactRepository.getEntityManager().flush();
                        artifactRepository.getEntityManager().detach(artifact);
                    }
                    // Offset moves on by the page size of 500.
                    offset = offset + 500;
                }
            } else {
                FolderPath trackerPath = fieldDO.getFolderPath();
                int offset = 0;
                Collection allArtifacts;
                while((allArtifacts = artifactRepository.findArtifactsInFolder(trackerPath
                        .getProjectPathString(), trackerPath
                        .getFolderPathString(), offset, 500)).size()>0) {
                    Iterator interator = allArtifacts.iterator();
                    while (interator.hasNext()) {
                        Object object = interator.next();
                        Artifact artifact = (Artifact) object;
                        // Other flex types are cleared through BeanUtils by property name, e.g.
                        // member text2 sets property text2 to null.
                        BeanUtils.setProperty(artifact, fieldDO.getMemberName(), null);
                        artifactRepository.getEntityManager().flush();
                        artifactRepository.getEntityManager().detach(artifact);
                    }
                    offset = offset + 500;
                }
            }
        } catch (SecurityException s) {
            // Reflection failures while clearing values become SfSystemException.
            throw new SfSystemException(s);
        } catch (IllegalAccessException i) {
            throw new SfSystemException(i);
        } catch (IllegalArgumentException i) {
            throw new SfSystemException(i);
        } catch (InvocationTargetException i1) {
            throw new SfSystemException(i1);
        }

        // Update folder and artifact indexes
        try {
            // Reindexes the tracker's contents now that the field and its values are gone.
            searchService.indexFolderContents(trackerData.key(), new UserSessionKey[] {} );

            // Same email steps as addFieldCommon, with template tracker_field_deleted_notification
            // and no value lists in the context.
            UserDO modifiedBy = authenticationService.getCurrentUserData(Boolean.FALSE,
                    new UserSessionKey[] {} );
            UserList userList = getMonitoringUserList(trackerData, modifiedBy);
            Map context = new HashMap();
            context.put("originalFolder", trackerData);
            ProjectDO projectData = coreService.getProjectData(trackerData
                    .getProjectId(), new UserSessionKey[]{});
            context.put("project", projectData);
            context.put("time", trackerData.getLastModifiedDate());
            context.put("lastModifiedBy", modifiedBy.getFullName());
            context.put("fieldName", fieldDO.getName());
            String url = configurationHelperBean.getConfiguration()
            .getRootUrl()
            + "/go/" + trackerData.getId().getGuid();
            context.put("url", url);
            // A disabled template skips only the email.
            try {
                messagingService.sendTemplatedSystemEmail(userList,
                        "tracker_field_deleted_notification", context, null,
                        new UserSessionKey[] {});
            } catch (TemplateDisabledException e) {
            }
            // Touch comes last, after the email.
            touchTracker(trackerData);
        } catch (VersionMismatchException ve) {
            throw new SfSystemException(ve);
        }

    }

    /**
     * Returns the users subscribed to update on the tracker; unless the actor wants copies of
     * their own changes, every row with the actor's username is removed.
     */
    private UserList getMonitoringUserList(final TrackerDO trackerData,
            UserDO modifiedBy) {
        UserList userList = null;
        final String username = modifiedBy.getUsername();
        try {
            userList = monitoringService.getMonitoringSubscriptionsByObject(
                    trackerData, "update",
                    new UserSessionKey[] {});

            if (!monitoringService.shouldCcSelf(username,
                    new UserSessionKey[] {})) {
                // remove the current user from the CC list.
                Iterator iterator = userList.iterator();
                // Iterator.remove is used so rows can be dropped while the list is walked; all
                // matching rows go, not just the first.
                while (iterator.hasNext()) {
                    UserRow userRow = (UserRow) iterator.next();
                    if (userRow.getUsername().equals(username)) {
                        iterator.remove();
                    }

                }
            }
        } catch (NoSuchObjectException n) {
            // An unknown tracker or user becomes SfSystemException.
            throw new SfSystemException(n);
        }
        return userList;
    }

    @Override
    public TrackerDO getTrackerData(TrackerKey trackerKey)
            throws NoSuchObjectException {
        // Default lookup includes auto-assign data and the planning-tool flag.
        return getTrackerData(trackerKey, true);
    }

    @Override
    public TrackerDO getTrackerData(TrackerKey trackerKey, boolean addAutoAssignInfo)
            throws NoSuchObjectException {
        // Loads the entity by guid and converts it; with false the auto-assign data and
        // planning-tool flag are left unset.
        Tracker tracker = trackerRepository.findById(trackerKey.getGuid());
        return getTrackerData(tracker, addAutoAssignInfo);
    }

    @Override
    public Map getCustomFieldMap(TrackerKey trackerKey)
            throws NoSuchObjectException {
        // Keeps only fields with a null member name, the built-in fields, keyed by field name in a
        // HashMap, so order is not kept.
        FieldDO[] fields = fieldService.getAllFields(trackerKey, new UserSessionKey[] {} );
        Map fieldMap = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            FieldDO fieldDO = fields[i];
            if(fieldDO.getMemberName() == null) {
                fieldMap.put(fieldDO.getName(), fieldDO);
            }
        }
        return fieldMap;
    }

    @Override
    public Map<String, FieldDO> getFlexFieldMap(TrackerKey trackerKey) 
            throws NoSuchObjectException {
        // Keeps only fields with a member name, the flex fields.
        FieldDO[] fields = fieldService.getAllFields(trackerKey, new UserSessionKey[] {} );
        return populateFlexFieldMap(fields);        
    }
    
    private Map<String, FieldDO> populateFlexFieldMap(FieldDO[] fields) {
        // LinkedHashMap keeps the order getAllFields returned; a later field with the same name
        // replaces the earlier one in its place.
        Map<String, FieldDO> fieldMap = new LinkedHashMap<String, FieldDO>();
        for (int i = 0; i < fields.length; i++) {
            FieldDO fieldDO = fields[i];
            if(fieldDO.getMemberName() != null) {
                fieldMap.put(fieldDO.getName(), fieldDO);
            }
        }
        return fieldMap;
    }

    private TrackerDO getTrackerData(Tracker tracker)
            throws NoSuchObjectException {
        // Entity-based lookup with auto-assign data, used around updates.
        return getTrackerData(tracker, true);
    }

    /**
     * Converts from legacy Tracker to TrackerDO.
     *
     * @param tracker
     * @param addAutoAssignInfo
     * @return tracker data
     * @throws NoSuchObjectException
     */
    private TrackerDO getTrackerData(Tracker tracker, boolean addAutoAssignInfo)
            throws NoSuchObjectException {
        // Builds a fresh DO on each call, so callers may change the result without touching stored
        // data.
        TrackerDO trackerData = new TrackerDO();
        TrackerKey trackerKey = new TrackerKey(tracker.getId());

        // Copy the data from this folder into trackerdo
        try {
            // Folder data such as path, project, titles and dates come from the core folder first.
            coreService.copyFolderData(trackerData, coreService.getFolderHandle(trackerKey));
        } catch (NoSuchObjectException n) {
            throw new SfSystemException(n);
        }

        // Auto-assignments and the planning-tool flag are filled only when asked for.
        if (addAutoAssignInfo == true) {
            // Get auto assignment info and set it in trackerdo
            AutoAssignDO autoAssignDO = autoAssignHelper
                    .getAutoAssignments(trackerKey);
            trackerData.setAutoAssignments(autoAssignDO);

            // set the planning tool enabled field
            trackerData.setIsPlanningToolEnabled(tracker
                                .getPlanningToolEnabled());
        }

        // set the planning tool field
        if (tracker.getPlanningToolField() == null) {
            // No planning tool field on the entity gives null; otherwise the field is loaded by
            // its stored guid.
            trackerData.setPlanningToolField(null);
        } else {
            // Do setPlanningToolField
            FieldDO field = fieldService.getFieldData(new FieldKey(tracker
                .getPlanningToolField()), new UserSessionKey[] {});
            trackerData.setPlanningToolField(field);
        }

        // set the tracker icon
        trackerData.setIcon(tracker.getIcon());

        // set the effort disable fields
        trackerData
                .setRemainingEffortDisabled(tracker.getRemainingEffortDisabled());
        trackerData
                .setActualEffortDisabled(tracker.getActualEffortDisabled());
        trackerData
                .setEstimatedEffortDisabled(tracker.getEstimatedEffortDisabled());
        // Points and the three effort disable flags are copied straight from the entity.
        trackerData.setPointsDisabled ( tracker.getPointsDisabled() );

        trackerData.setAutosumForeignChildren(tracker.getAutosumForeignChildren());

        // A tracker with no unit is given the base unit of the project's first unit system; the
        // guid is set on the entity itself, not only on the returned data.
        if(tracker.getTrackerUnitId() == null) {
            TrackerUnitDO trackerUnitDO = trackerUnitsHelper.getUnitSystem( trackerData.getProjectId() ).get(0);
            tracker.setTrackerUnitId ( trackerUnitDO.getBaseUnitId().getGuid() );
        }
        // By here the entity always has a unit guid.
        trackerData.setTrackerUnitId(new TrackerUnitKey(tracker
                .getTrackerUnitId()));
        // Everything is now good. Return the data.
        return trackerData;
    }

    /**
     * Calls through to {@link #setTrackerData(TrackerDO, boolean)} without
     * suppressing the event notification.
     */
    @Override
    public void setTrackerData(TrackerDO trackerData)
            throws VersionMismatchException, NoSuchObjectException,
            InvalidUsernameException, PlanningToolFieldMissingException {
        // The two-argument form with events on.
        setTrackerData(trackerData, false);
    }

    /**
     * @param trackerData updated tracker data
     * @param suppressEventNotification
     *        If true, no event will be fired as
     *        part of this method.
     */
    @Override
    public void setTrackerData(TrackerDO trackerData, boolean suppressEventNotification)
            throws VersionMismatchException, NoSuchObjectException,
            InvalidUsernameException, PlanningToolFieldMissingException {
        // Entity and its before-state DO are loaded ahead of any change so the update event can
        // compare before and after.
        Tracker tracker = getTracker(trackerData.key());
        // original data for the event
        TrackerDO originalDO = getTrackerData(tracker);

        // Generic folder metadata is written through the core service before the tracker-specific
        // columns.
        coreService.setFolderMetaData(trackerData);
        // Set the planning tool attributes for the Tracker.
        String planningToolFieldID = null;

        // Enabling the planning tool with no planning tool field throws; with a field given, its
        // guid is stored whether or not the tool is enabled.
        if (trackerData.getPlanningToolField() == null) {
           if (trackerData.getIsPlanningToolEnabled()) {
              throw new PlanningToolFieldMissingException() ;
           }
        } else {
           planningToolFieldID = trackerData.getPlanningToolField().key()
                  .getGuid();
        }
        // Only setters run on the loaded entity; no save call appears in this method.
        tracker.setPlanningToolField(planningToolFieldID);
        tracker.setPlanningToolEnabled(trackerData.getIsPlanningToolEnabled());
        tracker.setAutosumForeignChildren(trackerData.getAutosumForeignChildren());
        
        String icon = trackerData.getIcon();
        // Icon is checked before it is stored; an empty icon skips the check and is stored as
        // given.
        validateIconFormat(icon);
        tracker.setIcon(icon);
        
        // A null unit clears the stored unit; the next getTrackerData then gives the project's
        // default base unit.
        if(trackerData.getTrackerUnitId() != null) {
        tracker.setTrackerUnitId(trackerData.getTrackerUnitId().getGuid());
        }
        else
        {
            tracker.setTrackerUnitId(null);
        }
        
            // Set AutoAssign attributes for the Tracker.
            autoAssignHelper.setAutoAssignments(trackerData.key(), trackerData
                    .getAutoAssignments());
        
        // Get the updated DO for the event.
        TrackerDO updatedDO = getTrackerData(tracker);

        // With suppressEventNotification true the data is still written; only the event is
        // skipped.
        if ( !suppressEventNotification ){
            // notify listeners that the folder has changed.
            FolderEvent.notifyUpdate(originalDO, updatedDO);
        }
    }

    /**
     * Validates the specified tracker icon against the expected pattern.
     *
     * @param iconValue tracker icon
     * @throws NoSuchObjectException if Tracker Icon pattern is not matched
     */
    private void validateIconFormat(String iconValue)
            throws NoSuchObjectException {
        // Values StringUtil.isEmpty accepts skip the check; others must match the whole pattern,
        // e.g. icon_12.png passes and icon12.png throws NoSuchObjectException naming the pattern.
        if (!StringUtil.isEmpty(iconValue)) {
            Matcher matchedIcon = smIconPattern.matcher(iconValue);

            if (!matchedIcon.matches()) {
                throw new NoSuchObjectException(
                        "Tracker Icon " + iconValue +
                            " does not match accepted pattern " +
                        smIconPatternString);
            }
        }
    }

    @Override
    public void setEffortFieldsDisableData(TrackerKey trackerKey,
            boolean isDisableAction, boolean estimatedEffortDisabled,
            boolean actualEffortDisabled, boolean remainingEffortDisabled) {
        Tracker tracker = null;
        try {
            tracker = getTracker(trackerKey);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // Only the first true selector applies, checked in the order estimated, actual, remaining;
        // e.g. (disable=true, true, true, false) disables estimated effort only. isDisableAction
        // is the value written, so false enables again.
        if (estimatedEffortDisabled) {
            tracker.setEstimatedEffortDisabled(isDisableAction);
        } else if (actualEffortDisabled) {
            tracker.setActualEffortDisabled(isDisableAction);
        } else if (remainingEffortDisabled) {
            tracker.setRemainingEffortDisabled(isDisableAction);
        }
    }

    @Override
    public void setPointsFieldDisableData(TrackerKey trackerKey,
            boolean isDisableAction) {
        Tracker tracker = null;
        try {
            tracker = getTracker(trackerKey);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // Writes isDisableAction straight into the points-disabled flag; an unknown tracker
        // becomes SfSystemException.
        tracker.setPointsDisabled(isDisableAction);
    }

    @Override
    public boolean isFieldValueInUse(TrackerKey trackerKey, String fieldname,
            String fieldValue) throws NoSuchObjectException {
        FieldDO fieldDO = fieldService.getFieldData(trackerKey, fieldname, new UserSessionKey[] {} );
        // Counts only artifacts that are not deleted; any match means the value is in use.
        List artifactList = getArtifactsWithFieldValue(fieldDO, fieldValue, QueryConstants.BOOLEAN_FALSE);
        return artifactList.size() == 0 ? false : true;
    }

    @Override
    public void resetDeletedArtifactsField(TrackerKey trackerKey,
            String fieldName, String fieldValue) throws FieldException,
            NoSuchObjectException {
        FieldDO fieldDO = fieldService.getFieldData(trackerKey, fieldName, new UserSessionKey[] {} );

        // Replacement keys: the field's default values, or if it has none the dropdown's ---
        // value, or an empty array if neither exists.
        FieldValueKey[] keys = getDefaultFieldValueKeys(fieldDO
                .getFieldValues());
        if (keys == null || keys.length == 0) {
            keys = getEmptyFieldValueKeys(fieldDO);
        }

        Artifact artifact;
        // BOOLEAN_TRUE selects deleted artifacts only, so live artifacts are left alone.
        List artifactList = getArtifactsWithFieldValue(fieldDO, fieldValue, QueryConstants.BOOLEAN_TRUE);
        for (Iterator iterator = artifactList.iterator(); iterator.hasNext();) {
            ArtifactKey id = (ArtifactKey) iterator.next();
            artifact = artifactRepository.find(id.getGuid());
            // An id from the query with no entity aborts with a bare SfSystemException.
            if(artifact == null) {
                throw new SfSystemException();
            }
            artifactHelper.setFieldValue(artifact, fieldDO, keys);
        }

    }

    @Override
    public AutoAssignField getAutoAssignField(TrackerKey trackerKey)
            throws NoSuchObjectException {
        Tracker tracker = getTracker(trackerKey);
        // The stored code's first character selects the AutoAssignField constant.
        return AutoAssignField.getAutoAssignField(tracker
                .getAutoAssignField().charAt(0));
    }

    /**
     * Edits a field under an exclusive lock: rename rules, status class and dependency checks,
     * priority limits, no-disable list and in-use checks run before the write; then optional
     * backfill, email and tracker touch.
     */
    @Override
    public void setFieldData(FieldDO fieldDO, FieldValueHierarchyHelper fvhh)
            throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, FieldValueRequiredException,
            NoSuchObjectException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException,
            CannotDisableFieldException, FieldValueInUseException,
            FieldValueLengthException, ObjectAlreadyExistsException,
            InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {

        // Obtain the tracker data for isFolderLocked check
        TrackerDO trackerData = getTrackerData((TrackerKey) fieldDO.getFolderId());

        // Create a lock for the thread for editing a field.
        if(coreService.hasTransactionKey()) {
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = (user != null)? user.getUsername() : null;
            // Lock keyed by transaction and tracker path, tagged edit_field; skipped without a
            // transaction key.
            folderLockMgr.createExclusiveLock(transactionKey, trackerData.getPath(), username, "edit_field");
        }

        // Get the original field data to checking if the name of the field is changed by the user
        FieldDO originalFieldDO = fieldService.getFieldData(fieldDO
                .key(), new UserSessionKey[] {});
        // A rename is allowed only for flex fields (non-empty member name) and only when no field
        // in the folder already has the new name.
        if (!originalFieldDO.getName().equals(fieldDO.getName())) {
            if (StringUtil.isEmpty(originalFieldDO.getMemberName())) {
                // Built-in fields keep their names.
                throw new FieldException(fieldDO.getFolderPath(), originalFieldDO
                        .getName());
            } else {
                try {
                    // verify unique name
                    Folder folder = (Folder) coreService.getFolderHandle(fieldDO
                            .getFolderId());
                    // Uniqueness is checked against the folder handle of the field's tracker.
                    if (fieldService.doesFieldExistInFolder(fieldDO.getName(),
                            folder)) {
                        // The exception carries the original field's guid.
                        throw new ObjectAlreadyExistsException(originalFieldDO
                                .getId().getGuid());
                    }
                } catch (NoSuchObjectException n) {
                    throw new SfSystemException(n);
                }
            }
        }

        // Status values for tracker can't be deleted, only the value class can be modified, and that too only
        // if there are no dependencies within that tracker. We have to create a lock on the artifacts to
        // be affected to avoid concurrent change on the Status.
        if (fieldDO.getName().equals("status")) {
            /*
             * First, we need to verify whether the changes made to the Status field values
             * are valid or not. For that object use class FieldDO to get the modified field value classes
             * Now verify if we can change the value class. For changing the value class make sure that
             * there are no predecessor-successor relationship with existing value classes.
             * Before changing them create a list of Artifacts for locking. Also we keep a counter for
             * any restricted changes. Then on the basis of that counter and the generated violations
             * we proceed with the transaction.
             */
            Map<String,FieldValueDO> valueToOriginalFieldValueDOMap = new HashMap<String, FieldValueDO>();
            // Original values indexed by text, so a changed class is found by value; a value
            // renamed in the same edit finds no match and is not seen as a class change.
            FieldValueDO[] originalFieldValues = originalFieldDO.getFieldValues();
            for (int j = 0;j < originalFieldValues.length;j++) {
                FieldValueDO originalFieldValue = originalFieldValues[j];
                valueToOriginalFieldValueDOMap.put(originalFieldValue.getValue(), originalFieldValue);
            }
            FieldValueDO[] fieldValues = fieldDO.getFieldValues();
            // Status must stay required; an edit that clears required fails here.
            if (!fieldDO.getIsRequired()) {
              throw new FieldException(fieldDO.getFolderPath(), fieldDO
                            .getName());
            }
            /*
             * We assume that Status field values only belongs to two types: "Open" and "Close".
             * So we can keep a check here, for adding changed values to the appropriate list.
             * At the same time check, if the list of field values contains a value other than either
             * "Open" or "Close" is found throw FieldException.
             */
            List<String> openToCloseValueIds = new ArrayList<String>();
            List<String> closeToOpenValueIds = new ArrayList<String>();
            // Each submitted status value is checked and sorted into one of two change lists.
            for (int i = 0; i < fieldValues.length; i++) {
                FieldValueDO fieldValue = fieldValues[i];
                // Every class must be exactly Open or Close; anything else throws naming the value
                // and its class.
                if (!"Open".equals(fieldValue
                      .getValueClass())
                      && !"Close"
                            .equals(fieldValue.getValueClass())) {
                   throw new FieldException(fieldDO.getFolderPath(), fieldDO
                         .getName(), fieldValue.getValue(), fieldValue
                         .getValueClass());
                } else {
                    /*
                     * If the field value is present in the value-class mapping table and the
                     * current value we are analyzing has a changed value class, then add it
                     * to the appropriate list for further processing.
                     */
                    FieldValueDO origValueDO = valueToOriginalFieldValueDOMap.get(fieldValue.getValue());
                    // A class change is recorded under the original value's guid by its old class,
                    // e.g. Pending going from Open to Close lands in openToCloseValueIds.
                    if (origValueDO != null && !origValueDO.getValueClass().equals(fieldValue.getValueClass())) {
                        String origId = origValueDO.getId().getGuid();
                        if ("Open".equals(origValueDO
                              .getValueClass())) {
                            openToCloseValueIds.add(origId);
                        } else {
                            closeToOpenValueIds.add(origId);
                        }
                    }
                }
            }

            // Artifacts affected by the class changes are locked with tag edit_status before the
            // dependency count, so two status edits cannot act on them at once; a lock held
            // elsewhere fails the edit with that lock's info.
            Set affectedArtifactIds =
                artifactDependencyHelper.getAffectedArtifactIdList(openToCloseValueIds, closeToOpenValueIds);
            try {
                // if we could register all the lock then only we can proceed with the actual metatstate change
                ItemLockManager.getInstance().createLocks(affectedArtifactIds, "edit_status");
            } catch (ItemLockException ile) {
                // The holder of the conflicting lock is reported through
                // DependencyViolationException.
                LockInfo lockInfo = ile.getLockInfo();
                throw new DependencyViolationException(lockInfo);
            }

            /*
             * Now, check if the dependencies of changed value ids are valid or not. If all is good
             * then proceed, else throw DependencyViolationException.
             */
            int violations =
                artifactDependencyHelper.validMetaStatusChange(openToCloseValueIds, closeToOpenValueIds);
            // Any positive violation count rejects the edit before anything is written.
            if (violations > 0) {
                throw new DependencyViolationException(violations);
            }
        } else if (fieldDO.getName().equals("priority")) {
            // Priority may change only its default; see validatePriorityField.
            validatePriorityField(originalFieldDO, fieldDO);

        }


        // Status, category, planningFolder, team and priority can never be disabled.
        if (fieldDO.getIsDisabled()
                && (fieldDO.getName().equals("status")
                        || fieldDO.getName().equals("category")
                        || fieldDO.getName().equals("planningFolder")
                        || fieldDO.getName().equals("team")
                        || fieldDO.getName().equals("priority")
                        ) ) {
            throw new CannotDisableFieldException(fieldDO.getFolderPath(), fieldDO
                    .getName());
        }

        // Original and submitted values are compared to find added, deleted, renamed and default
        // values for the email and the in-use check.
        FieldValueDO[] originalFieldValues = originalFieldDO.getFieldValues();
        FieldValueDO[] newFieldValues = fieldDO.getFieldValues();
        // check if the field values that are being deleted are in use by any
        // artifacts
        Set newValueKeys = new HashSet();
        // Added values by text, renamed values by old text, defaults by text.
        Set<String> newAddedFieldValues = new HashSet<String>();
        Map<String, String> newValues = new HashMap<String, String>();
        Set<String> defaultValues = new HashSet<String>();
        // newValueKeys holds the id of every submitted value, null for new ones; newValues maps an
        // existing id's string form to its submitted text.
        for (int i = 0; i < newFieldValues.length; i++) {
            FieldValueDO newFieldValue = newFieldValues[i];
            newValueKeys.add(newFieldValue.getId());

            if (newFieldValue.getIsDefault()) {
                defaultValues.add(newFieldValue.getValue());
            }
            // A null id marks a value added in this edit.
            if (newFieldValue.getId() == null) {
                newAddedFieldValues.add(newFieldValue.getValue());
            } else {
                // Keyed by the id's string form so original ids can be matched below.
                newValues.put(newFieldValue.getId().toString(), newFieldValue
                        .getValue());
            }
        }

        Set<String> deletedFieldValues = new HashSet<String>();
        Map<String, String> modifiedValues = new HashMap<String, String>();
        Boolean isOriginalDefaultValueExisted = Boolean.FALSE;
        // For each original value: an id not submitted means deleted; the same id with other text
        // means renamed; and any original default is noted.
        for (int i = 0; i < originalFieldValues.length; i++) {
            FieldValueDO originalFieldValue = originalFieldValues[i];
            String fieldName = originalFieldDO.getName();

            if (!newValueKeys.contains(originalFieldValue.getId())) {
                deletedFieldValues.add(originalFieldValue.getValue());
            }
            if (originalFieldValue.getIsDefault()) {
                isOriginalDefaultValueExisted = Boolean.TRUE;
            }
            // e.g. original id 7 with text Hi submitted as id 7 with text High gives
            // modifiedValues {Hi to High}.
            if (newValues.containsKey(originalFieldValue.getId().toString())) {
                if (!(newValues.get(originalFieldValue.getId().toString())
                        .equals(originalFieldValue.getValue()))) {
                    modifiedValues.put(originalFieldValue.getValue(), newValues
                            .get(originalFieldValue.getId().toString()));
                }
            }

            // If the field value that is being deleted is in use, then
            // FieldValueInUseException is thrown.
            if (!newValueKeys.contains(originalFieldValue.getId())
                    && isFieldValueInUse((TrackerKey) fieldDO.getFolderId(),
                            fieldName, originalFieldValue.getValue())) {
                // Deleting a value still held by any non-deleted artifact aborts the whole edit
                // before anything is written.
                throw new FieldValueInUseException(fieldDO.getFolderPath(),
                        fieldDO.getName(), originalFieldValue.getValue());
            }
        }

        // Use the new api to set field data api if we have parent field set, else use the
        // basic api
        if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)
                && fieldDO.getParentField() != null && fvhh != null) {
           // Hierarchy-aware write only for a dropdown that has a parent field and a helper;
           // otherwise the plain write.
           fieldService.setFieldDataWithHierarchy(fieldDO, fvhh,
                 new UserSessionKey[] {});
        } else {
           fieldService.setFieldData(fieldDO, new UserSessionKey[] {});
        }

        /*
         * If a dropdown field that was disabled is enabled again and is not
         * required, set the empty value on the artifacts that have no value
         * for it. Release fields are left out.
         */
        if (originalFieldDO.getIsDisabled() && !fieldDO.getIsDisabled()
                && !fieldDO.getIsRequired()
                && fieldDO.getFieldDisplayType().equals(
                        FieldDisplayType.DROPDOWN)
                && !fieldDO.getName().equals("reportedInRelease")       // do not do this, for reportedInRelease,
                && !fieldDO.getName().equals("resolvedInRelease")   ) { // or resolvedInRelease fields
            // Re-enabling an optional dropdown, release fields excluded, gives artifacts with no
            // value the empty-string value.
            updateUnassignedArtifactsWithNewFieldValue(fieldDO,
                    new String[] { "" });
        }
        
        // This collection will contain the differences between the old and new FieldDO
        Collection changes = originalFieldDO.auditableChanges(fieldDO);
        
        // Uses the tracker data read before the write, then the tracker is reloaded for the touch.
        setFieldDataCommon(trackerData, fieldDO, changes, newAddedFieldValues,
                deletedFieldValues, modifiedValues, defaultValues,
                isOriginalDefaultValueExisted);

        // Reload the tracker data after the change.
        trackerData = this.getTrackerData((TrackerKey) fieldDO.getFolderId(),
                false);

        // Touch failures become SfSystemException.
        try {
            // touch tracker after the change
            touchTracker(trackerData);
        } catch(VersionMismatchException ve) {
            throw new SfSystemException(ve);
        } catch (NoSuchObjectException ne) {
            throw new SfSystemException(ne);
        }
    }

    /**
     * This is to check that priority field has no changes other than the
     * default value.
     *
     * @param originalFieldDO
     * @param fieldDO
     * @throws FieldException
     * @throws InvalidFieldValueException
     */
    private void validatePriorityField(FieldDO originalFieldDO, FieldDO fieldDO)
            throws FieldException, InvalidFieldValueException {
        // Priority must stay shown on create, use 1 display line and display size 1, and keep its
        // values; only the default may change.
        if (fieldDO.getIsHiddenOnCreate()) {
            throw new FieldException(fieldDO.getFolderPath(),
                  fieldDO.getName(), "It cannot be hidden on create.");
        }
        // Display lines must be exactly 1.
        if (fieldDO.getDisplayLines() != 1) {
            throw new FieldException(fieldDO.getFolderPath(),
                  fieldDO.getName(), "'displayLine' for priority field must be 1.");
        }
        // Display size must be exactly 1.
        if (fieldDO.getDisplaySize() != 1) {
            throw new FieldException(fieldDO.getFolderPath(),
                  fieldDO.getName(), "'displaySize' for priority field must be 1.");
        }

        // Null value arrays on either side are refused as an attempt to change the values.
        if ( fieldDO.getFieldValues() == null || originalFieldDO.getFieldValues() == null ) {
            throw new FieldException(fieldDO.getFolderPath(),
                  fieldDO.getName(), "Field values for priority cannot be changed. " +
                  "Only it's default value can be changed.");
        }

        FieldValueDO[] originalFieldValues  = originalFieldDO.getFieldValues();
        FieldValueDO[] fieldValues 			= fieldDO.getFieldValues();
        
        if ((originalFieldValues != null) && (fieldValues != null)) {
            // Counts must match; the loop below then compares position by position, so a reorder
            // fails too.
            if( fieldDO.getFieldValues().length != originalFieldDO.getFieldValues().length ) {
    	        throw new FieldException(fieldDO.getFolderPath(),
    		            fieldDO.getName(), "Field values for priority cannot be changed. " +
    		            "Only it's default value can be changed.");
            }
        }
        // Values compared by text at each index; defaults are not compared.
        for ( int i=0; originalFieldValues != null && i < originalFieldValues.length; i++ ){
        	if (i < originalFieldValues.length) {
            	FieldValueDO originalFieldValueDO = originalFieldValues[i];
            	FieldValueDO fieldValueDO = fieldValues[i];
            	
	            // Any text difference at a position throws.
	            if ( !originalFieldValueDO.getValue().equals(fieldValueDO.getValue() )){
	            	throw new FieldException(fieldDO.getFolderPath(),
	                    fieldDO.getName(), "Field values for priority cannot be changed. " +
	                    "Only it's default value can be changed.");
	                }
        	}
        }

     }

    /**
     * Run through all of the transmission channels for a field change.
     *
     * @param trackerData
     * @param fieldData
     * @param changes
     * @param newAddedFieldValues
     * @param deletedFieldValues
     * @param modifiedValues
     * @param defaultValues
     * @param isOrigiDefValueExisted
     */
    private void setFieldDataCommon(final TrackerDO trackerData, FieldDO fieldData,
            Collection changes, Set<String> newAddedFieldValues,
            Set<String> deletedFieldValues, Map<String, String> modifiedValues,
            Set<String> defaultValues, Boolean isOrigiDefValueExisted) {

        // A dropdown that had a default and now has none reports None as its default value, so the
        // removal shows in the email.
        if ((isOrigiDefValueExisted && defaultValues.isEmpty())
                && fieldData.getFieldDisplayType().equals(
                        FieldDisplayType.DROPDOWN)) {
            defaultValues.add("None");
        }

        // Sends no email when the edit changed nothing: no audited changes and no added, deleted,
        // renamed or default values.
        if (!((changes == null || changes.isEmpty())
                && newAddedFieldValues.isEmpty() && deletedFieldValues.isEmpty()
                && modifiedValues.isEmpty() && defaultValues.isEmpty())) {
            try {
                // Recipients come from getMonitoringUserList, so the actor is left out unless they
                // want copies.
                UserDO modifiedBy = authenticationService.getCurrentUserData(Boolean.FALSE,
                        new UserSessionKey[] {} );
                UserList userList = getMonitoringUserList(trackerData, modifiedBy);
                Map context = new HashMap();
                context.put("changes", changes);
                context.put("originalFolder", trackerData);
                ProjectDO projectData = coreService.getProjectData(trackerData
                        .getProjectId(), new UserSessionKey[] {});
                // fieldNameKey is the object type name, a dot, then the field name.
                context.put("fieldNameKey", fieldData.getType()
                        .getObjectTypeName()
                        + "." + fieldData.getName());
                context.put("fieldName", fieldData.getName());
                context.put("field", fieldData);
                context.put("project", projectData);
                context.put("time", trackerData.getLastModifiedDate());
                context.put("newlyAddedFieldValues", StringUtil.join(
                        newAddedFieldValues.toArray(new String[] {}),
                        ","));
                context.put("deletedFieldValues", StringUtil.join(
                        deletedFieldValues.toArray(new String[] {}),
                        ","));
                // Renamed values go to the template as a map of old text to new text.
                context.put("modifiedValues", (Map) modifiedValues);
                context.put("defaultValues", StringUtil.join(defaultValues
                        .toArray(new String[] {}), ","));
                context.put("lastModifiedBy", modifiedBy.getFullName());
                String url = configurationHelperBean.getConfiguration()
                        .getRootUrl()
                        + "/go/" + trackerData.getId().getGuid();
                context.put("url", url);
                // A disabled template skips the email without error.
                try {
                    messagingService.sendTemplatedSystemEmail(userList,
                            "tracker_field_modified_notification", context,
                            null, new UserSessionKey[] {});
                } catch (TemplateDisabledException e) {
                }

            } catch (NoSuchObjectException n) {
                throw new SfSystemException(n);
            }

        }
    }

    @Override
    public List<String> getFieldDescendants(FieldDO fieldDO) {
        // Passed straight to the field service.
        return fieldService.getFieldDescendants(fieldDO, new UserSessionKey[] {});
    }

    /**
     * @param trackerId
     *                Id of tracker folder for which you want to find out if
     *                anyone is currently editing this tracker or not.
     * @return LockInfo if this tracker is being edited currently else null.
     * @throws NoSuchObjectException
     *                 If trackerId is invalid.
     */
    @Override
    public LockInfo getTrackerLockInfo(TrackerKey trackerId)
            throws NoSuchObjectException {
        // The path is resolved first, so an unknown tracker throws even when there is no
        // transaction key.
        FolderPath folderPath = coreService.getFolderPath(trackerId,
                new UserSessionKey[] {});
        // Locks are scoped by transaction key; without one there is nothing to look up and null is
        // returned.
        if (!coreService.hasTransactionKey()) {
            return null;
        } else {
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            FolderLock lock = folderLockMgr.folderLock(
                    transactionKey, folderPath, true);
            if (lock == null) {
                return null;
            }
            // The lock found for the tracker path gives its holder info; with no lock null is
            // returned.
            return lock.getLockInfo();
        }
    }

    /**
     * Ids of all values flagged default, in array order; an empty array when none are.
     */
    private FieldValueKey[] getDefaultFieldValueKeys(FieldValueDO[] fieldValues) {
        List result = new ArrayList();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            if (fieldValue.getIsDefault()) {
                result.add(fieldValue.getId());
            }
        }

        return (FieldValueKey[]) result.toArray(
                new FieldValueKey[result.size()]);
    }

    /*
     * This function returns the default values of the field that are not
     * empty. If the returned array is empty, then either there are no
     * default values or the default values are empty.
     */
    private FieldValueKey[] getDefaultFieldValueKeysForSingleSelection(
    		FieldValueDO[] fieldValues) {
    	// Uses key() rather than getId(), and leaves out defaults whose text is empty.
    	List<FieldValueKey> result = new ArrayList<FieldValueKey>();
    	for(FieldValueDO fieldValue :  fieldValues) {
    		String value  = fieldValue.getValue();
    		if(fieldValue.getIsDefault() && !StringUtil.isEmpty(value)) {
    			result.add(fieldValue.key());
    		}
    	}
    	return result.toArray(new FieldValueKey[result.size()]);
    }

    private FieldValueKey[] getEmptyFieldValueKeys(FieldDO fieldData) {
        // A dropdown resolves its --- value to a one-key array; if that value does not exist, or
        // the field is not a dropdown, an empty array results.
        if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)) {
            try {
                return new FieldValueKey[] { fieldService.getFieldValueKey(fieldData.getFolderId(),
                        fieldData.getName(), "---",
                        new UserSessionKey[] {})};
            } catch (InvalidFieldValueException i) {
                // do nothing
            } catch (NoSuchObjectException n) {
                throw new SfSystemException(n);
            }
        }
        return new FieldValueKey[0];
    }

    /**
     * Sets fields on items that are unassigned to given fieldvalue.
     */
    private void updateUnassignedArtifactsWithNewFieldValue(FieldDO fieldDO,
            Object[] newFieldValues) throws NoSuchObjectException,
            VersionMismatchException, FieldValueLengthException {

        // Chooses the lookup of artifacts without a value by display type, then writes
        // newFieldValues into each one and saves it through setArtifactData.
        DataList artifactsWithNullAndEmptyMultiselectValues;
        if ( fieldDO.getFieldDisplayType().equals ( FieldDisplayType.MULTISELECT ) ) {
            artifactsWithNullAndEmptyMultiselectValues = getArtifactsWithNullAndEmptyMultiselectValues ( fieldDO );
        } else if ( fieldDO.getFieldDisplayType().equals(FieldDisplayType.USER) ) {
            artifactsWithNullAndEmptyMultiselectValues = getArtifactsWithNullAndEmptyUserValues ( fieldDO );
        } else {
            artifactsWithNullAndEmptyMultiselectValues =
                getArtifactsWithNullAndEmptyDropdownOrCustomValues(fieldDO);
        }

        for ( final Iterator iter = ( (ArtifactList) artifactsWithNullAndEmptyMultiselectValues )
                .iterator(); iter.hasNext(); ) {

            // Each artifact is loaded as a full DO so every other field is saved unchanged.
            ArtifactRow artifactRow = (ArtifactRow) iter.next();
            ArtifactDO artifactDO = artifactHelper
                    .getArtifactData(artifactRow.getId());

            // Built-in fields take only the first new value as text; only status, category, group
            // and customer are handled and any other built-in throws.
            if (fieldDO.getMemberName() == null) {
                String newFieldValue = (String)newFieldValues[0];
                // Build-in dropdown fields
                if (fieldDO.getName().equals("status")) {
                    artifactDO.setStatus(newFieldValue);
                } else if (fieldDO.getName().equals("category")) {
                    artifactDO.setCategory(newFieldValue);
                } else if (fieldDO.getName().equals("group")) {
                    artifactDO.setGroup(newFieldValue);
                } else if (fieldDO.getName().equals("customer")) {
                    artifactDO.setCustomer(newFieldValue);
                } else {
                    throw new SfSystemException();
                }
            } else {
                // Custom fields
                ValueMap flexFields = artifactDO.getFlexFields();
                // Flex fields take the whole array under the field's name.
                flexFields.put( fieldDO.getName(), newFieldValues );
            }
            // Any rule failure while saving aborts the whole update with SfSystemException.
            try {
                artifactHelper.setArtifactData( artifactDO, null, null, false, false, false);
            } catch (ArtifactFieldRequiredException a) {
                throw new SfSystemException();
            } catch (InvalidUsernameException i) {
                throw new SfSystemException(i);
            } catch (InvalidFieldValueException i) {
                throw new SfSystemException(i);
            } catch (TransitionViolationException t) {
                throw new SfSystemException(t);
            } catch (DependencyViolationException t) {
                throw new SfSystemException(t);
            } catch (PlanningFolderRuleViolationException p) {
                throw new SfSystemException(p);
            } catch (TeamAssignmentRuleViolationException t) {
                throw new SfSystemException(t);
            }
            catch (InvalidTagException t) {
                throw new SfSystemException(t);
            }
            catch (PermissionDeniedException p) {
                throw new SfSystemException(p);
            }
        }
    }

    /**
     * Copy basic Operations supported by the framework like tracker creation.
     */
    @Override
    public void copyApplicationFolders(ProjectKey sourceProjectKey,
            ProjectKey targetProjectKey) throws RBACPermissionDeniedException,
            NoSuchObjectException {
        // Creates an empty tracker in the target project for each source tracker and records
        // source id to new tracker guid, then adds that map for the project pair.
        List<TrackerData> trackerList = listTrackersWithoutPermissionCheck(sourceProjectKey);
        Map trackersMap = new HashMap();

        /*
         * Objects map would look like:
         * { 
         *   <TemplateObjectGuid as key> : <TemplatedObjectGuid as value to copy to>
         * }
         */
        Map objectsMap = (Map) cacheService.getCachedObject(
                "TemplatedObjectsCache",
                sourceProjectKey.getGuid() + targetProjectKey.getGuid());

        for (TrackerData trackerData : trackerList) {
            try {
               TrackerUnitKey trackerUnitKey = null;
               String sourceTrkrUnitKey = trackerData.getTrackerUnitId();
               // A unit is mapped through the cached template map; with no mapping the key stays
               // null, which getTrackerData later turns into the project's default base unit.
               if(sourceTrkrUnitKey != null 
                       && objectsMap != null && objectsMap.containsKey(sourceTrkrUnitKey)) {
                  trackerUnitKey = new TrackerUnitKey((String)objectsMap.get(sourceTrkrUnitKey));
               }
            FolderPath folderPath = (FolderPath) trackerData.getFolderPath();
            // No fields are created here; copyApplicationSettings clones them into trackers it
            // finds by folder path.
            TrackerDO targetTracker = createTrackerFolderWithoutFields(targetProjectKey,
                    folderPath.getFolderName(), trackerData.getTitle(),
                    trackerData.getDescription(), trackerData.getIcon(), trackerUnitKey, 
                    trackerData.isAutosumForeignChildren());
            // Keyed by the source TrackerData id, which copyApplicationItems later reads back as
            // the tracker guid.
            trackersMap.put(trackerData.getId(), targetTracker.getId()
                    .getGuid());
            } catch (ObjectAlreadyExistsException r) {
                // A name clash in the target becomes SfSystemException.
                throw new SfSystemException(r);
            }
        }
        // Adding trackers map to CacheService
        CoreUtil
                .addInObjectsMap(sourceProjectKey, targetProjectKey, trackersMap);
    }
    
    /*
     * Copies the fields, layout and folder preference of each tracker and
     * records the mapping of the status fields.
     */
    @Override
    public void copyApplicationSettings(ProjectKey sourceProjectKey,
            ProjectKey targetProjectKey) throws NoSuchObjectException, 
            RBACPermissionDeniedException, FieldValueAlreadyExistsException, 
            InvalidFieldValueException, FieldValueRequiredException, 
            DisabledAndRequiredException, InvalidDefaultFieldValueException, 
            ObjectAlreadyExistsException, FieldValueLengthException, 
            CannotDisableFieldException, InvalidFieldPatternException, 
            InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {

        // For each source tracker, clones fields, layout and folder preference into the target
        // tracker with the same folder path and records the status field guids.
        ProjectPath targetProject = coreService.getProjectPath(targetProjectKey, new UserSessionKey[] {});
        List<TrackerData> trackerList = listTrackersWithoutPermissionCheck(sourceProjectKey);
        Map statusMap = new HashMap();
        for (TrackerData trackerData : trackerList) {
            // Target tracker is found by reusing the source folder path string inside the target
            // project, so it depends on the target tracker having the same folder name.
            FolderPath targetFolderPath = new FolderPath(targetProject, trackerData.getFolderPathString());
            TrackerKey targetTrackerKey = (TrackerKey) coreService.getFolderKey(targetFolderPath,
                    new UserSessionKey[] {});
            TrackerKey sourceTrackerKey = (TrackerKey) coreService
                    .getFolderKey((FolderPath) trackerData.getFolderPath(), new UserSessionKey[] {});
            
            // false leaves workflow transitions out; reconcileApplicationData copies them.
            cloneTrackerDetails(sourceTrackerKey, targetTrackerKey, false);
            
            FieldDO sourceFieldDO = fieldHelperBean.getFieldData(sourceTrackerKey, "status");
            FieldDO targetFieldDO = fieldHelperBean.getFieldData(targetTrackerKey, "status");
            // Status field guid pairs accumulate across trackers and the whole map is added again
            // after each one.
            statusMap.put(sourceFieldDO.getId().getGuid(), targetFieldDO.getId().getGuid());
            CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, statusMap);
        }
    }

    @Override
    public void reconcileApplicationData(ProjectKey sourceProjectKey,
            ProjectKey targetProjectKey) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        TrackerList trackerList = null;
        // Copies workflow transitions from each source tracker to the target tracker the cached
        // template map names for it.
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey, new UserSessionKey[] {});
        Map objectsMap = (Map) cacheService.getCachedObject(
                "TemplatedObjectsCache",
                sourceProjectKey.getGuid() + targetProjectKey.getGuid());
        try {
            trackerList = TrackerListQuery.execute(sourceProject, null, false,
                    false);
        } catch (SearchQuerySyntaxException s) {
            throw new SfSystemException(s);
        }
        for (final Iterator iter = trackerList.iterator(); iter.hasNext();) {
            TrackerRow trackerRow = (TrackerRow) iter.next();
            TrackerKey sourceTrackerKey = (TrackerKey) trackerRow.getId();
            // Trackers without a mapping are skipped.
            if(objectsMap != null && objectsMap.containsKey(sourceTrackerKey.getGuid())) {
                fieldService.copyWorkflowTransitions(sourceTrackerKey,
                        new TrackerKey((String) objectsMap.get(sourceTrackerKey.getGuid())), new UserSessionKey[] {} );
            }
        }
    }
    
    private TrackerDO createTrackerFolderWithoutFields(ProjectKey projectKey,
            String folderName, String folderTitle, String folderDescription,
            String icon, TrackerUnitKey trackerUnitId, boolean autosumForeignChildren)
            throws ObjectAlreadyExistsException, NoSuchObjectException {
        // Trackers are created under the tracker application folder of the project.
        FolderPath trackerRootFolderPath = TrackerApplication
                .getApplicationFolder(coreService.getProjectPath(projectKey,
                        new UserSessionKey[] {}));

        // A null name skips the uniqueness step and is passed on as is; otherwise the name may be
        // altered to be unique in the application folder.
        if (folderName != null) {
            FolderKey trackerAppFolderId = coreService.getFolderKey(
                    trackerRootFolderPath, new UserSessionKey[] {});
            // Create some deviation in folderName to make it unique.
            folderName = coreService
                    .makeUniqueFolderName(trackerAppFolderId, folderName,
                            new UserSessionKey[] {});
        }

        // Icon is checked before anything is created, so a bad icon leaves no partial tracker.
        validateIconFormat(icon);

        // Entity first; its id becomes the key of the folder extension below.
        Tracker tracker = trackerRepository.create(
                trackerRootFolderPath, folderName, folderTitle,
                folderDescription, smDefaultAutoAssignField, icon, trackerUnitId, autosumForeignChildren);

        try {
            FolderKey parentFolderId = coreService.getFolderKey(
                    trackerRootFolderPath, new UserSessionKey[] {});
            // Registers the tracker as a folder of TrackerType under the application folder.
            coreService.createFolderExtension(new TrackerKey(tracker.getId()),
                    parentFolderId, folderName, folderTitle, folderDescription,
                    (FolderType) TrackerType.getType());
        } catch (InvalidNameException e) {
            // Folder-extension failures after the entity exists become SfSystemException.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException n) {
            throw new SfSystemException(n);
        } catch (ObjectAlreadyExistsException o) {
            throw new SfSystemException(o);
        }

        TrackerKey trackerKey = new TrackerKey(tracker.getId());
        try {
            // Reloaded with auto-assign data for the create event and the caller.
            TrackerDO trackerData = getTrackerData(trackerKey);

            // notify listeners that the folder has changed.
            FolderEvent.notifyCreate(trackerData);

            return trackerData;
        } catch (NoSuchObjectException n) {
            throw new SfSystemException(n);
        }

    }

    /*
     * Implements the artifact move.
     * ArtifactMoveLogic: - Maintain the custom fields of the original artifact. -
     * Adjust the fields to the destination tracker. - Set the artifactDO
     * parent and fieldValues to the destination tracker. 
     * @param artifactDO - artifactdata of original artifact
     * @param destinationTrackerKey - destination tracker's key
     * @param resultingPlanningFolderKey - planning folder in the destination tracker
     * @param teamKey - team of the moved artifact
     * @return ArtifactDO - new artifactData in the destination folder.
     */
    private ArtifactDO moveArtifactInternal(ArtifactDO artifactDO,
            TrackerKey destinationTrackerKey, PlanningFolderKey resultingPlanningFolderKey,
            TeamKey teamKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException,
            PlanningFolderRuleViolationException  {

        // The entity is changed directly; the DO keeps the values from before the move.
        ItemKey artifactId = artifactDO.key();
        Artifact artifact = getArtifact(artifactDO.getId().getGuid());

        // Origin fields by name, leaving out disabled flex fields so their values are not carried
        // over; disabled built-in fields stay in.
        FieldDO[] originFields = fieldService.getAllFields(artifactDO.getFolderId(), new UserSessionKey[]{});
        Map originFieldsMap = new HashMap();
        for (int i = 0; i < originFields.length; i++) {
            FieldDO originField = originFields[i];
            if (originField.getIsDisabled() && originField.getMemberName() != null) {
                // this is a disabled custom field, do not put them in the map
            } else {
                originFieldsMap.put(originField.getName(), originField);
            }
        }

        // clear the Flex fields
        artifactRepository.clearFlexFields( artifact );

        // Remove the existing ArtifactMultiselect entries in the database
        Collection artifactMultiselect = getArtifactMultiSelectByArtifactId(artifactId);
        // All multiselect and user rows of the artifact are removed before values are rewritten
        // for the target fields.
        Iterator multiselectIterator = artifactMultiselect.iterator();
        while(multiselectIterator.hasNext()) {
            ArtifactMultiselect artifactMultiselect2 = (ArtifactMultiselect)multiselectIterator.next();
            artifactMultiSelectRepository.remove(artifactMultiselect2);
        }

        /*
         * Now update all of the fields appropriately taking in to account:
         * the destination tracker fields, the original tracker values and the
         * associated field value mappings. If there are no updates for a
         * specific field, then see what kind of field it is, and set the
         * appropriate default value for this field.
         */
        FieldDO[] targetFields =
                fieldService.getAllFields(destinationTrackerKey, true, new UserSessionKey[]{});

        // Every target field gets a value: carried over when the origin has a field of the same
        // name and display type, otherwise the target's default.
        for ( int m = 0; m < targetFields.length; m++) {
            FieldDO targetField = targetFields[m];

            // Same name but another display type counts as no match and falls to the default
            // branch.
            if ( originFieldsMap.containsKey (targetField.getName() ) &&
                    ((FieldDO) originFieldsMap.get ( targetField.getName() ))
                    .getFieldDisplayType().equals ( targetField.getFieldDisplayType() ) ) {

                FieldDO originField = (FieldDO) originFieldsMap.get( targetField.getName() );
                String fieldName = originField.getName();
                // assignedTo is left to moveArtifact's reassignment step.
                if ("assignedTo".equals(fieldName)) {
                    // the assigned user is handled by the caller
                    continue;
                }
                // Value-list fields are mapped by value text into the target field's value keys.
                if (originField.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)
                        || originField.getFieldDisplayType()
                                .equals ( FieldDisplayType.MULTISELECT ) ) {
                    try {
                        // Built-in dropdowns go through moveBuiltInFields; flex dropdowns and
                        // multiselects through the flex value map.
                        if ( originField.getMemberName() == null ){
                            moveBuiltInFields(artifactDO, originField,
                                    targetField, artifact);
                        } else {
                            // Flex values are read under the target field's name, which equals the
                            // origin name here.
                            String[] values = (String[])artifactDO.getFlexFields()
                            .get(targetField.getName());
                            FieldValueKey[] fieldValueKeys = getFieldValueKeyForTarget(originField, targetField, values);
                            artifactHelper.setFieldValue( artifact, targetField, fieldValueKeys );
                           }
                     } catch ( InvalidFieldValueException i ) {
                         throw new SfSystemException ( i );
                     }
                } else if(originField.getFieldDisplayType().equals(FieldDisplayType.USER)) {
                    // User values are kept by key when present.
                    UserKey[] values = (UserKey[])artifactDO.getFlexFields()
                              .get(targetField.getName());

                   // Copy the original field values if they exist.
                   // Otherwise get the "Default Users"
                   UserKey[] userValueKeys = null;
                    // Users set are kept; none and required gives the target's default users; none
                    // and optional gives no users.
                    if (values != null && values.length > 0) {
                        userValueKeys = values;
                    } else if (targetField.getIsRequired()) {
                        userValueKeys = targetField.getDefaultUserKeys();
                    } else {
                        userValueKeys = new UserKey[] {};
                     }
                    try {
                        artifactHelper.setUserFieldValue( artifact, targetField, userValueKeys );
                    } catch (InvalidFieldValueException ife){
                        throw new SfSystemException("User fields can ONLY be populated with valid User Keys" , ife);
                    }
                }
                else {
                    // Normal int and Text fields
                    if(originField.getMemberName() == null) {
                       // Built-in effort and points values are copied from the DO onto the entity.
                       if(fieldName.equals("estimatedEffort")) {
                           artifact.setEstimatedEffort( artifactDO.getEstimatedEffort() );
                       } else if(fieldName.equals("actualEffort")) {
                           artifact.setActualEffort( artifactDO.getActualEffort() );
                       } else if(fieldName.equals("remainingEffort")) {
                           artifact.setRemainingEffort( artifactDO.getRemainingEffort() );
                       }else if (fieldName.equals("points")){
                           artifact.setPoints( artifactDO.getPoints() );
                       } else if ( fieldName.equals ( "planningFolder" ) ) {
                                      // the planning folder is set by the item move
                       } else if ( fieldName.equals ( "team" ) ) {
                                      // the team is set by the item move
                       }
                       else {
                           // Any other built-in non-value-list field has no handling and throws.
                           throw new SfSystemException();
                       }
                    } else if(targetField.getFieldDisplayType().equals(FieldDisplayType.TEXT)) {
                       // Text: the first old value is kept.
                       String[] values = (String[])artifactDO.getFlexFields().get(fieldName);
                       String oldValue = null;
                       if(values != null && values.length > 0) {
                          oldValue = values[0];
                       }
                       String newValue = oldValue;
                       // A required target with empty old text gets the target's default text
                       // instead.
                       if( targetField.getIsRequired() && StringUtil.isEmpty ( oldValue ) ) {
                          newValue = targetField.getDefaultTextValue();
                       }
                       artifactHelper.setTextFieldValue(artifact, targetField.getMemberName(), newValue);
                    }else if(targetField.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
                       // Date: first value kept; none and required gives the current time; none
                       // and optional gives null.
                       Date[] values = (Date[])artifactDO.getFlexFields().get(fieldName);
                       Date newValue;
                       if(targetField.getIsRequired() && values.length == 0) {
                          newValue = new Date();
                       } else if(values.length == 0) {
                          newValue = null;
                       } else {
                          newValue = values[0];
                       }
                       artifactHelper.setDateFieldValue(artifact, targetField.getMemberName(), newValue);
                    } else {
                       // Other flex display types get the target's default value keys.
                       artifactHelper.setFieldValue(artifact, targetField,
                             getDefaultFieldValueKeys(targetField.getFieldValues()));
                    }
                }
            } else { // default cases
                try {
                   // No matching origin field: value-list fields get the target's default keys.
                   if (targetField.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)
                         || targetField.getFieldDisplayType().equals(
                         FieldDisplayType.MULTISELECT)) {
                      // either the new field didn't exist on the old project or
                      // the two custom fields had a conflict in their display types
                      // set the corresponding field values to the default
                      // field value keys.
                      FieldValueKey[] fieldValueKeys = getDefaultFieldValueKeys ( targetField.getFieldValues () );
                      // e.g. a new Severity dropdown with default Minor sets Minor on the moved
                      // artifact.
                      artifactHelper.setFieldValue(artifact, targetField, fieldValueKeys);
                   } else if (targetField.getFieldDisplayType().equals(FieldDisplayType.DATE)
                               && targetField.getIsRequired()) {
                      // if the field is required then set it not not null value
                      artifactHelper.setDateFieldValue(artifact, targetField.getMemberName(), new Date());
                   } else if (targetField.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
                     // set the value to null
                     artifactHelper.setDateFieldValue(artifact, targetField.getMemberName(), null);
                                   } else if (targetField.getFieldDisplayType().equals(FieldDisplayType.USER)) {

                                       //  the field is new for this artifact, copy its default users
                                       artifactHelper.setUserFieldValue(artifact, targetField,
                                              targetField.getDefaultUserKeys());
                   } else {
                      // Remaining flex types get the target's default text.
                      artifactHelper.setTextFieldValue(artifact, targetField.getMemberName(),
                            targetField.getDefaultTextValue());
                   }
                } catch (InvalidFieldValueException i) {
                    throw new SfSystemException(i);
                }
            }

        }
        // update the item parent: note that we have already removed the existing
        // ArtifactMultiselect entries in the database.
        try {
            // Parent tracker, planning folder and team change in one call, after all values have
            // been rewritten.
            coreService.moveItem(artifactId, destinationTrackerKey, resultingPlanningFolderKey,teamKey);
            ArtifactDO updatedDO = artifactHelper.getArtifactData(artifactDO.key());
            // Tags are removed only when the project changed.
            if(!artifactDO.getProjectId().getGuid().equals(updatedDO.getProjectId().getGuid())) {
                removeTagValues(artifactDO, updatedDO);
            }
            // Before and after DOs both get tag names so the move event carries readable tags.
            List<ArtifactDO> artifactList = new ArrayList<>();
            artifactList.add(artifactDO);
            artifactList.add(updatedDO);
            setTagDetails(artifactList);
            // notify listeners that an artifact has moved.
            ItemEvent.notifyMove(artifactDO, updatedDO);
            return updatedDO;
        } catch ( NoSuchObjectException n ) {
            throw new SfSystemException ( n );
        }
    }

    private void setTagDetails(List<ArtifactDO> artifactList) {
        // Tag ids of both artifacts are gathered so names are fetched in one call.
        Set<String> allTagIds = new HashSet<>();
        artifactList.stream().filter(artf -> artf.getTagIds() != null && artf.getTagIds().size() > 0)
                .forEach(artf -> allTagIds.addAll(artf.getTagIds()));
        // One lookup of tag names for all ids.
        Map<String, String> allTagsIdNameMap = tagService.getTagIdNameMap(allTagIds, new String[0]);
        // Each artifact gets its own id-to-name map built from the shared lookup; artifacts
        // without tags are skipped.
        artifactList.stream().filter(artf -> artf.getTagIds() != null && artf.getTagIds().size() > 0).forEach(artf -> {
            Map<String, String> artfTagIdNameMap = artf.getTagIds().stream().sequential()
                    .collect(Collectors.toMap(tagId -> tagId, tagId -> allTagsIdNameMap.get(tagId)));
            artf.setTagIdNameMap(artfTagIdNameMap);
        });
    }

    private Collection getArtifactMultiSelectByArtifactId(ItemKey artifactId) {
        return artifactMultiSelectRepository.findByArtifactId(
                artifactId.getGuid());
    }

    /*
     * check all the values and update appropriately, note that we do not apply
     * whether the field is required or not because it should anyway be tested
     * when we updated the artifact later on.
     *
     * (either the origin ot the destination can be required. we do not make any
     * necessary values. setting values is done later on)
     *
     */
    private void moveBuiltInFields(ArtifactDO artifactDO,
            FieldDO originField, FieldDO targetField, Artifact artifact )
                throws InvalidFieldValueException {

        // Status, group, category and customer are mapped by text to the target's keys and only
        // the first key is stored; releases are left alone; autosumming, autoSummingPoints and
        // priority copy the raw value; any other name throws.
        if ( targetField.getName ().equals ( "status" ) ) {
            String value = artifactDO.getStatus();
            FieldValueKey[] fieldValueKeys = getFieldValueKeyForTarget(originField, targetField, new String[]{value});
            // Only the first key is stored, since these built-ins hold one value.
            artifact.setStatus ( fieldValueKeys[0].getGuid() );
        } else if ( targetField.getName().equals ( "group" ) ) {
            String value = artifactDO.getGroup();
            FieldValueKey[] fieldValueKeys = getFieldValueKeyForTarget(originField, targetField, new String[]{value});
            artifact.setGroup( fieldValueKeys [ 0 ].getGuid() );
        } else if ( targetField.getName().equals ( "category" ) ) {
            String value = artifactDO.getCategory();
            FieldValueKey[] fieldValueKeys = getFieldValueKeyForTarget(originField, targetField, new String[]{value});
            artifact.setCategory ( fieldValueKeys [ 0 ].getGuid() );
        } else if ( targetField.getName().equals ( "customer" ) ) {
            String value = artifactDO.getCustomer();
            FieldValueKey[] fieldValueKeys = getFieldValueKeyForTarget(originField, targetField, new String[]{value});
            artifact.setCustomer( fieldValueKeys[0].getGuid() );
        } else if ( targetField.getName().equals("reportedInRelease")
                || targetField.getName().equals("resolvedInRelease")) {
            // do not move releases, do nothing
        } else if ( targetField.getName().equals ( "autosumming" ) ) {
            //set the autosumming flag
            artifact.setAutosumming( artifactDO.getAutosumming() );
        } else if("autoSummingPoints".equals(targetField.getName())) {
            artifact.setAutoSummingPoints( artifactDO.getAutoSummingPoints() );
        } else if("priority".equals(targetField.getName())) {
            artifact.setPriority( artifactDO.getPriority() );
        } else {
            // A built-in value-list field not listed above aborts the move.
            throw new SfSystemException();
        }
    }

    /* Does the following:
     * 1: deletes releaserelationship for artifact
     * 2: sets release value to null.
     */
    private boolean moveReleaseValues( ArtifactDO origAritfactData,
            ArtifactDO destArtifactData ){
        // Clears release id and path on the destination DO for each release the origin had,
        // deletes the matching release relationships in which the artifact is target, and returns
        // whether anything was cleared.
        boolean isUpdated = false;
        // Reported-in release.
        if (origAritfactData.getReleaseId() != null ) {
            destArtifactData.setReleaseId( null );
            destArtifactData.setReleasePath( null );
            isUpdated = true;
        }
        if ( origAritfactData.getResolvedReleaseId() != null ){
            destArtifactData.setResolvedReleaseId( null );
            destArtifactData.setResolvedReleasePath( null );
            isUpdated = true;
        }
        // Relationships are deleted only for release kinds that were set.
        if ( isUpdated ) {
            try {
                Relationship type = ArtifactReleaseRelationship.getRelationship();
                Relationship resolvedType = ArtifactResolvedReleaseRelationship.getRelationship();
                // Each kind is deleted on its own, so an artifact with only a resolved release
                // keeps no reported-release deletion call.
                if ( origAritfactData.getReleaseId () != null ){
                    relationshipService.deleteAllRelationships( (ItemKey) origAritfactData.key() , RelationshipRole.TARGET,
                             type, new UserSessionKey[]{} );
                }

                if ( origAritfactData.getResolvedReleaseId () != null ){
                    relationshipService.deleteAllRelationships( (ItemKey) origAritfactData.key() , RelationshipRole.TARGET,
                             resolvedType, new UserSessionKey[]{} );
                }
            }catch ( NoSuchObjectException s ) {
               throw new SfSystemException( s );
            } catch ( InvalidRelationshipException s ) {
                throw new SfSystemException( s );
            }
        }
        return isUpdated;
    }

    private void removeTagValues(ArtifactDO srcArtifactData, ArtifactDO destArtifactData) {
        // Sets the destination's tags to an empty set and tells the tag service the artifact goes
        // from its old tags to none; artifacts without tags are left alone.
        if (srcArtifactData.getTagIds() != null && !srcArtifactData.getTagIds().isEmpty()) {
            destArtifactData.setTagIds(Collections.EMPTY_SET);
            try {
                tagService.setTagArtifactMapping(srcArtifactData.getTagIds(),
                        destArtifactData.getTagIds(), srcArtifactData.getId().getGuid(),
                        new String[0]);
            } catch (InvalidTagException i) {
                throw new SfSystemException(i);
            } catch (PermissionDeniedException p) {
                throw new SfSystemException(p);
            }
        }
    }

    /*
     * Get the proper field value keys matching from the destination
     * tracker. if the origin field is not null and does not have a value in
     * the list of field values for the destination field, return the empty
     * field value keys only when it is allowed to have empty value, e.g.
     * field is not required or field is not disabled; otherwise, verifies
     * whether the target field is required or not. if required gets the
     * default value for the target field, otherwise returns an empty field
     * value keys.
     *
     * @param originField
     *          origin field
     * @param targetField
     *          new field
     * @param values
     *          original values (may be null)
     *
     */
    private FieldValueKey [] getFieldValueKeyForTarget (FieldDO originField, FieldDO targetField,
        String [] values ) throws InvalidFieldValueException {
        // A match means every given value text is among the target's values; e.g. {Bug} against
        // Bug and Task matches, {Bug, Epic} does not.
        if(fieldValueMatch(values, targetField.getFieldValues())) {
            // value is not null and does exist in the field value keys of the
            // destination folder show be safe.
            if(originField.getIsDisabled() || targetField.getIsDisabled()) {
                // A disabled field on either side gives the empty value.
                return getEmptyFieldValueKeys(targetField);
            }
            if (!originField.getIsRequired() && targetField.getIsRequired()
                    && StringUtil.isFieldsEmpty(values)) {
                return getDefaultFieldValueKeys(targetField.getFieldValues());
            }
            try {
                // Matched values are resolved to keys by text in the target's folder.
                return fieldService.getFieldValueKeys(targetField.getFolderId(),
                        targetField.getName(), values, new UserSessionKey[]{});
            } catch ( NoSuchObjectException n ) {
                throw new SfSystemException ( n );
            }
        } else {
           FieldValueKey[] keys = null;
           // No match: a dropdown takes its non-empty defaults, other fields all defaults.
           if (targetField.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)) {
              // set the non-empty default values for target field
              keys = getDefaultFieldValueKeysForSingleSelection ( targetField.getFieldValues() );
           } else {
              // set all default values for target field
              keys = getDefaultFieldValueKeys ( targetField.getFieldValues() );
           }

           // With no defaults the dropdown's --- key is used, or an empty array.
           if ( keys == null || keys.length == 0 ) {
                keys = getEmptyFieldValueKeys ( targetField );
           }
           return keys;
        }
    }

    private boolean fieldValueMatch (String [] values, FieldValueDO [] array){
        // Empty input never matches.
        if (StringUtil.isFieldsEmpty(values)){
            return false;
        }

        List targetFieldValueStrings = new ArrayList();
        for ( int i = 0; i < array.length; i++ ) {
            targetFieldValueStrings.add ( array [ i ].getValue() );
        }
        // Containment on a list of the target's value texts, one linear scan per value.
        return targetFieldValueStrings.containsAll ( Arrays.asList ( values ) );
    }

    /**
     * @param fieldDO
     * @param fieldValue
     * @param deletedState
     * @return ids of the artifacts having the field value
     */
    private List getArtifactsWithFieldValue(final FieldDO fieldDO,
            final String fieldValue, String deletedState) {
        // Builds a query for the ids of artifacts in the field's tracker, matched by project and
        // folder path, whose value equals fieldValue and whose deleted flag equals deletedState.
        final FolderPath trackerPath = fieldDO.getFolderPath();
        String fieldname = fieldDO.getName();
        String memberName = fieldDO.getMemberName();
        
        try {
            ArtifactFields artifact = new ArtifactFields();
            Query query = new Query();
            
            // Project path, artifact id, folder path and deleted flag are query members used in
            // the conditions below.
            FieldElement projectPath = query.addMember(artifact
                    .extensionItem().folder().project().path(),
                    "projectPathString");
            FieldElement artifactId = query.addMember(artifact.id(), "artifactId");
            FieldElement folderPath = query.addMember(artifact
                    .extensionItem().folder().path(), "folderPathString");
            FieldElement deleted = query.addMember(artifact
                    .extensionItem().deleted(), "deleted");

            // Multiselect values are matched through the multiselect rows: row type field_value,
            // row artifact and value ids equal to the artifact and value, value text equal to
            // fieldValue, value belonging to this field.
            if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT) ) {
                FieldValueFields fieldValueFields = new FieldValueFields();
                FieldElement fieldValueId = query.addMember(fieldValueFields.id(), "fieldValueId");
                FieldElement fieldValueValue = query.addMember(fieldValueFields.value(), "fieldValueValue");
                FieldElement fieldValueFieldId = query.addMember(fieldValueFields.field().id(), "fieldValueFieldId");
                ArtifactMultiselectFields artifactMultiselect = new ArtifactMultiselectFields();
                FieldElement multiselectArtifactId = query.addMember(artifactMultiselect.artifactId(), "multiselectArtifactId");
                FieldElement multiselectFieldValueId = query.addMember(artifactMultiselect.valueId(), "multiselectFieldValueId");
                FieldElement multiselectValueType = query.addMember(artifactMultiselect.valueType(), "multiselectValueType");

                // Only rows of type field_value count, so user rows are ignored.
                query.addWhere(new EqualityClause(multiselectValueType, EqualityClause.EQUALS, "field_value"));
                query.addWhere(new EqualityClause(multiselectArtifactId, EqualityClause.EQUALS, artifactId));
                query.addWhere(new EqualityClause(multiselectFieldValueId, EqualityClause.EQUALS, fieldValueId));
                query.addWhere(new EqualityClause(fieldValueValue, EqualityClause.EQUALS, fieldValue));
                query.addWhere(new EqualityClause(fieldValueFieldId, EqualityClause.EQUALS, fieldDO.key().getGuid()));
            } else {
                // The user-facing value is turned into its database form before comparison.
                String fieldDbValue = FieldValueUtil.getDatabaseValueFromUserValue(fieldValue);
                if (fieldname.equals("group")) {
                    FieldElement group = query.addMember(artifact.group().value(), "artifactGroup");
                    query.addWhere(new EqualityClause(group, EqualityClause.EQUALS, fieldDbValue));
                } else if (fieldname.equals("status")) {
                    FieldElement status = query.addMember(artifact.status().value(), "status");
                    query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, fieldDbValue));
                } else if (fieldname.equals("category")) {
                    FieldElement category = query.addMember(artifact.category().value(), "category");
                    query.addWhere(new EqualityClause(category, EqualityClause.EQUALS, fieldDbValue));
                } else if (fieldname.equals("customer")) {
                    FieldElement customer = query.addMember(artifact.customer().value(),
                    "customer");
                    query.addWhere(new EqualityClause(customer, EqualityClause.EQUALS, fieldDbValue));
                } else if (fieldname.equals("priority")) {
                    // Priority compares the column itself, not a value's text.
                    FieldElement priority = query.addMember(artifact.priority(), "priority");
                    query.addWhere(new EqualityClause(priority, EqualityClause.EQUALS, fieldDbValue));
                } else {
                    // Any other name is a flex field, reached through the ArtifactFields method
                    // named by its member name.
                    FieldValueFields fieldValueFields = getFlexFieldFields(artifact, memberName);
                    FieldElement fieldValueElement = query.addMember(fieldValueFields.value(), "fieldValue");
                    query.addWhere(new EqualityClause(fieldValueElement, EqualityClause.EQUALS, fieldDbValue));
                }
            }

            // Deleted state, project path and folder path limit the match to one tracker.
            query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, deletedState));
            query.addWhere(new EqualityClause(projectPath, EqualityClause.EQUALS, trackerPath.getProjectPathString()));
            query.addWhere(new EqualityClause(folderPath, EqualityClause.EQUALS, trackerPath.getFolderPathString()));
            query.addSelect(artifactId);
            // Selects artifact ids only.
            return query.selectSingle(null);
        } catch (QueryException q) {
            throw new SfSystemException(q);
        }
    }

    private ArtifactDetailList getArtifactsWithNullAndEmptyDropdownOrCustomValues(
            FieldDO fieldDO) {
        String fieldname = fieldDO.getName();

        // Autosumming fields never get backfilled, so an empty list is returned.
        if(fieldname.equals("autosumming") ||  "autoSummingPoints".equals(fieldname)){
            return new ArtifactDetailList();
        }
        
        // look for both null values and empty values ("---") for this field
        // this is to open up the option of disabling this field.
        String fieldValue = "---";

        ArtifactFields artifact = new ArtifactFields();
        // The base query provides members named artifactGroup, status, category, customer,
        // projectPathString, folderPathString and deleted, looked up by name below.
        Query query = ArtifactDetailList.getBaseQuery( artifact );

        // Built-in fields are matched by a null value column.
        if (fieldname.equals("group")) {
            query.addWhere(new NullClause(query.getFieldElement("artifactGroup"), NullClause.IS_NULL));
        } else if (fieldname.equals("status")) {
            query.addWhere(new NullClause(query.getFieldElement("status"), NullClause.IS_NULL));
        }else if (fieldname.equals("category")) {
            query.addWhere(new NullClause(query.getFieldElement("category"), NullClause.IS_NULL));
        }else if (fieldname.equals("customer")) {
            query.addWhere(new NullClause(query.getFieldElement("customer"), NullClause.IS_NULL));
        } else {
            // custom field should be of type dropdown
            // this is a custom field
            if (!fieldDO.getFieldDisplayType().equals(
                    FieldDisplayType.DROPDOWN)) {
                // A flex field that is not a dropdown cannot be handled here.
                throw new SfSystemException(
                        "The field should be of type dropdown or custom field");
            }
            String memberName = fieldDO.getMemberName();
            FieldValueFields fieldValueFields = getFlexFieldFields(artifact, memberName);
            FieldElement fieldValueElement = query.addMember(fieldValueFields.value(), "fieldValue");
            query.addWhere(new NullClause(fieldValueElement, NullClause.IS_NULL));
        }

        // Limited to non-deleted artifacts of the field's tracker.
        final FolderPath trackerPath = fieldDO.getFolderPath();
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS, trackerPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS, trackerPath.getFolderPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        return (ArtifactDetailList) query.execute(new ArtifactDetailList());
    }

    /**
     * Given a multiselect fieldDO, it returns all the artifacts
     * that have no value for the given field.
     *
     * @param fieldDO field which is of type multiselect
     * @return artifacts without a value for the field
     */
    private ArtifactList getArtifactsWithNullAndEmptyMultiselectValues ( FieldDO fieldDO ) {
        // Left-joins each non-deleted item of the folder to its multiselect rows restricted to
        // this field's value ids; items whose joined value is null hold none of them and are
        // returned.
        if ( !fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)){
            throw new SfSystemException("The field type should be of type multiselect");
        }

        FieldValueDO[] fieldValueDOs = fieldDO.getFieldValues();
        // Value guids of all the field's values feed the join condition.
        String[] fieldValues = new String[fieldValueDOs.length];
        for (int i = 0; i < fieldValueDOs.length; i++) {
            fieldValues[i] = fieldValueDOs[i].getId().getGuid();
        }

        Query query = new Query();
        ItemFields itemFields = new ItemFields();
        ArtifactMultiselectFields multiselectFields = new ArtifactMultiselectFields();

        FieldElement itemId = query.addMember(itemFields.id(), "itemId");
        FieldElement folderId = query.addMember(itemFields.folder().id(), "folderId");
        FieldElement itemDeleted = query.addMember(itemFields.deleted(), "itemDeleted");
        FieldElement multiselectValueId = query.addMember(multiselectFields.valueId(), "multiselectValueId");
        FieldElement multiselectArtifactId = query.addMember(multiselectFields.artifactId(), "multiselectArtifactId");

        // A left join keeps items with no matching row, which is what marks them empty.
        LeftJoinClause leftJoinClause = new LeftJoinClause(itemId, multiselectArtifactId);
        leftJoinClause.addWhere(new InClause(multiselectValueId, fieldValues));

        query.addWhere(leftJoinClause);
        query.addWhere(new EqualityClause(folderId, EqualityClause.EQUALS, fieldDO.getFolderId().getGuid()));
        query.addWhere(new EqualityClause(itemDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Grouped by item so each item appears once.
        query.addGroupByColumn(itemId);
        query.addSelect(itemId);
        query.addSelect(multiselectValueId);
        List results = query.selectMultiple(null);
        ArtifactList artifactList = new ArtifactList();
        Iterator iterator = results.iterator();
        while(iterator.hasNext()) {
            Object[] resultRow = (Object[])iterator.next();
            ItemKey itemKey = (ItemKey)resultRow[0];
            // A null value column means no row matched, so the item has no value.
            if(resultRow[1] == null) {
                ArtifactRow artifactRow = new ArtifactRow();
                artifactRow.setId( new ArtifactKey(itemKey) );
                artifactList.add(artifactRow);
            }
        }
        return artifactList;
    }

    /**
     * Given a user fieldDO, it returns all the artifacts
     * that have no value for the given field.
     *
     * @param fieldDO field which is of type user
     * @return artifacts without a value for the field
     */
    private ArtifactList getArtifactsWithNullAndEmptyUserValues ( FieldDO fieldDO ){

        // Same left-join approach, but rows are matched by this user field's id.
        if ( !fieldDO.getFieldDisplayType().equals(FieldDisplayType.USER)){
            throw new SfSystemException("The field type should be of type User");
        }

        Query query = new Query();
        ItemFields itemFields = new ItemFields();
        ArtifactMultiselectFields multiselectFields = new ArtifactMultiselectFields();
        FieldElement itemId = query.addMember(itemFields.id(), "itemId");
        FieldElement artifactDeleted = query.addMember(itemFields.deleted(), "artifactDeleted");
        FieldElement folderId = query.addMember(itemFields.folder().id(), "folderId");
        FieldElement fieldId = query.addMember(multiselectFields.userFieldId(), "fieldId");
        FieldElement multiselectUserId = query.addMember(multiselectFields.valueId(), "multiselectUserId");
        FieldElement multiselectArtifactId = query.addMember(multiselectFields.artifactId(), "multiselectArtifactId");

        // Join condition on the user field id keeps rows of other user fields out.
        LeftJoinClause leftJoinClause = new LeftJoinClause(itemId, multiselectArtifactId);
        leftJoinClause.addWhere(new EqualityClause(fieldId, EqualityClause.EQUALS, fieldDO.getId().getGuid()));

        query.addWhere(leftJoinClause);
        query.addWhere(new EqualityClause(folderId, EqualityClause.EQUALS, fieldDO.getFolderId().getGuid()));
        query.addWhere(new EqualityClause(artifactDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addGroupByColumn(itemId);
        query.addSelect(itemId);
        query.addSelect(multiselectUserId);
        List results = query.selectMultiple(null);
        ArtifactList artifactList = new ArtifactList();
        Iterator iterator = results.iterator();
        while(iterator.hasNext()) {
            Object[] resultRow = (Object[])iterator.next();
            ItemKey itemKey = (ItemKey)resultRow[0];
            // A null user column marks an item with no users in this field.
            if(resultRow[1] == null) {
                ArtifactRow artifactRow = new ArtifactRow();
                artifactRow.setId( new ArtifactKey(itemKey) );
                artifactList.add(artifactRow);
            }
        }
        return artifactList;
    }

    private FieldValueFields getFlexFieldFields (ArtifactFields artifact, String memberName){
        // Calls the public no-argument method of ArtifactFields whose name is the member name,
        // e.g. member fv3 calls fv3(); reflection failures become SfSystemException.
        try {
            Class artifactClass = artifact.getClass();
            Method getter = artifactClass.getMethod(memberName, (Class[]) null);
            return (FieldValueFields) getter.invoke(artifact,(Object[]) null );

        }catch ( NoSuchMethodException i ) {
            throw new SfSystemException (i);
        } catch (SecurityException s) {
            throw new SfSystemException(s);
        } catch (IllegalAccessException i) {
            throw new SfSystemException(i);
        } catch (IllegalArgumentException i) {
            throw new SfSystemException(i);
        } catch (InvocationTargetException i1) {
            throw new SfSystemException(i1);
        }
    }

    private String getMemberValue(ArtifactFields artifact, String memberName){
        // Same reflective call, with the result cast to String.
        try {
            Class artifactClass = artifact.getClass();
            Method getter = artifactClass.getMethod(memberName, (Class[]) null);
            return (String)getter.invoke(artifact,(Object[]) null );
        }catch ( NoSuchMethodException i ) {
            throw new SfSystemException (i);
        } catch (SecurityException s) {
            throw new SfSystemException(s);
        } catch (IllegalAccessException i) {
            throw new SfSystemException(i);
        } catch (IllegalArgumentException i) {
            throw new SfSystemException(i);
        } catch (InvocationTargetException i1) {
            throw new SfSystemException(i1);
        }
    }

    private Tracker getTracker(TrackerKey trackerKey)
            throws NoSuchObjectException {
        // Entity lookup by guid.
        return trackerRepository.findById(trackerKey.getGuid());
    }

    private Artifact getArtifact(String guid) throws NoSuchObjectException {
        return artifactRepository.findById(guid);
    }

    private TrackerDO touchTracker(TrackerDO originalData)
            throws VersionMismatchException, NoSuchObjectException {
        // After the tracker is changed updated lastmodified date and user
        try {
            // Rewrites the folder metadata from the given DO; an unknown folder becomes
            // SfSystemException while a version clash is passed on.
            coreService.setFolderMetaData(originalData);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // Get the updated DO for the event.
        return getTrackerData(originalData.key());
    }

    /**
     * Creates a clone of the specified tracker in the specified project with
     * the specified name, title and description
     *
     * @param project the project the new tracker will be created in
     * @param trackerToClone the tracker to to clone from
     * @param trackerName the new trackers name
     * @param trackerTitle the new trackers title
     * @param trackerDescription the new trackers description
     * @return the new tracker
     * @throws ObjectAlreadyExistsException
     * @throws NoSuchObjectException
     */
    @Override
    public TrackerDO cloneTracker(ProjectKey project, TrackerKey trackerToClone,
            String trackerName, String trackerTitle,
            String trackerDescription)throws ObjectAlreadyExistsException, NoSuchObjectException {

        // Copies fields, layout, folder preference and transitions into a new tracker in the given
        // project, then role grants and, unless the source assigns by release, auto-assignments.
        TrackerDO newTracker = null;
        TrackerDO trackerDOToClone = getTrackerData(trackerToClone);

        try {
            TrackerDO trackerToCloneDO = getTrackerData(trackerToClone);
            // The unit is kept only when cloning inside the same project; otherwise null, which
            // getTrackerData resolves to the target project's default unit.
            newTracker = createTrackerFolderWithoutFields(project,
                    trackerName, trackerTitle, trackerDescription, trackerToCloneDO.getIcon(),
                    // only use the tracker unit when cloning within the project, 
                    trackerDOToClone.getProjectId().equals(project) ? trackerToCloneDO.getTrackerUnitId() : null,
                    //  otherwise get the default unit for the project when cloning across projects
                    trackerDOToClone.getAutosumForeignChildren());
        } catch ( NoSuchObjectException n ) {
            throw new SfSystemException ( n );
        }
        try {
            // The two-argument overload also copies workflow transitions.
            cloneTrackerDetails(trackerToClone, newTracker.key());
            cloneRBACTrackerData(project, trackerToClone, newTracker);
            // only clone auto assignments from anything other than release
            if(!trackerDOToClone.getAutoAssignments().getAutoAssignField().equals(AutoAssignField.RELEASE)){
                cloneAutoAssignmentTrackerData(trackerToClone, newTracker);
            }
        } catch (InvalidFieldValueException i) {
            throw new SfSystemException(i);
        } catch (FieldValueAlreadyExistsException f) {
            throw new SfSystemException(f);
        } catch (DisabledAndRequiredException d) {
            throw new SfSystemException(d);
        } catch (FieldValueRequiredException f) {
            throw new SfSystemException(f);
        } catch (InvalidDefaultFieldValueException i) {
           throw new SfSystemException(i);
        } catch (FieldValueLengthException f) {
           throw new SfSystemException(f);
        } catch (RoleNotFoundException r) {
            throw new SfSystemException(r);
        } catch (VersionMismatchException v) {
            throw new SfSystemException(v);
        } catch (InvalidUsernameException i) {
            throw new SfSystemException(i);
        } catch (PlanningToolFieldMissingException p) {
            throw new SfSystemException(p);
        } catch ( CannotDisableFieldException c ) {
            throw new SfSystemException ( c );
        } catch ( InvalidFieldPatternException c ) {
            throw new SfSystemException ( c );
        } catch ( InvalidFlagFieldHierarchyException e ) {
            throw new SfSystemException ( e );
        } catch(InvalidParentFieldException e) {
            throw new SfSystemException(e);
        } catch (HiddenAndRequiredException e) {
            throw new SfSystemException(e);
        }
        return newTracker;
    }

    private void cloneAutoAssignmentTrackerData(TrackerKey trackerKeyToClone,
            TrackerDO newTracker) throws NoSuchObjectException,
            VersionMismatchException, InvalidUsernameException,
            PlanningToolFieldMissingException {
        // Copies the auto-assign mode; category assignments are remapped by value text, other
        // modes copy the assignment map as is.
        TrackerDO trackerToClone = getTrackerData(trackerKeyToClone);
        newTracker.getAutoAssignments().setAutoAssignField(
                trackerToClone.getAutoAssignments().getAutoAssignField());
        // Category values have new ids in the new tracker, so they need remapping.
        if (newTracker.getAutoAssignments().getAutoAssignField().equals(
                AutoAssignField.CATEGORY)) {
            newTracker = cloneAutoAssignFieldCategory(newTracker,
                    trackerToClone);
        } else {
            newTracker.getAutoAssignments().setAssignments(
                    trackerToClone.getAutoAssignments().getAssignments());
        }

        // Reloads the new tracker and saves it through setTrackerData, which fires an update
        // event.
        newTracker = getTrackerData(newTracker.key());
        setTrackerData(newTracker);
    }

    private TrackerDO cloneAutoAssignFieldCategory(TrackerDO newTracker,
            TrackerDO trackerToClone) throws NoSuchObjectException {
        FieldDO newCategoryField = fieldService.getFieldData(newTracker.key(),
                "category", new UserSessionKey[] {});

        FieldDO categoryFieldToClone = fieldService.getFieldData(trackerToClone
                .key(), "category", new UserSessionKey[] {});

        List<FieldValueData> newFieldValues = fieldService
                .listFieldValues(newCategoryField.key(),
                        new UserSessionKey[] {});

        List<FieldValueData> fieldValuesToClone = fieldService
                .listFieldValues(categoryFieldToClone.key(),
                        new UserSessionKey[] {});

        // Each source category value is paired with the new tracker's value of the same text; cost
        // is source values times new values.
        for (Iterator iter = fieldValuesToClone.iterator(); iter.hasNext();) {
            FieldValueData fieldValueToClone = (FieldValueData) iter.next();
            for (Iterator iterator = newFieldValues.iterator(); iterator
                    .hasNext();) {
                FieldValueData newFieldValue = (FieldValueData) iterator.next();
                // Values are compared by text, since ids differ between trackers.
                if (fieldValueToClone.getValue().equals(newFieldValue.getValue())) {
                    String user = trackerToClone.getAutoAssignments()
                            .getAssignments().get(fieldValueToClone.getId());
                    // Only values with an assigned user are copied; the inner loop stops at the
                    // first match.
                    if(user!=null) {
                    newTracker.getAutoAssignments().getAssignments().put(
                            newFieldValue.getId(), user);
                    break;
                    }
                }
            }
        }
        return newTracker;
    }

    private void cloneFolderPreference(final TrackerKey originalTrackerKey,
                final TrackerKey targetTrackerKey){
        // Copies the system user's default folder preference of the source tracker.
        try {
            final UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            final User user = userService.getSystemUserData(new String[] {});
            FolderPreference defaultPreferenceBean = fPrefRepo
                        .findDefaultFolderPreference(originalTrackerKey.getGuid(),
                                user.getId());
            // Name, owner, visible columns and sort settings are copied; the true argument goes to
            // the new preference.
            fPrefRepo.create(defaultPreferenceBean.getName(),
                        targetTrackerKey, defaultPreferenceBean.getUserId(),
                        defaultPreferenceBean.getVisibleColumns(), true,
                        defaultPreferenceBean.getSortColumns(), defaultPreferenceBean
                                .getSortOrders());
        } catch (NoResultException e) {
            // no default preference to copy
        }
    }

    private void cloneRBACTrackerData(ProjectKey project,
            TrackerKey trackerToClone, TrackerDO newTracker)
            throws NoSuchObjectException, RoleNotFoundException {
        // For every role of the project and every default user class role, grants on the source
        // tracker are copied to the new tracker.
        ProjectPath sourceProjectPath = coreService.getProjectPath(project,
                new UserSessionKey[] {});
        RoleList roleList = rBACService.listRolesByProject(sourceProjectPath,
                false, new UserSessionKey[] {});
        // Project roles first.
        for (Iterator roleIterator = roleList.iterator(); roleIterator
                .hasNext();) {
            RoleRow roleRow = (RoleRow) roleIterator.next();
            copyRoleContents(roleRow.getId(), trackerToClone, newTracker.key());
        }

        // Then the role for each default user class.
        List userClasses = rBACService.getAllDefaultUserClasses(new UserSessionKey[] {});
        for (Iterator userClassIterator = userClasses.iterator(); userClassIterator
                .hasNext();) {
            Integer defaultUserClass = (Integer) userClassIterator.next();
            RoleDO sourceAllRole = rBACService.getUserClassRole(
                    sourceProjectPath, defaultUserClass,
                    new UserSessionKey[] {});
            try{
            copyRoleContents(sourceAllRole.key(), trackerToClone, newTracker.key());
            } catch (RoleNotFoundException r) {
                throw new SfSystemException(r);
            }
        }
    }

    private void copyRoleContents(RoleKey sourceRoleId,
            TrackerKey sourceTracker, TrackerKey targetTracker)
            throws RoleNotFoundException {
        try {
            // Paths of both trackers are resolved once per role.
            FolderPath sourceTrackerPath = coreService.getFolderPath(
                    sourceTracker, new UserSessionKey[] {});
            FolderPath targetTrackerPath = coreService.getFolderPath(
                    targetTracker, new UserSessionKey[] {});
            // Clusters map a cluster name to the resources it applies to.
            Map clusters = rBACService.listClusters(sourceRoleId, new UserSessionKey[] {});
            for (Iterator clusterIterator = clusters.entrySet().iterator(); clusterIterator
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) clusterIterator.next();
                String cluster = (String) entry.getKey();
                Set resources = (Set) entry.getValue();
                for (Iterator resourceIterator = resources.iterator(); resourceIterator
                        .hasNext();) {
                    Resource resource = (Resource) resourceIterator.next();
                    Resource newResource;
                    try {
                        // Only grants whose resource is exactly the source tracker's folder path
                        // are duplicated; grants that already exist or are refused are ignored.
                        if (resource.getResourceName().equals("folder")
                                && resource.getResourceValue().equals(
                                        sourceTrackerPath.getFolderPathString())) {
                            newResource = new Resource("folder",
                                    targetTrackerPath.getFolderPathString());
                            rBACService.addCluster(sourceRoleId, cluster,
                                    newResource, new UserSessionKey[] {});
                        }
                    } catch (ObjectAlreadyExistsException e) {
                        // do nothing
                    } catch (InvalidResourceException e1) {
                        // do nothing
                    }
                }
            }
            // Operations are copied the same way as clusters.
            Map operations = rBACService.listOperations(sourceRoleId, false,
                    new UserSessionKey[] {});
            for (Iterator operationIterator = operations.entrySet().iterator(); operationIterator
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) operationIterator.next();
                Operation operation = (Operation) entry.getKey();
                Set resources = (Set) entry.getValue();
                for (Iterator resourceIterator = resources.iterator(); resourceIterator
                        .hasNext();) {
                    Resource resource = (Resource) resourceIterator.next();
                    Resource newResource;
                    try {
                        if (resource.getResourceName().equals("folder")
                                && resource.getResourceValue().equals(
                                        sourceTrackerPath.getFolderPathString())) {
                            newResource = new Resource("folder",
                                    targetTrackerPath.getFolderPathString());
                            rBACService.addOperation(sourceRoleId, operation,
                                    newResource, new UserSessionKey[] {});
                        }
                    } catch (ObjectAlreadyExistsException e) {
                        // do nothing
                    } catch (InvalidResourceException e1) {
                        // do nothing
                    }
                }
            }
        } catch (NoSuchOperationClusterException n) {
            throw new SfSystemException(n);
        } catch (NoSuchObjectException n) {
            throw new SfSystemException(n);
        }
    }

    private void cloneTrackerLayout(TrackerKey trackerToClone,
            TrackerKey newTracker) {
        // Layout copy is passed straight to the folder layout service.
        folderLayoutService.copyLayout(trackerToClone, newTracker, new UserSessionKey[] {});
    }

    private void cloneWorkFlowTransitions(TrackerKey trackerToClone,
               TrackerKey newTracker, boolean createNewRole) throws NoSuchObjectException {
        // Transitions copy with createNewRole passed through.
        fieldService.copyWorkflowTransitions(trackerToClone, newTracker, createNewRole);

    }

    private void cloneTrackerDetails(TrackerKey trackerToClone,
            TrackerKey newTracker) throws NoSuchObjectException,
            ObjectAlreadyExistsException, InvalidFieldValueException,
            FieldValueAlreadyExistsException, DisabledAndRequiredException,
            FieldValueRequiredException, InvalidDefaultFieldValueException,
            FieldValueLengthException, CannotDisableFieldException,
            InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // Within one project transitions are copied too.
        cloneTrackerDetails(trackerToClone, newTracker, true);
    }

    /**
     * Clones the fields, layout and folder preference of a tracker, and
     * optionally its workflow transitions.
     *
     * @param trackerToClone
     *                Tracker to clone
     * @param newTracker
     *                New tracker
     * @param cloneWorkflowTransitions
     *                whether the workflow transitions are cloned as well
     */
    private void cloneTrackerDetails(TrackerKey trackerToClone,
            TrackerKey newTracker, boolean cloneWorkflowTransitions)
            throws NoSuchObjectException, ObjectAlreadyExistsException,
            InvalidFieldValueException, FieldValueAlreadyExistsException,
            DisabledAndRequiredException, FieldValueRequiredException,
            InvalidDefaultFieldValueException, FieldValueLengthException,
            CannotDisableFieldException, InvalidFieldPatternException,
            InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // Fields first, then layout and folder preference, then optional transitions.
        cloneAllTrackerFields(trackerToClone, newTracker);
        cloneTrackerLayout(trackerToClone, newTracker);
        cloneFolderPreference(trackerToClone, newTracker);
        // createNewRole is false, since roles exist in the same project.
        if (cloneWorkflowTransitions) {
            cloneWorkFlowTransitions(trackerToClone, newTracker, false);
        }
    }

    /**
     * Creates a clone of the specified tracker in the specified project with
     * the specified name, title and description
     *
     * @param project the project the new tracker will be created in
     * @param trackerToClone the tracker to to clone from
     * @param trackerName the new trackers name
     * @param trackerTitle the new trackers title
     * @param trackerDescription the new trackers description
     * @return the new tracker
     * @throws ObjectAlreadyExistsException
     * @throws NoSuchObjectException
     */
    @Override
    public TrackerDO cloneTrackerAcrossProject(ProjectKey project,
            TrackerKey trackerToClone,
            String trackerName, String trackerTitle,
            String trackerDescription) throws ObjectAlreadyExistsException, NoSuchObjectException {

        // Unlike cloneTracker: fields are filtered for the target project, transitions are copied
        // with createNewRole true, and no role grants, auto-assignments or folder preference are
        // copied.
        TrackerDO result = null;

        TrackerDO trackerToCloneDO = getTrackerData(trackerToClone);
        // Unit kept only within the same project.
        result = createTrackerFolderWithoutFields(project,
                    trackerName, trackerTitle, trackerDescription, trackerToCloneDO.getIcon(),
                    // only use the tracker unit when cloning within the project,
                    trackerToCloneDO.getProjectId().equals(project) ? trackerToCloneDO.getTrackerUnitId() : null,
                    //  otherwise get the default unit for the project when cloning across projects
                    trackerToCloneDO.getAutosumForeignChildren());

        try {
                // Errors from copying fields, layout or transitions become SfSystemException.
                cloneTrackerFieldsAcrossProjects ( trackerToCloneDO.getProjectId(), project, trackerToClone, result.key() );
                cloneTrackerLayout(trackerToClone, result.key());
                cloneWorkFlowTransitions(trackerToClone, result.key(), true);
        } catch (InvalidFieldValueException i) {
           throw new SfSystemException(i);
        } catch (FieldValueAlreadyExistsException f) {
           throw new SfSystemException(f);
        } catch (DisabledAndRequiredException d) {
           throw new SfSystemException(d);
        } catch (FieldValueRequiredException f) {
           throw new SfSystemException(f);
        } catch (InvalidDefaultFieldValueException i) {
           throw new SfSystemException(i);
        } catch (FieldValueLengthException f) {
           throw new SfSystemException(f);
        } catch (CannotDisableFieldException c) {
           throw new SfSystemException(c);
        } catch(InvalidFieldPatternException c) {
           throw new SfSystemException(c);
        } catch (InvalidFlagFieldHierarchyException e) {
           throw new SfSystemException(e);
        } catch(InvalidParentFieldException e) {
           throw new SfSystemException(e);
        } catch (HiddenAndRequiredException e) {
            throw new SfSystemException(e);
        }
        return result;
    }


    private void cloneTrackerFieldsAcrossProjects(ProjectKey srcProjectKey, ProjectKey dstProjectKey,
            TrackerKey trackerToClone, TrackerKey newTracker)
            throws NoSuchObjectException, ObjectAlreadyExistsException,
            InvalidFieldValueException, FieldValueAlreadyExistsException,
            DisabledAndRequiredException, FieldValueRequiredException,
            InvalidDefaultFieldValueException, FieldValueLengthException,
            CannotDisableFieldException, InvalidFieldPatternException,
            InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // All fields, then filtered for a copy between projects.
        List allTrackerFields = getAllTrackerFields(trackerToClone);

        // Disabled lite fields are left out and assignedTo role filters are remapped.
        List acrossProjectsTrackerFields =
            filterTrackerFieldsAcrossProjects ( srcProjectKey, dstProjectKey, allTrackerFields );

        cloneFieldsToTracker ( trackerToClone , acrossProjectsTrackerFields, newTracker );
    }

    private void cloneFieldsToTracker(TrackerKey sourceTracker, List fields, TrackerKey toTracker)
        throws NoSuchObjectException, ObjectAlreadyExistsException,
        InvalidFieldValueException, FieldValueAlreadyExistsException,
        DisabledAndRequiredException, FieldValueRequiredException,
        InvalidDefaultFieldValueException, FieldValueLengthException,
        CannotDisableFieldException, InvalidFieldPatternException,
        InvalidParentFieldException, InvalidFlagFieldHierarchyException, 
        HiddenAndRequiredException{
        // in order to handle parent-child fields correctly, we need to make
        // sure to create the parent fields before the child fields
        // we map the guid of source field to the guid of the field copied
        // to the dstFolder

        Map<String, String> fieldsMap = new HashMap<String, String>();
        // Fields are ordered so each parent comes before its children; each copy's new guid is
        // recorded so a child can point to its copied parent.
        Set orderedFields = new HashSet();
        List fieldList = new ArrayList();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
                FieldDO fieldDO = (FieldDO)iterator.next();
                addFieldInOrder(fieldDO, fieldList, orderedFields);
        }

        // Copies in that order.
        for (Iterator fieldListIterator = fieldList.iterator(); fieldListIterator
                .hasNext();) {
            FieldDO fieldDO = (FieldDO) fieldListIterator.next();
            FieldDO parentField = fieldDO.getParentField();
            String targetParentId = null;
            // A child gets the target-side guid of its parent from fieldsMap.
            if(parentField != null) {
                // this is a child field, need to find the corresponding
                // parent field id in the current destination folder
                 targetParentId = fieldsMap.get(parentField.getId().getGuid());
            }
            // The copy is then looked up by name to learn its new guid.
            fieldService.copyField(fieldDO, toTracker, targetParentId, new UserSessionKey[] {});
            FieldDO newField = fieldService.getFieldData(toTracker, fieldDO.getName(),
                    new UserSessionKey[] {});
            // Source guid to copy guid.
            fieldsMap.put(fieldDO.getId().getGuid(), newField.getId().getGuid());
        }
        // Removes the cache entry keyed by source and target tracker guids joined.
        cacheService.removeCachedObject("TemplatedObjectsCache", 
                sourceTracker.getGuid()+ toTracker.getGuid());
    }

    private void cloneAllTrackerFields(TrackerKey trackerToClone,
            TrackerKey newTracker) throws NoSuchObjectException,
            ObjectAlreadyExistsException, InvalidFieldValueException,
            FieldValueAlreadyExistsException, DisabledAndRequiredException,
            FieldValueRequiredException, InvalidDefaultFieldValueException,
            FieldValueLengthException, CannotDisableFieldException,
            InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // All fields with no filtering.
        cloneFieldsToTracker ( trackerToClone , getAllTrackerFields ( trackerToClone ),
                 newTracker );
    }

    private List getAllTrackerFields(TrackerKey trackerKey)
        throws NoSuchObjectException {
        FieldDO[] fields = fieldService.getAllFields(trackerKey, new UserSessionKey[] {});
        // Fixed-size list view of the array.
        return Arrays.asList(fields);
    }

    private boolean isSystemDefinedOrConfigurableField(FieldDO field) {
        // True when the field service types the field's name as systemdefined or customizable.
        return "systemdefined".equals(fieldService.getFieldType(field.getName(),
                new UserSessionKey[] {}))
                || "customizable".equals(fieldService.getFieldType(field.getName(),
                        new UserSessionKey[] {}));
    }

    private List filterTrackerFieldsAcrossProjects(ProjectKey srcProjectKey, ProjectKey dstProjectKey, List allTrackerFields)
        throws NoSuchObjectException {
        // Keeps enabled fields; keeps disabled fields only if system-defined or customizable;
        // remaps assignedTo role filters first.
        List result = new ArrayList();
        for(Iterator iter = allTrackerFields.iterator(); iter.hasNext();) {
            FieldDO fieldDO = (FieldDO)iter.next();
                        // map the assignedTo field role filters to the destination project
                        if("assignedTo".equals ( fieldDO.getName() ) &&
                               "user_roles".equals ( fieldDO.getUserFilter() ) ){
                                // Only an assignedTo field filtered by user_roles has role ids
                                // that need mapping.
                                cloneFieldRoleFiltersAcrossProjects ( srcProjectKey, dstProjectKey, fieldDO );
                        }
            // Disabled system-defined or customizable fields are copied with their values emptied
            // in place; other disabled fields are skipped.
            if (fieldDO.getIsDisabled()){
                if (isSystemDefinedOrConfigurableField(fieldDO)) {
                    // this is a disabled system-defined field
                    // or a disabled flex field, need to include in the copy
                    fieldDO.setFieldValues(new FieldValueDO[0]);
                    // The FieldDO from getAllFields is changed in place before being added.
                    result.add(fieldDO);
                } else {
                    // disabled custom lite fields do not get copied
                    continue;
                }
            } else {
                // Enabled fields copy as they are.
                result.add(fieldDO);
            }
        }
        return result;
    }

    /**
     * Copies artifacts from source project tracker in order to have the exact
     * copy in template folder. Sets the relevant attributes of artifact
     * like: title, description and custom fields; user field values are
     * cleared.
     * <p>
     * Then finds all the child dependencies of the respective source
     * artifact and adds it to a map which is reflected later when done over.
     * Attachments are copied from the source project to the target project.
     */
    @Override
    public void copyApplicationItems(ProjectKey sourceProjectKey,
            ProjectKey targetProjectKey) throws NoSuchObjectException,
            RBACPermissionDeniedException {
       // Copied artifacts take the target project's creation date as their created date.
       Date projectCreateDate = coreService.getProjectData ( targetProjectKey, new UserSessionKey[] {} )
                    .getCreatedDate();
       List<TrackerData> sourceTrackerList = null;
       sourceTrackerList = listTrackersWithoutPermissionCheck(sourceProjectKey);
       // Template map of source guids to target guids, read once for the project pair.
       Map guidMap = (Map) cacheService.getCachedObject(
                "TemplatedObjectsCache",
                sourceProjectKey.getGuid() + targetProjectKey.getGuid());

       // get the configuration data
       ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
       // Attachments are copied at raw file level under the configured storage root.
       File fileStorageRoot = new File(configurationDO.getFileStorageLocation());
       RawFileStorage rawFileStorage = new RawFileStorage(fileStorageRoot);

       Map<ArtifactKey, ArtifactKey> artifactKeyMap = new HashMap<ArtifactKey, ArtifactKey>();
       Map<ArtifactKey, Map<ArtifactKey, String>> todoMap = new HashMap<ArtifactKey, Map<ArtifactKey,String>> ();
       try {
          for (Iterator sourceTrackerIterator = sourceTrackerList.iterator(); sourceTrackerIterator
                    .hasNext();) {
                TrackerData sourceTrackerData = (TrackerData) sourceTrackerIterator.next();
                String sourceTrackerKey = sourceTrackerData.getId();
                // The target tracker guid is looked up in the template map by the source tracker's
                // id.
                TrackerKey targetTrackerKey = new TrackerKey((String) guidMap.get(sourceTrackerKey));
                
                
                // Lists every artifact of the source tracker for copying.
                ArtifactList artifactList = ArtifactListQuery.executeToCopy(new TrackerKey(sourceTrackerKey),null, NO_LIMIT);

                Map artifactsMap = new HashMap();
                for (final Iterator artifactIterator = artifactList.iterator(); artifactIterator
                        .hasNext();) {
                    ArtifactRow artifactRow = (ArtifactRow) artifactIterator.next();
                    ArtifactKey artifactKey = artifactRow.getId();
                    ArtifactDO artifactDO = artifactHelper.getArtifactData(artifactKey);
                    List<AttachmentData> attachmentList = attachmentService.<AttachmentData>listAttachments(artifactKey, false, new UserSessionKey[] {});
                    // One stored file per attachment, in list order.
                    StoredFileDO[] storedFileDOs = new StoredFileDO[attachmentList.size()];

                    for (int i = 0; i < attachmentList.size(); i++) {
                        AttachmentData attachmentRow = attachmentList.get(i);
                        // Each raw file copy gets a new guid; name, mime type and size come from
                        // the source attachment.
                        GuidKey guidKey = rawFileStorage.copyStoredFile(new GuidKey(
                                attachmentRow.getRawFileId()));
                        StoredFileDO newFile = new StoredFileDO();
                        newFile.setRawFileId(guidKey);
                        newFile.setFileName(attachmentRow.getFileName());
                        newFile.setMimeType(attachmentRow.getMimeType());
                        newFile.setFileSize(attachmentRow.getFileSize());
                        storedFileDOs[i] = newFile;
                    }

                    // Flex values go into the new artifact as they are, except user values.
                    ValueMap flexFields = artifactDO.getFlexFields();
                    Set<String> keys = flexFields.keySet(); 
                    for(String fieldName : keys) {
                        Object[] values = flexFields.get(fieldName);
                        // User keys are nulled in place inside the flex map, so user fields are
                        // created empty.
                        if(values instanceof UserKey[]) {
                            for (int i = 0;i<values.length;i++) { 
                                values[i] = null;
                            }
                        }
                    }
                    PlanningFolderKey pfKey = null;
                    // Planning folder and team are mapped through the template map; unmapped ones
                    // give null.
                    if(artifactDO.getPlanningFolderId() != null && ((String) guidMap.get(artifactDO.getPlanningFolderId().getGuid()) != null)) {
                        pfKey =  new PlanningFolderKey((String) guidMap.get(artifactDO.getPlanningFolderId()
                                .getGuid()));
                    }
                    TeamKey teamKey = null;
                    if(artifactDO.getTeamId() != null && ((String) guidMap.get(artifactDO.getTeamId()
                            .getGuid()) != null)) {
                        teamKey =  new TeamKey((String) guidMap.get(artifactDO.getTeamId()
                                .getGuid()));
                    }
                    // Template map read again per artifact for tag mapping.
                    Map objectsMap = (Map) cacheService.getCachedObject(
                            "TemplatedObjectsCache",sourceProjectKey.getGuid() + targetProjectKey.getGuid());
                    
                    Set<String> targetTagIds = new HashSet<String>();
                    // Each tag id is mapped to its target tag id.
                    for(String tagId : artifactDO.getTagIds()) {
                        Object targetTagId = objectsMap.get(tagId);
                        targetTagIds.add(targetTagId.toString());
                    }
                    
                    // efforts are reset to zero for autosumming artifacts
                    int remEffort, actEffort,estEffort;
                    // Autosumming artifacts have all three efforts set to 0; e.g. 5, 2, 3 become
                    // 0, 0, 0. Others keep theirs.
                    if(artifactDO.getAutosumming()) {
                        remEffort = actEffort = estEffort = 0;
                    }
                    else {
                        estEffort = artifactDO.getEstimatedEffort();
                        actEffort = artifactDO.getActualEffort();
                        remEffort = artifactDO.getRemainingEffort();
                    }
                    
                    // set released in and resolved in 
                    ReleaseKey reportedInKey = null;
                    ReleaseKey resolvedInKey = null;
                    // Releases are mapped through the template map; an unmapped release leaves the
                    // target value empty.
                    if( artifactDO.getReleaseId() != null ){
                          String templatedReleaseId = (String) guidMap.get( artifactDO.getReleaseId().getGuid() );
                          if ( templatedReleaseId != null ){
                            reportedInKey = new ReleaseKey( templatedReleaseId );
                          }
                    }
                    if( artifactDO.getResolvedReleaseId() != null ){
                          String templatedReleaseId = (String) guidMap.get( artifactDO.getResolvedReleaseId().getGuid() );
                          if ( templatedReleaseId != null ){
                            resolvedInKey = new ReleaseKey( templatedReleaseId );
                          }
                    }

                    // Creates the artifact in the target tracker with the mapped keys, copied
                    // files and tags.
                    ArtifactDO targetArtifactDO = artifactHelper.createArtifact(targetTrackerKey, 
                                pfKey ,teamKey, artifactDO
                                .getTitle(), artifactDO.getDescription(), artifactDO.getGroup(),
                                artifactDO.getCategory(), artifactDO.getStatus(), artifactDO.getCustomer(),
                                artifactDO.getPriority(), estEffort, actEffort, remEffort, artifactDO.getAutosumming(),
                                artifactDO.getPoints(), artifactDO.getAutoSummingPoints(), null, reportedInKey, 
                                resolvedInKey, flexFields, storedFileDOs, true,true, targetTagIds);
                    // Created date is overwritten and the artifact saved again.
                    targetArtifactDO.setCreatedDate(projectCreateDate);
                    trackerService.setArtifactData( targetArtifactDO, new UserSessionKey[]{});
                    ArtifactKey artifactPrimeKey = targetArtifactDO.getId();
                    artifactKeyMap.put(artifactKey, artifactPrimeKey);
                    // Dependencies where this artifact is the origin; recorded as target id to
                    // back description.
                    ArtifactDependencyList<ArtifactDependencyRow> childList = 
                         artifactDependencyHelper.listDependenciesToCopy(sourceProjectKey, artifactKey, RelationshipRole.ORIGIN);
                    Map<ArtifactKey, String> todoInnerMap = new HashMap<ArtifactKey, String> ();
                    todoMap.put(artifactKey, todoInnerMap);
                    for ( ArtifactDependencyRow artifactDependencyRow : childList ){
                        todoInnerMap.put( artifactDependencyRow.getTargetId(),
                          artifactDependencyRow.getBackDescription() );
                    }
                    // Source guid to copy guid, added for this tracker below.
                    artifactsMap.put(artifactKey.getGuid(), targetArtifactDO.getId().getGuid());
                }
                // Added once per tracker.
                CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, artifactsMap);
            }
          // Runs after all trackers so dependencies between artifacts of different trackers can be
          // made.
          populateChildDependencies ( artifactKeyMap, todoMap );
        } catch (SearchQuerySyntaxException s) {
           throw new SfSystemException(s);
        } catch (FieldException f) {
           throw new SfSystemException(f);
        } catch (InvalidUsernameException e) {
           throw new SfSystemException(e);
        } catch (ArtifactFieldRequiredException e) {
           throw new SfSystemException(e);
        } catch(FieldValueLengthException f) {
           throw new SfSystemException(f);
        } catch (InvalidFieldValueException i) {
           throw new SfSystemException(i);
        } catch (TransitionViolationException t) {
           throw new SfSystemException(t);
        } catch (IOException i) {
           throw new SfSystemException(i);
        } catch (VersionMismatchException  v) {
           throw new SfSystemException(v);
        } catch(DependencyViolationException d) {
           throw new SfSystemException(d);
        } catch (NoSuchRelationshipException e) {
           throw new SfSystemException(e);
        } catch ( PlanningFolderRuleViolationException p ) {
           throw new SfSystemException(p);
        } catch (TeamAssignmentRuleViolationException t) {
           throw new SfSystemException(t);
        } catch (InvalidRelationshipException i) {
           throw new SfSystemException(i);
        } catch (InvalidTagException t) {
             throw new SfSystemException(t);
        } catch (PermissionDeniedException p) {
           throw new SfSystemException(p);
        }
    }


    @Override
    public TrackerList listTrackers(ProjectKey projectKey, Filter filters,
            boolean recursive) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, NoSuchObjectException {
        // Trackers of the project path, with filters and recursion as given.
        ProjectPath projectPath = getProjectPath(projectKey);
        return TrackerListQuery.execute(projectPath, filters, recursive, true);
    }

    @Override
    public TrackerList listTrackers(ProjectKey parentFolderKey) throws
            RBACPermissionDeniedException, NoSuchObjectException {
        try {
            // The syntax exception is rethrown unchecked.
            return listTrackers(parentFolderKey, null, false);
        } catch (SearchQuerySyntaxException s) {
            throw new SfSystemException(s);
        }
    }

    @Override
    public List<TrackerData> listTrackersWithRBAC(ProjectKey projectKey, UserDO user)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        List<TrackerData> trackersList = null;
        // Super users and wildcard grants arrive as AllResourcesAccessibleException and switch to
        // the unfiltered query; otherwise only permitted tracker paths are loaded.
        ProjectPath projectPath = getProjectPath(projectKey);
        Set<String> allowedTrackerPaths = null;
        try {
        	// View permission decides which tracker paths are kept.
        	allowedTrackerPaths =
                getAccessibleTrackerPathsForUser(projectPath, TrackerType.CATEGORY_VIEW.VIEW, user);
        	trackersList = trackerRepository.findTrackersWithFolderInfo(
                    projectPath.getProjectPathString(),
                    allowedTrackerPaths);
        } catch ( AllResourcesAccessibleException a ) {
        	// All trackers of the project.
        	trackersList = trackerRepository.
        	findAllTrackersWithFolderInfo(projectPath.getProjectPathString());
        }
        return trackersList;
    }

    /**
     * Get a trimmed down list of trackers to display in SOAP. Returns
     * <strong>only</strong> the tracker ID and the path. As such, this method
     * might return a list that has less objects than {@link #listTrackers}, so
     * fill in the gap by performing a full load of trackers using {@link #listTrackers}
     * if SOAP is backward compatibility with Java API is desired.
     */
    @Override
    public List<TrackerData> getTrackersForSoap(ProjectKey projectKey, UserDO user)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        List<TrackerData> trackersList = null;
        // Same permission flow as listTrackersWithRBAC, with the trimmed queries.
        ProjectPath projectPath = getProjectPath(projectKey);
        Set<String> allowedTrackerPaths = null;
        try {
        	allowedTrackerPaths =
                getAccessibleTrackerPathsForUser(projectPath, TrackerType.CATEGORY_VIEW.VIEW, user);
        	trackersList = trackerRepository.findTrackersForSoap(
            projectPath.getProjectPathString(),
            allowedTrackerPaths);
        } catch ( AllResourcesAccessibleException a ) {
        	trackersList = trackerRepository.
        	findAllTrackersForSoap(projectPath.getProjectPathString());
        }
        return trackersList;
    }

    /**
     * Get a trimmed down list of trackers for boards, with their effort
     * fields and status values.
     */
    @Override
    public List<TrackerData> getTrackersForBoards(ProjectKey projectKey, UserDO user, 
            boolean checkPermission) throws RBACPermissionDeniedException, NoSuchObjectException {
        List<TrackerData> trackersList = null;
        Map<String, List<FieldData>> effortFields = null;
        ProjectPath projectPath = getProjectPath(projectKey);
        Set<String> allowedTrackerPaths = null;
        // checkPermission false skips RBAC and loads all trackers.
        boolean allTrackersAccessible = !checkPermission;
        if(!allTrackersAccessible) {
            try {
                allowedTrackerPaths =
                    getAccessibleTrackerPathsForUser(projectPath, TrackerType.CATEGORY_VIEW.VIEW, user);
            } catch (AllResourcesAccessibleException a) {
                allTrackersAccessible = true;
            }
        }
        // Trackers and their effort fields come from matching queries, both unfiltered or both
        // filtered.
        if(allTrackersAccessible) {
            trackersList = trackerRepository.
                findAllTrackers(projectPath.getProjectPathString());
            effortFields = trackerRepository.
                findAllEffortFields(projectPath.getProjectPathString());
        }
        else {
            trackersList = trackerRepository.
                findTrackers(projectPath.getProjectPathString(), allowedTrackerPaths);
            effortFields = trackerRepository.
                findEffortFields(projectPath.getProjectPathString(), allowedTrackerPaths);    
        }
        // Effort fields are joined by folder path string; status values are fetched with one query
        // per tracker.
        for(TrackerData tracker : trackersList){ 
            tracker.setEffortFields(effortFields.get(tracker.getFolderPathString()));
            tracker.setStatusValues(trackerRepository.findStatusValues(projectPath.getProjectPathString(),
                    tracker.getFolderPathString()));
        }
        return trackersList;
    }

    private Set<String> getAccessibleTrackerPathsForUser(ProjectPath projectPath,
            Operation trackerPermission, UserDO user) throws RBACPermissionDeniedException,
            AllResourcesAccessibleException {
        // Site Admins get all access.
        if (user.getIsSuperUser()) {
            // Super users get all trackers through this exception.
            throw new AllResourcesAccessibleException(TrackerType.getType(),
            AllResourcesAccessibleException.getSiteAdminMessage());
        }

        // Rows of resources the user holds for the permission in this project.
        DataList resourceList = RbacPermissionQueryIF.getUserResourceList(user.getUsername(), new ProjectPath[] {projectPath},
                trackerPermission, false, true);
        Set<String> trackerPaths = new HashSet<String>();
        if (resourceList.size() > 0) {
            // DataListIterator.next both advances and reports whether a row is there.
            for (DataListIterator iter = resourceList.getListIterator(); iter.next();) {
                String resourceName = iter.getString("rbac_resource_name");
                // A wildcard row anywhere ends the walk with all-access.
                if (Resource.WILDCARD.getResourceName().equals(resourceName)) {
                    throw new AllResourcesAccessibleException(TrackerType.getType(),
                    AllResourcesAccessibleException.getWildcardMessage());
                }
                trackerPaths.add(iter.getString("rbac_resource_value"));
            }
        } else {
            // No grants at all is a permission denial.
            throw new RBACPermissionDeniedException(trackerPermission);
        }
        return trackerPaths;
    }

    private ProjectPath getProjectPath(ProjectKey projectKey) throws
            NoSuchObjectException {
        return coreService.getProjectPath(projectKey, new UserSessionKey[] {});
    }


    private void populateChildDependencies ( Map < ArtifactKey, ArtifactKey > artifactKeyMap,
        Map<ArtifactKey, Map<ArtifactKey, String>> todoMap ) throws InvalidRelationshipException,
        RBACPermissionDeniedException, NoSuchObjectException, NoSuchRelationshipException,
        DependencyViolationException, PlanningFolderRuleViolationException {

        // For each copied origin and each of its recorded targets, the dependency is created
        // between their copies with the stored back description.
        for (Map.Entry<ArtifactKey, Map<ArtifactKey, String>> entry : todoMap.entrySet()) {

           for (Map.Entry<ArtifactKey, String> innerEntry : entry.getValue().entrySet()) {

                // Create the dependency only if the target artifact has been
                // copied as well.
                if (artifactKeyMap.containsKey(innerEntry.getKey())) {
                    // Targets that were not copied are skipped.
                    trackerService.createOrEditDependency(artifactKeyMap.get(entry
                                .getKey()), artifactKeyMap.get(innerEntry
                                .getKey()), innerEntry.getValue(), false, new UserSessionKey[] {});
                }

            }
        }

    }

    @Override
    public void triggerMassUpdateArtifactsEvent ( TrackerDO tracker, ArtifactDO [] originalArtifacts,
            ArtifactDO [] updatedArtifacts, Map updatedFields, String comment){

        // An event goes out only when some artifact changed and either a field changed or a
        // non-empty comment was given.
        if ( updatedArtifacts.length > 0 &&
                ( ( updatedFields.keySet().size() > 0 || !StringUtil.isEmpty ( comment ) )) ) {
            MassUpdateArtifactsEvent.notifyMassUpdateArtifactsEvent (
                originalArtifacts, updatedArtifacts, updatedFields, tracker, comment );
        }
    }

    @Override
    public void triggerMassUpdateArtifactsEvent(PlanningFolderDO sourcePlanningFolder,
            PlanningFolderDO destPlanningFolder, ArtifactDO[] originalArtifacts, ArtifactDO[] updatedArtifacts,
            Map updatedFields, String comment) {
        // Tolerates null updatedArtifacts; the comment alone does not trigger the event here.
        if ( updatedArtifacts != null && updatedArtifacts.length > 0 &&
                (updatedFields.keySet().size() > 0) ) {
            MassUpdateArtifactsEvent.notifyMassUpdateArtifactsEvent (
                originalArtifacts, updatedArtifacts, updatedFields, sourcePlanningFolder,
                destPlanningFolder, comment );
        }

    }

    @Override
    public List<String> listTrackersWithFieldDisable(ProjectKey projectKey,
            String fieldName) {
        // Tracker ids of the project whose given field is disabled.
        return trackerRepository.findTrackersWithFieldDisabled(fieldName, projectKey.getGuid());
    }
    
    private void addFieldInOrder(FieldDO field, List fieldList, Set orderedFields)
    {
            // Depth-first: the parent chain goes in first; a field already placed is skipped, so a
            // shared parent appears once. e.g. C child of B child of A, given C then A, gives A,
            // B, C.
            if(orderedFields.contains(field.getId()))
            {
                    return;
            }
            // Root fields are placed directly.
            if(field.getParentField()==null)
            {
                    fieldList.add(field);
                    orderedFields.add(field.getId());
            }
            else
            {
                    // field has a parent, add the parent first
                    addFieldInOrder(field.getParentField(), fieldList, orderedFields);
                    fieldList.add(field);
                    orderedFields.add(field.getId());
            }
    }
   @Override
   public void setTrackerUnitToBaseUnitBasedOnCurrentUnit(
           TrackerUnitKey trackerUnitKey) throws NoSuchObjectException, VersionMismatchException, InvalidUsernameException, PlanningToolFieldMissingException {
      // Moves each tracker using this unit to the unit's base unit through setTrackerData, so each
      // change also fires an update event.
      TrackerUnit trackerUnit = trackerUnitRepository.findById(trackerUnitKey.getGuid());
      TrackerUnitKey baseUnitKey = new TrackerUnitKey(trackerUnit.getBaseUnit());
      // Trackers by unit guid.
      Collection<Tracker> listOfTrackers= trackerRepository.findTrackersByUnitId(trackerUnitKey.getGuid());
      for (Tracker tracker : listOfTrackers) {
         TrackerDO trackerDO = getTrackerData(new TrackerKey(tracker.getId()));
         trackerDO.setTrackerUnitId(baseUnitKey);
         // Saved one tracker at a time.
         setTrackerData(trackerDO);
      }
   }
    
	private Map<String, String> createRoleMap(RoleList roleList) {
		// Title to role guid; a repeated title keeps the last role.
		Map<String, String> roleMap = new HashMap<String, String>();
		for(Iterator it = roleList.iterator(); it.hasNext(); ) {
			 RoleRow roleRow = (RoleRow)it.next();
			 roleMap.put(roleRow.getTitle(), roleRow.getId().getGuid());
		}
		return roleMap;	
	}
	private boolean mapRoles(HashMap roleMap, List<String> roleIds, String roleName) {
		// Appends the mapped id and returns true when the title is known.
		if (roleMap.containsKey(roleName)) {
			 roleIds.add((String)roleMap.get(roleName));
			 return true;
		}
		return false;
	}
	/**
	 * Maps source roleDO's of field role filters to destination project. If a destination has a role with same name,
	 * it will be reused or else a new role with the same role name as source field role filter is created for this 
	 * destination project and mapped. 
	 * Updates field roles with the destination.
	 * 
	 * @param srcProjectKey source project
	 * @param dstProjectKey destination project
	 * @param fieldDO field whose role filters are mapped
	 * @throws NoSuchObjectException e
	 */
	
	private void cloneFieldRoleFiltersAcrossProjects(ProjectKey srcProjectKey, ProjectKey dstProjectKey, FieldDO fieldDO)
		throws NoSuchObjectException {
		
		// Maps role filter ids to roles of the destination project by title, creating a role there
		// when none matches.
		List<String> srcRolesFilters = fieldDO.getFieldRoleFilters();
		List<String> dstRolesFilters = new ArrayList<String>();
		
		// Target roles by title: project roles and inherited roles are looked up separately.
		HashMap<String, String> targetRoleMap  = 
			(HashMap)createRoleMap(rBACService.listRolesByProject(getProjectPath(dstProjectKey), false, new UserSessionKey[] {}));
		HashMap<String, String> targetInheritedRoleMap = 
			(HashMap)createRoleMap(rBACService.listInheritedRolesByProject(getProjectPath(dstProjectKey), new UserSessionKey[]{}));
		
		for (String srcFilteredRoleId : srcRolesFilters) {
			RoleDO srcFilteredRoleDO = null;
			// Roles that no longer exist are dropped from the filter.
			try {
				srcFilteredRoleDO = rBACService.getRole(new RoleKey(srcFilteredRoleId), new UserSessionKey[] {});
			} catch(RoleNotFoundException ex) {
				continue;
			}
			
			String srcFilteredRoleName = srcFilteredRoleDO.getTitle();
			boolean isRoleMapped = false;
			// Global roles keep their id; others are matched by title in the target's own roles,
			// then its inherited roles.
			if("Global".equals(srcFilteredRoleDO.getRoleType())) {
				dstRolesFilters.add(srcFilteredRoleId);	
				isRoleMapped = true;
			} else {
				isRoleMapped = mapRoles(targetRoleMap, dstRolesFilters, srcFilteredRoleName);
				if(!isRoleMapped) {
					isRoleMapped = mapRoles(targetInheritedRoleMap, dstRolesFilters, srcFilteredRoleName);
				}
			}
				
			// No match: a role with the same title, description, requestable and block-recurse
			// setting is created in the target.
			if(!isRoleMapped) {
				try {
				RoleDO newRoleDO = rBACService.createRole(srcFilteredRoleDO.getTitle(), 
						getProjectPath(dstProjectKey), srcFilteredRoleDO.getDescription(),
						srcFilteredRoleDO.getRequestable(),new UserSessionKey[] {});
				rBACService.setBlockRecurse(newRoleDO.getId().getGuid(), 
						srcFilteredRoleDO.getBlockRecurse(),  new UserSessionKey[] {});
				dstRolesFilters.add(newRoleDO.getId().getGuid());
				// Added to the map so later filters with the same title reuse the new role.
				targetRoleMap.put(newRoleDO.getTitle(), newRoleDO.getId().getGuid());
				} catch (ObjectAlreadyExistsException ex) {
					throw new SfSystemException(ex);
				} catch (RoleNotFoundException ex) {}
			}	
		}
		// Overwrites the field's filters in place, so the copy that follows uses the remapped
		// list.
		fieldDO.setFieldRoleFilters(dstRolesFilters);
	}
	
    /**
     * List all the trackers that exist on the project whose key is provided
     * 
     * @param projectKey
     *            project id
     * @return list of TrackerData
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    @Override
    public List<TrackerData> listTrackersWithoutPermissionCheck(ProjectKey projectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        List<TrackerData> trackersList = null;
        ProjectPath projectPath = getProjectPath(projectKey);
        // Uses the same unfiltered query as the all-access branch of getTrackersForSoap.
        trackersList = trackerRepository.findAllTrackersForSoap(projectPath.getProjectPathString());
        return trackersList;
    }

    @Override
    public PaginatedData<ArtifactData> getArtifacts(String currentUserId, String trackerId,
            List<String> selectedColumns, List<Filterable> filterables, List<SortBy> sortColumns,
            ResultPreference resultPreference) {
        // Passed straight to the repository query.
        return trackerRepository.findArtifactsByTrackerId(currentUserId, trackerId, selectedColumns,
                filterables, sortColumns, resultPreference);
    }
    
    @Override
    public TrackerSummaryData getTrackerSummary(ProjectPath projectPath, FolderPath trackerPath, UserDO user)
            throws RBACPermissionDeniedException {
        // View permission on the tracker path is checked before the summary is read.
        if (!accessControlService.hasPermission(projectPath, TrackerType.CATEGORY_VIEW.VIEW, trackerPath, new UserSessionKey[]{})){
                throw new RBACPermissionDeniedException(TrackerType.CATEGORY_VIEW.VIEW);
        }
        return trackerRepository.findTrackerSummary(projectPath
                    .getProjectPathString(), trackerPath.getFolderPathString());
    }

    @Override
    public Map<String, TrackerSummaryData> getTrackersSummary(ProjectPath projectPath, Operation trackerPermission, UserDO user)
            throws RBACPermissionDeniedException {
        try {
            // Falls back to all trackers' summaries when the user may see every tracker.
            return trackerRepository.findTrackersSummary(
                    projectPath.getProjectPathString(), getAccessibleTrackerPathsForUser(
                            projectPath, trackerPermission, user));
        } catch ( AllResourcesAccessibleException a ) {
            return trackerRepository.findAllTrackersSummary(projectPath.getProjectPathString());
        }
    }

    @Override
    public List<String> getActiveTrackerByIds(String projectId, List<String> trackerIds) {
        // Passed straight to the repository.
        return trackerRepository.findActiveTrackersByIds(projectId, trackerIds);
    }
}
