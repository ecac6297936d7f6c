package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListQuery;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.core.ItemRankListFilter;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;

/**
 * Builds artifact search filters from a search or filter map, lists child artifacts of a parent,
 * and updates calculated effort or point values.
 */
@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

    @EJB
    private FieldService fieldService;
    @EJB
    private CoreService coreService;
    @EJB
    private UserService userService;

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

        FieldDO[] allFieldsDO = fieldService.getAllFields(folderId, true);
        for (int i = 0; i < allFieldsDO.length; i++) {
            FieldDO curFieldDO = allFieldsDO[i];
            String fieldDisplayType = curFieldDO.getFieldDisplayType().getValue();
            String fieldDisplayName = curFieldDO.getName();

            if (FieldDisplayType.DATE.getValue().equals(fieldDisplayType)) {
                ArtifactDetailListFilter artifactFilterables = new ArtifactDetailListFilter();
                // Date fields read two separate keys: "%to%" plus the field name gives an upper
                // bound, and "%fr%" plus the field name gives a lower bound. Either one, both or
                // neither may be present, and both together form a range.
                if (searchOrFilterMap.containsKey("%to%" + fieldDisplayName)) {
                    try {
                        Date toDate = (Date) searchOrFilterMap.get("%to%" +
                            fieldDisplayName);
                        // A date field with no date filterable is skipped silently. The non-date
                        // branches below turn the same exception into an SfSystemException
                        // instead.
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
                            if (autoSummingValues.length > 1) {
                                // More than one autosumming value ends the whole method here, so
                                // no filter is added for this field or for any field that comes
                                // after it in the loop.
                                return;
                            }
                            String autoSummingValue = autoSummingValues[0];
                            // "any" adds no filter. Any other value goes through
                            // Boolean.parseBoolean, so everything except "true" (ignoring case)
                            // filters on false.
                            if (!"any".equals(autoSummingValue)) {
                                filter.add(BooleanFilter.newEqualsFilter(
                                    ArtifactListFilter.AUTOSUMMING, Boolean.parseBoolean(autoSummingValue)));
                            }
                        } else if ("reportedInRelease".equals(fieldDisplayName)) {
                            // The release values are ORed together. An "any" anywhere in the list
                            // drops the whole OR, including values already added, and a null or
                            // empty array adds no filter.
                            FilterOrCombiner fc = new FilterOrCombiner();
                            String[] valsStr = (String[]) searchOrFilterMap.get("reportedInRelease");
                            boolean isAny = false;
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
                            // This maps each display value of the field to its value GUID. If two
                            // values share the same display text, the last one wins.
                            Map<String, String> valueToStrIdMap = new HashMap<String, String>();
                            FieldValueDO[] vs = curFieldDO.getFieldValues();
                            for (int j = 0; j < vs.length; j++) {
                                FieldValueDO vdo = vs[j];
                                valueToStrIdMap.put(vdo.getValue(), vdo.key().getGuid());
                            }
                            String[] valsStr = (String[]) searchOrFilterMap.get(fieldDisplayName);
                            // A field with an empty member name counts as custom and is filtered
                            // by its raw value. A system field is filtered by the GUID of the
                            // matching field value, and a value not in the field's list maps to
                            // null.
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
                                    val = valueToStrIdMap.get(val);
                                }
                                fc.add(FieldValueFilter.newEqualsFilter(filterTarget, val));
                            }
                            // An "any" drops the whole OR filter, including the values collected
                            // before it.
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
                            // The values are rewritten in place from display values to value
                            // GUIDs. This changes the array that is still held in the search map,
                            // and a value the field does not define becomes null.
                            valsStr[j] = valueToStrIdMap.get(val);
                        }
                        if (!isAny) {
                            MultiselectFilterable filterTarget =
                                getMultiselectFilterable(curFieldDO);
                            // The converted GUIDs are matched as a single IN filter rather than an
                            // OR of equals filters.
                            filter.add(ArtifactMultiselectFilter.newInFilter(filterTarget, valsStr));

                        }
                    } else if (FieldDisplayType.USER.getValue().equals(fieldDisplayType)) {
                        String[] valsStr = (String[]) searchOrFilterMap.get(fieldDisplayName);
                        MultiselectFilterable filterTarget = getMultiselectFilterable(curFieldDO);
                        filter.add(ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(
                            filterTarget, valsStr, curFieldDO.getId()));
                    }
                } catch (NoSuchFilterException e) {
                    // A missing filter for a non-date field becomes an unchecked system error.
                    throw new SfSystemException(
                        "Filter exception during creation of filter from search id");
                }
            }
        }
    }

    /**
     * Returns the first entry of the array stored under the key. Returns null when the key is
     * missing, the stored value is null, or the array is empty.
     */
    private String getFilterMapString(SearchOrFilterFieldMap map, String key) {
        String val = null;
        if (map.containsKey(key)) {
            String[] strs = (String[]) map.get(key);
            if (strs != null && strs.length > 0) {
                val = strs[0];
            }
        }
        return val;
    }

    /**
     * A missing key or a non-numeric first entry makes Integer.parseInt throw a
     * NumberFormatException.
     */
    private int getFilterMapInteger(SearchOrFilterFieldMap map, String key) {
        String str = getFilterMapString(map, key);
        return Integer.parseInt(str);
    }

    /**
     * The stored value must be a Boolean. The default applies only when the key is absent.
     */
    private boolean getFilterMapBoolean(SearchOrFilterFieldMap map, String key, boolean defaultValue) {
        boolean val = defaultValue;
        if (map.containsKey(key)) {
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
        // The member name takes priority. The field name is used only when the member name is
        // null. A NoSuchFilterException is thrown only when both are null or no matching constant
        // exists.
        if (fieldDO.getMemberName() != null) {
            fieldFilterName = fieldDO.getMemberName();
        } else { // without a member name the field name is the filter name,
            // except for the group field, which maps to the artifact group filter
            if ("group".equals(fieldDO.getName())) {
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
            // The filter constant is looked up by reflection as a public field of
            // ArtifactDetailListFilter named after the upper-cased filter name. For example,
            // member name "status" resolves to the field STATUS.
            artifactFilterableField = c.getField(fieldFilterName.toUpperCase());
        } catch (NoSuchFieldException e) {
            throw new NoSuchFilterException(
                "Could not find field: " + fieldDO.key().getGuid());
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        }
        try {
            // The lookup reads the field statically, and the result must be a FieldValueFilterable
            // or the cast fails.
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
            return null;
        }
        try {
            String memberName = curFieldDO.getMemberName();
            MultiselectFilterable filterTarget = artifactFilterables.getMultiselectFilterable(memberName);
            return filterTarget;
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
            String curUsername = authenticationService.getCreatedByUserDataPOJO().getUsername();

            // View permission on the parent artifact is checked before any dependency is read.
            if (!accessControlService
                .hasPermission(curUsername, ArtifactType.CATEGORY_VIEW.VIEW, artifactKey)) {
                throw new RBACPermissionDeniedException(ArtifactType.CATEGORY_VIEW.VIEW);
            }

            ArtifactDependencyList artifactDependencies = listDependencies(
                projectKey, artifactKey, RelationshipRole.ORIGIN, true, false, false, true, recurseSubTrackers,
                includeClosedStatus, teamKey, onlyItemsWithTeam);

            if (artifactDependencies == null || artifactDependencies.size() == 0) {
                return new ArtifactDetailList();
            }

            // Keying by target GUID removes duplicate children and keeps each child's has-children
            // flag for the rows returned later. Rows without a target are left out.
            Map<String, Boolean> childrenArtifacts = new HashMap<String, Boolean>();
            for (Object artifactDependency : artifactDependencies) {
                ArtifactDependencyRow dependencyRow = (ArtifactDependencyRow) artifactDependency;
                if (dependencyRow.getTargetId() != null) {
                    childrenArtifacts.put(dependencyRow.getTargetId().getGuid(),
                        dependencyRow.getTargetHasChildren());
                }
            }

            // This can be empty even when dependencies exist, if none of them has a target.
            if (childrenArtifacts.isEmpty()) {
                return new ArtifactDetailList();
            }

            FilterOrCombiner orCombiner = new FilterOrCombiner();
            // The rank filter matches the same child IDs as the detail filter, so rank data covers
            // exactly the listed children.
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

            // The has-children flag comes from the dependency rows, because the detail query does
            // not set it.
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
     * Behaves the same as listChildrenArtifacts and differs only in using executeWithNewRank for
     * the detail query.
     */
    public ArtifactDetailList listChildrenArtifactsWithNewRank(
        ProjectKey projectKey, ArtifactKey artifactKey, Set columns,
        boolean includeRank, FolderKey folderKey, boolean recurseSubTrackers,
        boolean includeClosedStatus, TeamKey teamKey, boolean onlyItemsWithTeam)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {

        try {
            String curUsername = authenticationService.getCreatedByUserDataPOJO().getUsername();

            if (!accessControlService
                .hasPermission(curUsername, ArtifactType.CATEGORY_VIEW.VIEW, artifactKey)) {
                throw new RBACPermissionDeniedException(ArtifactType.CATEGORY_VIEW.VIEW);
            }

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
        // The name "autosumming" selects the three effort fields. Any other name makes
        // setCalculatedValues copy points instead.
        setCalculatedValues(artifactDO, notifyEvent, "autosumming");
    }

    /**
     * Copies the point field value of the given artifact data onto the stored artifact
     *
     * @param artifactDO  artifact data holding the new values
     * @param notifyEvent whether to fire an update event
     */
    public void setPointFields(ArtifactDO artifactDO, boolean notifyEvent) {
        setCalculatedValues(artifactDO, notifyEvent, "autoSummingPoints");
    }

    /**
     * Loads the stored artifact, touches it, and copies either the effort values or the points
     * from the given data. A missing artifact becomes a system error.
     */
    private void setCalculatedValues(ArtifactDO artifactDO, boolean notifyEvent,
                                     String autoSummingFieldName) {
        Artifact updatedArtifact;
        try {
            updatedArtifact = (Artifact) artifactRepository
                .findById(artifactDO.key().getGuid());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException("Artifact not found.");
        }
        // The old snapshot must be taken before the setters below run, so that the update event
        // carries both the before and after values.
        ArtifactDO oldArtifactDO = getArtifactData(updatedArtifact);
        try {
            coreService.touchItem((ItemKey) oldArtifactDO.getId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        if ("autosumming".equals(autoSummingFieldName)) {
            updatedArtifact.setActualEffort(artifactDO.getActualEffort());
            updatedArtifact.setRemainingEffort(artifactDO.getRemainingEffort());
            updatedArtifact.setEstimatedEffort(artifactDO.getEstimatedEffort());
        } else {
            updatedArtifact.setPoints(artifactDO.getPoints());
        }
        ArtifactDO newArtifactDO = getArtifactData(updatedArtifact);
        // The update event is sent as the "system" user with monitoring bypassed, and is marked as
        // a derived change.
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
                MonitoringEventFilter.setBypassingMonitoring(isBypassing);
                authenticationService.clearCreatedByUser();
            }
        }
    }

    public int[] calculateAllEffortFields(ProjectKey projectKey, ArtifactKey artifactKey) {
        // Passes true for all three flags, so every effort field is calculated.
        return calculateEffortFields(projectKey, artifactKey, true, true, true);
    }
}
