/*
 * Manages the workflow transitions of a field, usually the status field. A transition says which
 * value may move to which other value, which roles may make that move, and which fields the move
 * makes required or hidden. Writes go through four repositories: one holds the transitions and the
 * other three hold their role, required-field and hidden-field rows. Each public method that
 * writes ends, directly or through setTransition, by saving the owning folder's data again through
 * touch. Reads build TransitionData from those rows, and the allowed-transition queries filter
 * them by the caller's roles, expanding a to-any wildcard row into concrete target values. The
 * copy methods rebuild one folder's status workflow in another by matching values, roles and
 * fields by name and replaying each transition through setTransition.
 */
package com.galroto.ctf.field.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.dataobject.field.TransitionHiddenFieldData;
import com.galroto.ctf.dataobject.field.TransitionRequiredFieldData;
import com.galroto.ctf.dataobject.field.TransitionRoleData;
import com.galroto.ctf.field.ejb.TransitionHelper;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionHiddenField;
import com.galroto.ctf.field.model.TransitionRequiredField;
import com.galroto.ctf.field.model.TransitionRole;
import com.galroto.ctf.field.repository.TransitionHiddenFieldRepository;
import com.galroto.ctf.field.repository.TransitionRepository;
import com.galroto.ctf.field.repository.TransitionRequiredFieldRepository;
import com.galroto.ctf.field.repository.TransitionRoleRepository;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldNamedValueExtension;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TransitionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Stateless session bean whose fields hold only injected collaborators and no per-caller state, so
 * each call must pass the field, value and folder keys it works on.
 */
@Stateless
public class TransitionHelperBean implements TransitionHelper {

    @Inject
    private Logger smLogger;

    @EJB
    private FieldService fieldService;

    @EJB
    private CoreService coreService;

    @EJB
    private ApplicationRegistryService appRegService;

    /**
     * Resolves a FieldKey to its Field entity and lists a folder's fields and a field's
     * descendants; most methods here start from it.
     */
    @Inject
    private FieldHelperBean fieldHelper;

    /**
     * Supplies the per-folder layout positions used to sort the possible required fields.
     */
    @Inject
    private FolderLayoutHelperBean folderLayoutHelper;

    @EJB
    private RBACService rBACService;

    /**
     * Transition rows, each identified by its field plus a from-value guid and a to-value guid.
     * The finders used below report a missing row by throwing NoResultException, and several
     * callers branch on that exception.
     */
    @Inject
    private TransitionRepository transitionRepository;

    /**
     * Rows linking a transition to a field that must be filled in when the transition is taken;
     * they are queried both by transition and by field.
     */
    @Inject
    private TransitionRequiredFieldRepository transitionRequiredFieldRepository;

    /**
     * Rows linking a transition to a field that is hidden when the transition is taken; they are
     * queried both by transition and by field.
     */
    @Inject
    private TransitionHiddenFieldRepository transitionHiddenFieldRepository;

    /**
     * Rows linking a transition to a role id, or to a role wildcard such as "*" or "*1", that may
     * perform it.
     */
    @Inject
    private TransitionRoleRepository transitionRoleRepository;


    /**
     * Creates a brand-new transition with its roles and required fields, and refuses if the same
     * field, from-value and to-value already exist. Unlike setTransition, it does not need a
     * wildcard transition to exist first, and it takes no hidden fields. A required field id that
     * is not a top-level entry of the folder's possible-required-fields list raises
     * NoSuchObjectException. Each accepted id also brings in all of its descendant fields.
     */
    @Override
    public TransitionKey createTransition(FieldKey fieldKey, FieldValueKey fromValue, FieldValueKey toValue, String[] rolesOrWildcard,
                                          String[] requiredFieldIds) throws FieldValueAlreadyExistsException, NoSuchObjectException, RoleNotFoundException, TransitionViolationException {
        if (requiredFieldIds == null) {
            requiredFieldIds = new String[0];
        }
        Field localField = fieldHelper.getField(fieldKey);

        // Only transitions out of the new wildcard are checked here. A document folder may not
        // list review as a required field on them, and a tracker may not list comment; other
        // folder types pass unchecked.
        if (TransitionConstants.WILDCARD_VALUE_NEW.equals(fromValue)) {
            if (DocumentFolderType.getType().equals(coreService.getFolderKey(localField.getFolder().getId()).getObjectType())) {
                validateTransitionRequiredFields(localField.getFolder().getId(), requiredFieldIds, "review", fromValue.getGuid());
            } else if (TrackerType.getType().equals(coreService.getFolderKey(localField.getFolder().getId()).getObjectType())) {
                validateTransitionRequiredFields(localField.getFolder().getId(), requiredFieldIds, "comment", fromValue.getGuid());
            }
        }
        // Existence check by exception: the finder throws NoResultException when no transition
        // exists for this field, from-value and to-value. Reaching the next line therefore means a
        // duplicate, and creation happens only inside the catch block.
        try {
            transitionRepository.findByFieldAndValues(localField, fromValue.getGuid(), toValue.getGuid());
            throw new FieldValueAlreadyExistsException(localField.getName(), fromValue.getGuid());
        } catch (NoResultException e) {
            Transition transition = createTransition(localField, fromValue, toValue);
            // Role strings are stored exactly as given, wildcards included, with no check against
            // the RBAC service here.
            for (int i = 0; i < rolesOrWildcard.length; i++) {
                String roleId = rolesOrWildcard[i];
                transitionRoleRepository.create(transition, roleId);
            }
            // Keys are the top-level possible required fields and values are their child field
            // ids, so requiring a parent also requires every child. A child id passed on its own
            // is not a key, so the check below rejects it.
            Map<String, List> parentDescendantMap = getDescendantMap(coreService.getFolderKey(localField.getFolder().getId()));
            for (int i = 0; i < requiredFieldIds.length; i++) {
                String requiredField = requiredFieldIds[i];
                if (!parentDescendantMap.containsKey(requiredField)) {
                    throw new NoSuchObjectException("Attempting to set unknown required field: " + requiredField);
                }
                transitionRequiredFieldRepository.create(transition, requiredField);
                // For example, requiredFieldIds {p}, with p mapped to [c1, c2], stores three
                // required-field rows: p, c1 and c2.
                List<String> descendantFields = parentDescendantMap.get(requiredField);
                for (int j = 0; j < descendantFields.size(); j++) {
                    String descendantField = descendantFields.get(j);
                    transitionRequiredFieldRepository.create(transition, descendantField);
                }
            }
            // The folder is saved again only after the transition and all its role and
            // required-field rows exist.
            touch(localField.getFolder().getId());

            return new TransitionKey(transition.getId());
        }
    }

    /**
     * Loads the folder's current data and writes it straight back through setFolderMetaData, so
     * the folder record is saved again after a transition change. An id that StringUtil reports as
     * empty does nothing, and a null FolderDO is skipped. Version conflicts and a missing folder
     * are rethrown unchecked as SfSystemException, so callers never handle them as checked
     * exceptions.
     */
    private void touch(String folderID) {
        if (!StringUtil.isEmpty(folderID)) {
            try {
                FolderKey folderKey = coreService.getFolderKey(folderID);
                FolderDO folderDO = coreService.getFolderData(folderKey);
                if (folderDO != null) {
                    coreService.setFolderMetaData(folderDO);
                }
            } catch (VersionMismatchException | NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Throws TransitionViolationException, carrying the folder, the forbidden id and the
     * from-value, when fieldId appears among requiredFields; a null array passes. Callers use it
     * to keep the folder's built-in pseudo-field out of the required fields on transitions out of
     * the new wildcard.
     */
    private void validateTransitionRequiredFields(String folderId, String[] requiredFields, String fieldId, String fromValue) throws TransitionViolationException {
        if (requiredFields != null) {
            for (String field : requiredFields) {
                if (fieldId.equals(field)) {
                    throw new TransitionViolationException(folderId, fieldId, fromValue);
                }
            }
        }
    }

    /**
     * Ensures that no field is both hidden and required on the same transition. The first hidden
     * id found in requiredFieldIds raises TransitionViolationException naming that field. A null
     * hiddenFields passes, but requiredFieldIds must be a non-null list, which is why
     * setTransition normalises its required fields before calling this.
     */
    private void validateTransitionHiddenFields(String folderId, String[] hiddenFields, List requiredFieldIds, String fromValue) throws TransitionViolationException {
        if (hiddenFields != null) {
            for (String field : hiddenFields) {
                if (requiredFieldIds.contains(field)) {
                    throw new TransitionViolationException(folderId, field, fromValue);
                }
            }
        }
    }

    /**
     * Maps the getName() of each top-level possible required field to its children ids. It uses
     * the hierarchy list with hidden-on-create fields included and layout sorting off. Entries
     * that have a parent are never made keys, so callers use key membership to decide which ids
     * they accept.
     */
    private Map getDescendantMap(FolderKey folderKey) throws NoSuchObjectException {
        Map parentDescendantMap = new HashMap();
        List<FieldNamedValueExtension> validRequiredFields = listPossibleRequiredFieldsWithHierarchy(folderKey, true, false);
        for (int i = 0; i < validRequiredFields.size(); i++) {
            FieldNamedValueExtension validRequiredField = validRequiredFields.get(i);
            if (!validRequiredField.hasParent()) {
                parentDescendantMap.put(validRequiredField.getName(), validRequiredField.getChildrenIds());
            }
        }
        return parentDescendantMap;
    }

    /**
     * Creates only the transition row; callers add the role, required-field and hidden-field rows
     * afterwards.
     */
    private Transition createTransition(Field localField, FieldValueKey fromValue, FieldValueKey toValue) {
        return transitionRepository.create(localField, fromValue.getGuid(), toValue.getGuid());
    }

    /**
     * Lists every transition of the field by passing a null from-value to the two-argument
     * overload.
     */
    @Override
    public List<TransitionData> listTransitions(FieldKey field) {
        return listTransitions(field, null);
    }

    /**
     * Rebuilds the source folder's status workflow on the target folder's status field. Status
     * values are matched by their text, project roles by title and fields by name. Wildcard
     * values, role entries without a name and global roles are carried over unchanged. Each
     * transition is then written with setTransition, which only updates an existing target
     * transition or adds one where the target from-value already has a to-any wildcard. Otherwise
     * it throws NoSuchObjectException.
     */
    @Override
    public void copyWorkflowTransitions(FolderKey sourceFolderKey, FolderKey targetFolderKey) throws NoSuchObjectException {
        FieldDO sourceStatusField = fieldService.getFieldData(sourceFolderKey, "status");
        FieldDO targetStatusField = fieldService.getFieldData(targetFolderKey, "status");

        // Maps each source value guid to a target FieldValueKey, matched on value text. A source
        // value with no match makes getFieldValue throw as soon as a transition uses it.
        HashMap valueKeyMap = createMapForStatusValues(sourceStatusField, targetStatusField);

        // Maps each role title to its role guid for the roles listed for the target project; if
        // two roles share a title, the later one wins.
        HashMap targetRoleMap = new HashMap();
        RoleList targetRoleList = rBACService.listRolesByProject(targetStatusField.getFolderPath().getProjectPath(), false);
        Iterator roleListIterator = targetRoleList.iterator();
        while (roleListIterator.hasNext()) {
            RoleRow roleRow = (RoleRow) roleListIterator.next();
            targetRoleMap.put(roleRow.getTitle(), roleRow.getId().getGuid());
        }


        // Maps each source field id to the target field id with the same field name. The nested
        // loop compares every pair, so a later target field with the same name overwrites an
        // earlier one.
        HashMap fieldKeyMap = new HashMap();
        List<Field> sourceFieldList = fieldService.getFieldList(sourceFolderKey);
        List<Field> targetFieldList = fieldService.getFieldList(targetFolderKey);
        Iterator sourceFieldIterator = sourceFieldList.iterator();
        while (sourceFieldIterator.hasNext()) {
            Field sourceFieldRow = (Field) sourceFieldIterator.next();
            Iterator targetFieldIterator = targetFieldList.iterator();
            while (targetFieldIterator.hasNext()) {
                Field targetFieldRow = (Field) targetFieldIterator.next();
                if (sourceFieldRow.getName().equals(targetFieldRow.getName())) {
                    fieldKeyMap.put(sourceFieldRow.getId(), targetFieldRow.getId());
                }
            }
        }


        List<TransitionData> transitionList = listTransitions(sourceStatusField.key());
        TransitionData transitionRow;
        Iterator transitionIterator = transitionList.iterator();
        while (transitionIterator.hasNext()) {
            transitionRow = (TransitionData) transitionIterator.next();
            String sourceFromValue = transitionRow.getFromValue();
            FieldValueKey targetFromValueKey = getFieldValue(sourceFromValue, valueKeyMap);

            String sourceToValue = transitionRow.getToValue();
            FieldValueKey targetToValueKey = getFieldValue(sourceToValue, valueKeyMap);

            // Each role entry carries the role id as its name and the role name as its value, as
            // listTransitions fills them. A null value keeps the id unchanged.
            NamedValue[] sourceRoles = transitionRow.getRoles();
            List<String> targetRolesIds = new ArrayList<>();
            for (int i = 0; i < sourceRoles.length; i++) {
                String roleId = sourceRoles[i].getName();
                String roleName = sourceRoles[i].getValue();
                if (roleName == null) {
                    targetRolesIds.add(roleId); // global role or special role
                } else {
                    try {
                        // Global roles are kept by id. Project roles are translated to the target
                        // role with the same title and dropped when the target project has none. A
                        // role id that the RBAC service cannot find stops the whole copy with
                        // SfSystemException.
                        RoleDO sourceRole = rBACService.getRole(new RoleKey(roleId));
                        if ("Global".equals(sourceRole.getRoleType())) {
                            targetRolesIds.add(roleId); // global role allowed in transition
                        } else if (targetRoleMap.get(roleName) != null) {
                            targetRolesIds.add((String) targetRoleMap.get(roleName));
                        }
                    } catch (RoleNotFoundException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
            // if no target roles available - fall back to the edit permission wildcard
            if (targetRolesIds.isEmpty()) {
                // checkRoleConstraint grants "*1" to any caller with edit permission, so the
                // copied transition stays usable instead of being written with no roles.
                targetRolesIds.add("*1");
            }

            // update required field references to target field IDs
            String[] sourceRequiredFields = transitionRow.getRequiredFields();
            // Same length as the source array. Each slot gets the mapped target id, or the source
            // id itself when the field name has no match, provided that id is one of
            // TransitionConstants.REQUIRED_FIELD_IDS. Any other unmapped id stops the copy with
            // SfSystemException.
            String[] targetRequiredFieldIds = new String[sourceRequiredFields.length];
            for (int i = 0; i < sourceRequiredFields.length; i++) {
                targetRequiredFieldIds[i] = (String) fieldKeyMap.get(sourceRequiredFields[i]);
                if (targetRequiredFieldIds[i] == null) {
                    // set target reference to unmapped field to source field ID (check if it's a permanent default field)
                    targetRequiredFieldIds[i] = sourceRequiredFields[i];
                    boolean validRequiredFieldId = false;
                    for (int j = 0; j < TransitionConstants.REQUIRED_FIELD_IDS.length; j++) {
                        String requiredFieldId = TransitionConstants.REQUIRED_FIELD_IDS[j];
                        if (targetRequiredFieldIds[i].equals(requiredFieldId)) {
                            validRequiredFieldId = true;
                            break;
                        }
                    }
                    if (!validRequiredFieldId) {
                        throw new SfSystemException("Invalid required field ID: " + sourceRequiredFields[i]);
                    }
                }
            }

            // update hidden field references to target field IDs
            String[] targetHiddenFields = getTargetHiddenFields(transitionRow.getHiddenFields(), fieldKeyMap);
            try {
                // The role, required and hidden arrays passed here replace whatever the target
                // transition already had. Role and transition-rule failures become
                // SfSystemException, while NoSuchObjectException propagates to the caller.
                setTransition(targetStatusField.key(),
                        targetFromValueKey,
                        targetToValueKey,
                        targetRolesIds.toArray(new String[targetRolesIds.size()]),
                        targetRequiredFieldIds,
                        targetHiddenFields);
            } catch (RoleNotFoundException | TransitionViolationException e) {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Translates hidden field ids the same way as required ones: mapped by field name, otherwise
     * kept only if listed in TransitionConstants.HIDDEN_FIELD_IDS, otherwise SfSystemException.
     * Example: source {f1, X}, with f1 mapped to g1 and X one of the listed constant ids, gives
     * {g1, X}.
     */
    private String[] getTargetHiddenFields(String[] sourceHiddenFields, Map<String, String> fieldKeyMap) {
        String[] targetHiddenFieldIds = new String[sourceHiddenFields.length];
        for (int i = 0; i < sourceHiddenFields.length; i++) {
            targetHiddenFieldIds[i] = fieldKeyMap.get(sourceHiddenFields[i]);
            if (targetHiddenFieldIds[i] == null) {
                // set target reference to unmapped field to source field ID (check if it's a permanent default field)
                targetHiddenFieldIds[i] = sourceHiddenFields[i];
                boolean validHiddenFieldId = false;
                for (String hiddenFieldId : TransitionConstants.HIDDEN_FIELD_IDS) {
                    if (targetHiddenFieldIds[i].equals(hiddenFieldId)) {
                        validHiddenFieldId = true;
                        break;
                    }
                }
                if (!validHiddenFieldId) {
                    throw new SfSystemException("Invalid hidden field ID: " + sourceHiddenFields[i]);
                }
            }
        }
        return targetHiddenFieldIds;
    }

    /**
     * Variant of the copy that keeps each project's own roles apart from its inherited ones and
     * can create missing roles in the target project. A transition whose roles all fail to map is
     * skipped rather than given the edit wildcard. With createNewRole set, an unmatched non-global
     * own role is recreated in the target project with the same title, description, requestable
     * flag and block-recurse setting. Later transitions then reuse that new role.
     */
    @Override
    public void copyWorkflowTransitions(FolderKey sourceFolderKey, FolderKey targetFolderKey, boolean createNewRole) throws NoSuchObjectException {
        FieldDO sourceStatusField = fieldService.getFieldData(sourceFolderKey, "status");
        FieldDO targetStatusField = fieldService.getFieldData(targetFolderKey, "status");

        HashMap valueKeyMap = createMapForStatusValues(sourceStatusField, targetStatusField);

        // Builds four title-to-guid maps: own and inherited roles for both projects. The source
        // maps are searched by guid with containsValue to tell which kind a source role is.
        HashMap<String, String> srcRoleMap = (HashMap) createRoleMap(rBACService.listRolesByProject(sourceStatusField.getFolderPath().getProjectPath(), false));
        HashMap<String, String> srcInheritedRoleMap = (HashMap) createRoleMap(rBACService.listInheritedRolesByProject(sourceStatusField.getFolderPath().getProjectPath()));

        HashMap<String, String> targetRoleMap = (HashMap) createRoleMap(rBACService.listRolesByProject(targetStatusField.getFolderPath().getProjectPath(), false));
        HashMap<String, String> targetInheritedRoleMap = (HashMap) createRoleMap(rBACService.listInheritedRolesByProject(targetStatusField.getFolderPath().getProjectPath()));

        HashMap fieldKeyMap = new HashMap();
        List<Field> sourceFieldList = fieldService.getFieldList(sourceFolderKey);
        List<Field> targetFieldList = fieldService.getFieldList(targetFolderKey);
        Iterator sourceFieldIterator = sourceFieldList.iterator();
        while (sourceFieldIterator.hasNext()) {
            Field sourceFieldRow = (Field) sourceFieldIterator.next();
            Iterator targetFieldIterator = targetFieldList.iterator();
            while (targetFieldIterator.hasNext()) {
                Field targetFieldRow = (Field) targetFieldIterator.next();
                if (sourceFieldRow.getName().equals(targetFieldRow.getName())) {
                    fieldKeyMap.put(sourceFieldRow.getId(), targetFieldRow.getId());
                }
            }
        }

        List<TransitionData> transitionList = listTransitions(sourceStatusField.key());
        TransitionData transitionRow;
        Iterator transitionIterator = transitionList.iterator();
        while (transitionIterator.hasNext()) {
            transitionRow = (TransitionData) transitionIterator.next();
            String sourceFromValue = transitionRow.getFromValue();
            FieldValueKey targetFromValueKey = getFieldValue(sourceFromValue, valueKeyMap);

            String sourceToValue = transitionRow.getToValue();
            FieldValueKey targetToValueKey = getFieldValue(sourceToValue, valueKeyMap);

            NamedValue[] sourceRoles = transitionRow.getRoles();
            List<String> targetRolesIds = new ArrayList<>();
            for (int i = 0; i < sourceRoles.length; i++) {
                String roleId = sourceRoles[i].getName();
                String roleName = sourceRoles[i].getValue();
                if (roleName == null) {
                    targetRolesIds.add(roleId); // global role or special role
                } else {
                    try {
                        RoleDO sourceRole = rBACService.getRole(new RoleKey(roleId));
                        if ("Global".equals(sourceRole.getRoleType())) {
                            targetRolesIds.add(roleId); // global role allowed in transition
                        } else {

                            // Own source roles map by title to the target project's own roles.
                            // Inherited source roles map to a target inherited role with the same
                            // title when one exists. They count as handled either way, so they
                            // never trigger role creation.
                            boolean isRoleMapped = false;
                            if (srcRoleMap.containsValue(roleId)) {
                                isRoleMapped = mapRoles(targetRoleMap, targetRolesIds, roleName);
                            } else if (srcInheritedRoleMap.containsValue(roleId)) {
                                mapRoles(targetInheritedRoleMap, targetRolesIds, roleName);
                                isRoleMapped = true;
                            }

                            // Example: a source own role titled Reviewer, with no role of that
                            // title in the target project. With createNewRole true, a new Reviewer
                            // role is created and added to this transition. It is also stored in
                            // targetRoleMap, so the next transition that uses Reviewer maps to it
                            // instead of creating another.
                            if (createNewRole && !isRoleMapped) {
                                RoleDO newRole = rBACService.createRole(sourceRole.getTitle(), targetStatusField.getFolderPath().getProjectPath(),
                                        sourceRole.getDescription(), sourceRole.getRequestable());
                                // The new role takes the source role's block-recurse flag, which
                                // is set by a separate call after the role is created.
                                rBACService.setBlockRecurse(newRole.getId().getGuid(), sourceRole.getBlockRecurse());
                                targetRolesIds.add(newRole.getId().getGuid());
                                targetRoleMap.put(newRole.getTitle(), newRole.getId().getGuid());
                            }
                        }
                    } catch (RoleNotFoundException e) {
                        throw new SfSystemException(e);
                    } catch (ObjectAlreadyExistsException e) {
                        throw new SfSystemException(e);
                    }
                }
            }

            // if no target roles available
            if (targetRolesIds.isEmpty()) {
                // Skips this transition entirely, so no transition without roles is written to the
                // target.
                continue;
            }

            // update required field references to target field IDs
            String[] sourceRequiredFields = transitionRow.getRequiredFields();
            // Required fields are mapped exactly as in the two-argument copy: by field name, or
            // kept as a listed constant id, or rejected.
            String[] targetRequiredFieldIds = new String[sourceRequiredFields.length];
            for (int i = 0; i < sourceRequiredFields.length; i++) {
                targetRequiredFieldIds[i] = (String) fieldKeyMap.get(sourceRequiredFields[i]);
                if (targetRequiredFieldIds[i] == null) {
                    // set target reference to unmapped field to source field ID (check if it's a permanent default field)
                    targetRequiredFieldIds[i] = sourceRequiredFields[i];
                    boolean validRequiredFieldId = false;
                    for (int j = 0; j < TransitionConstants.REQUIRED_FIELD_IDS.length; j++) {
                        String requiredFieldId = TransitionConstants.REQUIRED_FIELD_IDS[j];
                        if (targetRequiredFieldIds[i].equals(requiredFieldId)) {
                            validRequiredFieldId = true;
                            break;
                        }
                    }
                    if (!validRequiredFieldId) {
                        throw new SfSystemException("Invalid required field ID: " + sourceRequiredFields[i]);
                    }
                }
            }

            // update hidden field references to target field IDs
            String[] targetHiddenFields = getTargetHiddenFields(transitionRow.getHiddenFields(), fieldKeyMap);
            try {
                setTransition(targetStatusField.key(),
                        targetFromValueKey,
                        targetToValueKey,
                        targetRolesIds.toArray(new String[targetRolesIds.size()]),
                        targetRequiredFieldIds,
                        targetHiddenFields);
            } catch (RoleNotFoundException | TransitionViolationException e) {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * For each source status value, finds the first target value with equal text and records the
     * source guid against the target FieldValueKey. The inner break keeps the first match when the
     * target has duplicate texts, and source values with no match are absent. Example: source
     * Open(s1) and Closed(s2) against target Closed(t1) give {s2 to t1}.
     */
    private HashMap createMapForStatusValues(FieldDO sourceStatusField, FieldDO targetStatusField) { //NOSONAR
        HashMap valueKeyMap = new HashMap();
        FieldValueDO[] targetStatusValues = targetStatusField.getFieldValues();
        FieldValueDO[] sourceStatusValues = sourceStatusField.getFieldValues();
        for (int i = 0; i < sourceStatusValues.length; i++) {
            FieldValueDO sourceStatusValue = sourceStatusValues[i];
            for (int j = 0; j < targetStatusValues.length; j++) {
                FieldValueDO targetStatusValue = targetStatusValues[j];
                if (sourceStatusValue.getValue().equals(targetStatusValue.getValue())) {
                    valueKeyMap.put(sourceStatusValue.getId().getGuid(), targetStatusValue.getId());
                    break;
                }
            }
        }
        return valueKeyMap;
    }

    /**
     * Translates a source from-value or to-value. The new and any wildcards are shared constants,
     * so they map to themselves. Any other value must be in the value map, or the copy stops with
     * SfSystemException naming the source guid.
     */
    private FieldValueKey getFieldValue(String sourceFromValue, HashMap valueKeyMap) {
        FieldValueKey targetFromValueKey;
        // check if it's the wildcard
        if (sourceFromValue.equals(TransitionConstants.WILDCARD_VALUE_NEW.getGuid())) {
            targetFromValueKey = TransitionConstants.WILDCARD_VALUE_NEW;
        } else if (sourceFromValue.equals(TransitionConstants.WILDCARD_VALUE_ANY.getGuid())) {
            targetFromValueKey = TransitionConstants.WILDCARD_VALUE_ANY;
        } else {
            // try to get target from value based on source from value
            targetFromValueKey = (FieldValueKey) valueKeyMap.get(sourceFromValue);
            if (targetFromValueKey == null) {
                throw new SfSystemException("Error copying workflow transitions! Status value target key not found for source value key (" + sourceFromValue + ").");
            }
        }
        return targetFromValueKey;
    }


    /**
     * Maps each role title to its role guid; a later duplicate title overwrites an earlier one.
     */
    private Map<String, String> createRoleMap(RoleList roleList) {
        Map<String, String> roleMap = new HashMap<>();
        Iterator it = roleList.iterator();
        while (it.hasNext()) {
            RoleRow roleRow = (RoleRow) it.next();
            roleMap.put(roleRow.getTitle(), roleRow.getId().getGuid());
        }
        return roleMap;
    }


    /**
     * Appends the guid stored for roleName and reports whether one was found; on a miss the list
     * is left unchanged.
     */
    private boolean mapRoles(HashMap roleMap, List<String> rolesIds, String roleName) {

        if (roleMap.containsKey(roleName)) {
            rolesIds.add((String) roleMap.get(roleName));
            return true;
        }
        return false;
    }

    /**
     * Loads the field's transitions, optionally only those from one value. It then fetches their
     * role, required-field and hidden-field rows in three batched queries keyed by transition id
     * and attaches them as arrays. A null field, a field key with an empty guid, or a
     * NoResultException from the first query returns null. A NoResultException from a batched
     * query just leaves those arrays empty.
     */
    @Override
    public List<TransitionData> listTransitions(FieldKey field, FieldValueKey fromValue) {
        if (field == null || StringUtil.isEmpty(field.getGuid())) {
            return null;
        }

        List<TransitionData> transitionDataList;
        Set<String>transitionIds;
        Map<String, List<NamedValue>> transitionRoleMap;
        Map<String, List<String>> requiredFieldMap;
        Map<String, List<String>> hiddenFieldMap;

        try {
            // A null fromValue is passed on to the repository as a null id.
            String fromValueId = fromValue != null ? fromValue.getGuid() : null;
            transitionDataList = transitionRepository.findByFieldIdAndFromValue(field.getGuid(), fromValueId);
            transitionIds = new HashSet<>();
            transitionRoleMap = new HashMap<>();
            requiredFieldMap = new HashMap<>();
            hiddenFieldMap = new HashMap<>();

            // Collects the ids for the three batched lookups; the Set keeps each id once.
            for (TransitionData transition : transitionDataList) {
                transitionIds.add(transition.getId());
            }
        } catch (NoResultException e) {
            return null;
        }
        try {
            List<TransitionRoleData> transitionRoleDataList = transitionRoleRepository.findByTransitionIds(transitionIds);
            // Groups role rows by transition id. Each NamedValue has the role id as its name and
            // the role name as its value, and copyWorkflowTransitions relies on that layout.
            for (TransitionRoleData role : transitionRoleDataList) {
                NamedValue namedValue = new NamedValue();
                namedValue.setName(role.getRoleId());
                namedValue.setValue(role.getRoleName());
                if (transitionRoleMap.containsKey(role.getTransitionId())) {
                    transitionRoleMap.get(role.getTransitionId()).add(namedValue);
                } else {
                    List<NamedValue> namedValueRole = new ArrayList<>();
                    namedValueRole.add(namedValue);
                    transitionRoleMap.put(role.getTransitionId(), namedValueRole);
                }
            }
        } catch (NoResultException e) {
        }
        try {
            List<TransitionRequiredFieldData> requiredFieldDataList = transitionRequiredFieldRepository.findByTransitionIds(transitionIds);
            for (TransitionRequiredFieldData requiredField : requiredFieldDataList) {
                if (requiredFieldMap.containsKey(requiredField.getTransitionId())) {
                    requiredFieldMap.get(requiredField.getTransitionId()).add(requiredField.getRequiredField());
                } else {
                    List<String> requiredFieldList = new ArrayList<>();
                    requiredFieldList.add(requiredField.getRequiredField());
                    requiredFieldMap.put(requiredField.getTransitionId(), requiredFieldList);
                }
            }
        } catch (NoResultException e) {
        }

        try {
            List<TransitionHiddenFieldData> hiddenFieldDataList = transitionHiddenFieldRepository.findByTransitionIds(transitionIds);
            for (TransitionHiddenFieldData hiddenField : hiddenFieldDataList) {
                if (hiddenFieldMap.containsKey(hiddenField.getTransitionId())) {
                    hiddenFieldMap.get(hiddenField.getTransitionId()).add(hiddenField.getHiddenField());
                } else {
                    List<String> hiddenFieldList = new ArrayList<>();
                    hiddenFieldList.add(hiddenField.getHiddenField());
                    hiddenFieldMap.put(hiddenField.getTransitionId(), hiddenFieldList);
                }
            }
        } catch (NoResultException e) {
        }
        // Turns each group into an array and gives transitions without rows empty arrays, so every
        // returned TransitionData has non-null roles, required-field and hidden-field arrays.
        for (TransitionData transition : transitionDataList) {
            if (transitionRoleMap != null && transitionRoleMap.get(transition.getId()) != null) {
                List<NamedValue> roles = transitionRoleMap.get(transition.getId());
                transition.setRoles(roles.toArray(new NamedValue[roles.size()]));
            } else {
                transition.setRoles(new NamedValue[0]);
            }
            if (requiredFieldMap != null && requiredFieldMap.get(transition.getId()) != null) {
                List<String> fields = requiredFieldMap.get(transition.getId());
                transition.setRequiredFields(fields.toArray(new String[fields.size()]));
            } else {
                transition.setRequiredFields(new String[0]);
            }
            if (hiddenFieldMap != null && hiddenFieldMap.get(transition.getId()) != null) {
                List<String> fields = hiddenFieldMap.get(transition.getId());
                transition.setHiddenFields(fields.toArray(new String[fields.size()]));
            } else {
                transition.setHiddenFields(new String[0]);
            }
        }
        return transitionDataList;
    }

    /**
     * Returns the values the caller may move the field to from fromValue, one row per allowed
     * target, in the field's own value order and with its display order. An explicit transition
     * counts when at least one of its roles passes checkRoleConstraint. An allowed to-any wildcard
     * row adds every value not already named by an explicit transition. The current value is also
     * offered whenever it is one of the field's values.
     */
    @Override
    public List<TransitionData> listAllowedTransitions(FieldKey field, FieldValueKey fromValue, RoleKey[] roles,
                                                       boolean hasEditPermisison) throws NoSuchObjectException {

        // Get all of the field values for this field
        FieldDO fieldDO = fieldService.getFieldData(field);
        // fieldValues supplies both the candidate targets and the final ordering of the result.
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();

        // Create a map that contains every field value except
        // for the current field value. This map will be used
        // to populate any wildcard -> value transitions.

        FieldValueDO fromValueDO = null;
        // A TreeMap, so the wildcard expansion walks values in guid order; the final list is
        // reordered by fieldValues anyway. Every value goes in, the current one included, and the
        // current one is skipped at expansion time.
        Map allOtherValues = new TreeMap();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fv = fieldValues[i];
            // fromValueDO stays null when fromValue matches no value guid, for example a wildcard
            // key. That turns off both the self-row and the current-value skip below.
            if (fv.getId().getGuid().equals(fromValue.getGuid())) {
                fromValueDO = fv;
            }
            allOtherValues.put(fv.getId().getGuid(), fv);
        }

        // Conver the roles array to a set so that it will
        // be more efficient for use later in the algorithm.

        Set roleSet = new HashSet();
        for (int i = 0; i < roles.length; i++) {
            roleSet.add(roles[i].getGuid());
        }

        // Get a list of valid transtions for the desired field value using
        // the given field.

        List<TransitionData> transitionList = listTransitions(field, fromValue);

        // Map of allowed to-values to their transition rows

        Map allowedToValueMap = new HashMap();

        TransitionData wildcardToValueRow = null;
        for (int i = 0; i < transitionList.size(); i++) {
            TransitionData row = transitionList.get(i);
            // If several to-any rows come back, the last one seen is used.
            if (TransitionConstants.WILDCARD_VALUE_ANY.getGuid().equals(row.getToValue())) {
                wildcardToValueRow = row;
            } else {

                // Remove the current value from the all other values
                // map.  Only do this for non-wildcard transitions.
                //

                allOtherValues.remove(row.getToValue());

                // Determine if the user is allowed to
                // peform this transition base on the
                // user's roles.
                //

                NamedValue[] allowedTranRoles = extractAllowedRoles(row, roleSet, hasEditPermisison);

                // The removal above happens before the role check, so a value named by an explicit
                // transition that the caller may not take is not reopened by the wildcard.
                // Example: values A, B, C and D, from A, with rows A to B for role r1 and A to any
                // for role r2, and a caller holding r2. B is removed and refused, the wildcard
                // yields C and D, and A is the self-row, so the result is A, C, D.
                if (allowedTranRoles != null && allowedTranRoles.length > 0) {
                    // Narrows the row's roles to those the caller holds; this changes the
                    // TransitionData that listTransitions returned.
                    row.setRoles(allowedTranRoles);
                    allowedToValueMap.put(row.getToValue(), row);
                }
            }
        }
        if (wildcardToValueRow != null) {

            // Determine the roles that this use is allowed to
            // perform the wildcard tranition with.
            //

            NamedValue[] allowedTranRoles = extractAllowedRoles(wildcardToValueRow, roleSet, hasEditPermisison);

            if (allowedTranRoles != null && allowedTranRoles.length > 0) {
                wildcardToValueRow.setRoles(allowedTranRoles);
                for (Iterator entryIterator = allOtherValues.entrySet().iterator(); entryIterator.hasNext(); ) {
                    Map.Entry e = (Map.Entry) entryIterator.next();
                    FieldValueDO fvDO = (FieldValueDO) e.getValue();
                    String toValueId = fvDO.getId().getGuid();

                    if (fromValueDO != null && fromValueDO.getId().getGuid().equals(toValueId)) {
                        continue;
                    }

                    try {
                        // Each expanded value gets its own clone of the wildcard row, so setting
                        // the to-value does not alter the shared row. A clone failure is rethrown
                        // as SfSystemException.
                        TransitionData copy = (TransitionData) wildcardToValueRow.clone();
                        copy.setToValue(toValueId);
                        copy.setToValueName(fvDO.getValue());
                        allowedToValueMap.put(toValueId, copy);
                    } catch (CloneNotSupportedException e1) {
                        throw new SfSystemException(e1);
                    }
                }
            }
        }

        // if we're null, then that means that this field has not yet been set.
        // if this fieldValueDO is not null, it's the field's current value.

        if (fromValueDO != null) {
            // Self-row: staying on the current value needs no role and requires or hides nothing.
            // Its roles are left as a new TransitionData has them.
            TransitionData row = new TransitionData();
            row.setFromValue(fromValueDO.getId().getGuid());
            row.setToValue(fromValueDO.getId().getGuid());
            row.setToValueName(fromValueDO.getValue());
            row.setRequiredFields(new String[0]);
            row.setHiddenFields(new String[0]);
            allowedToValueMap.put(fromValueDO.getId().getGuid(), row);
        }

        // Now that I've found all of the field values for which the
        // current user has rights to transition to, iterate through
        // all of the field values and create a transition row.

        List<TransitionData> allowedWorkflows = new ArrayList<>();

        // Walks fieldValues rather than the map so the result follows the field's value order.
        // Each row's fromValue is the requested value, even for rows derived from the wildcard.
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValueDO = fieldValues[i];
            if (allowedToValueMap.containsKey(fieldValueDO.getId().getGuid())) {
                TransitionData thatRow = (TransitionData) allowedToValueMap.get(fieldValueDO.getId().getGuid());

                TransitionData allowedRow = new TransitionData();
                allowedRow.setDisplayOrder(fieldValueDO.getDisplayOrder());
                allowedRow.setFieldId(field.getGuid());
                allowedRow.setFromValue(fromValue.getGuid());
                allowedRow.setRequiredFields(thatRow.getRequiredFields());
                allowedRow.setRoles(thatRow.getRoles());
                allowedRow.setToValue(fieldValueDO.getId().getGuid());
                allowedRow.setToValueName(fieldValueDO.getValue());
                allowedRow.setHiddenFields(thatRow.getHiddenFields());
                allowedWorkflows.add(allowedRow);
            }
        }

        return allowedWorkflows;
    }

    /**
     * Applies the same decision rules as listAllowedTransitions but returns only the allowed
     * to-value guids, in the field's value order, with no row data.
     */
    @Override
    public List listAllowedToValueIds(FieldKey field, FieldValueKey fromValue, RoleKey[] roles, boolean hasEditPermisison)
            throws NoSuchObjectException {

        FieldDO fieldDO = fieldService.getFieldData(field);
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();

        FieldValueDO fromValueDO = null;
        Map allOtherValues = new TreeMap();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fv = fieldValues[i];
            if (fv.getId().getGuid().equals(fromValue.getGuid())) {
                fromValueDO = fv;
            }
            allOtherValues.put(fv.getId().getGuid(), fv);
        }

        Set roleSet = new HashSet();
        for (int i = 0; i < roles.length; i++) {
            roleSet.add(roles[i].getGuid());
        }

        List<TransitionData> transitionList = listTransitions(field, fromValue);
        Set allowedToValueSet = new HashSet();

        TransitionData wildcardToValueRow = null;
        for (int i = 0; i < transitionList.size(); i++) {
            TransitionData row = transitionList.get(i);
            // A to-any row is held back until every explicit row has removed its to-value from
            // allOtherValues.
            if (TransitionConstants.WILDCARD_VALUE_ANY.getGuid().equals(row.getToValue())) {
                wildcardToValueRow = row;
            } else {

                // remove current value from all other values
                allOtherValues.remove(row.getToValue());

                NamedValue[] allowedTranRoles = extractAllowedRoles(row, roleSet, hasEditPermisison);

                if (allowedTranRoles != null && allowedTranRoles.length > 0) {
                    row.setRoles(allowedTranRoles);
                    allowedToValueSet.add(row.getToValue());
                }
            }
        }
        if (wildcardToValueRow != null) {
            NamedValue[] allowedTranRoles = extractAllowedRoles(wildcardToValueRow, roleSet, hasEditPermisison);

            // Wildcard expansion adds every value left in allOtherValues except the current one.
            if (allowedTranRoles != null && allowedTranRoles.length > 0) {
                for (Iterator entryIterator = allOtherValues.entrySet().iterator(); entryIterator.hasNext(); ) {
                    Map.Entry e = (Map.Entry) entryIterator.next();
                    FieldValueDO fvDO = (FieldValueDO) e.getValue();
                    String toValueId = fvDO.getId().getGuid();

                    if (fromValueDO != null && fromValueDO.getId().getGuid().equals(toValueId)) {
                        continue;
                    }

                    allowedToValueSet.add(toValueId);
                }
            }
        }

        // The current value is always allowed when it is one of the field's values.
        if (fromValueDO != null) {
            allowedToValueSet.add(fromValueDO.getId().getGuid());
        }

        List allowedToValueList = new ArrayList();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValueDO = fieldValues[i];
            if (allowedToValueSet.contains(fieldValueDO.getId().getGuid())) {
                allowedToValueList.add(fieldValueDO.getId().getGuid());
            }
        }

        smLogger.debug("allowedToValueList.size()=" + allowedToValueList.size());
        return allowedToValueList;
    }

    /**
     * Resolves the allowed ids to value texts in the same order. The field data is read a second
     * time here to build the id-to-text map.
     */
    @Override
    public List listAllowedToValueNames(FieldKey field, FieldValueKey fromValue, RoleKey[] roles, boolean hasEditPermisison)
            throws NoSuchObjectException {

        List allowedToValueIds = listAllowedToValueIds(field, fromValue, roles, hasEditPermisison);

        FieldDO fieldDO = fieldService.getFieldData(field);
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();
        Map idToValueMap = new HashMap();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            idToValueMap.put(fieldValue.getId().getGuid(), fieldValue.getValue());
        }

        List allowedToValueNames = new ArrayList();
        for (int i = 0; i < allowedToValueIds.size(); i++) {
            String allowedId = (String) allowedToValueIds.get(i);
            String allowedName = (String) idToValueMap.get(allowedId);
            allowedToValueNames.add(allowedName);
        }

        return allowedToValueNames;
    }

    /**
     * Keeps the transition's role entries whose id passes checkRoleConstraint; an empty result
     * means the caller may not take the transition.
     */
    private NamedValue[] extractAllowedRoles(TransitionData row, Set roleSet, boolean hasEditPermisison) {
        NamedValue[] tranRoles = row.getRoles();
        List<NamedValue> allowedTranRoles = new ArrayList<>();

        for (int tranRolesIdx = 0; tranRolesIdx < tranRoles.length; tranRolesIdx++) {
            NamedValue tranRole = tranRoles[tranRolesIdx];

            if (checkRoleConstraint(tranRole.getName(), roleSet, hasEditPermisison)) {
                allowedTranRoles.add(tranRole);
            }
        }
        return allowedTranRoles.toArray(new NamedValue[allowedTranRoles.size()]);
    }

    /**
     * A role entry passes in three ways: "*1" with edit permission, "*" when the caller holds any
     * role at all, or an exact role guid match. Example: caller roles {r2} without edit permission
     * give "*" pass, "*1" fail, "r2" pass, "r1" fail.
     */
    private boolean checkRoleConstraint(String roleConstraint, Set roleSet, boolean hasEditPermisison) {
        if ("*1".equals(roleConstraint) && hasEditPermisison) {
            return true;
        }

        if ("*".equals(roleConstraint) && roleSet.size() > 0) {
            return true;
        }

        if (roleSet.contains(roleConstraint)) {
            return true;
        }

        return false;
    }

    /**
     * Lists the fields that may be made required on a transition, as FieldNamedValueExtension
     * entries carrying the hierarchy: child fields record their parent, and top-level fields
     * record their descendants. A field qualifies when it is enabled and not already required, and
     * either includeIsHiddenOnCreate is set or the field is not hidden on create. In trackers the
     * autosumming and autoSummingPoints fields are left out.
     */
    @Override
    public List listPossibleRequiredFieldsWithHierarchy(FolderKey folderKey, boolean includeIsHiddenOnCreate,
                                                        boolean followLayoutOrder) throws NoSuchObjectException {
        List possibleRequiredFields = new ArrayList();
        List<Field> fieldList = fieldHelper.getFieldList(folderKey);
        for (int i = 0; i < fieldList.size(); i++) {
            Field fieldRow = fieldList.get(i);
            if ((includeIsHiddenOnCreate || fieldRow.getIsHiddenOnCreate() == false) &&
                    !fieldRow.getIsDisabled() &&
                    !fieldRow.getIsRequired() &&
                    !((TrackerType.getType().equals(folderKey.getObjectType()) &&
                            (("autosumming").equals(fieldRow.getName()) ||
                                    ("autoSummingPoints").equals(fieldRow.getName()))))) {
                FieldNamedValueExtension fieldnamedValue = new FieldNamedValueExtension(fieldRow.getId(), fieldRow.getName());
                if (fieldRow.getParentField() != null) {
                    fieldnamedValue.setParentFieldId(fieldRow.getParentField());
                } else {
                    fieldnamedValue.setChildrenIds(fieldHelper.getFieldDescendants(fieldRow.getId()));
                }
                possibleRequiredFields.add(fieldnamedValue);// for hierarchy tracker
            }
        }
        // Pseudo-entries come after the real fields: comment (only when includeIsHiddenOnCreate is
        // set) and attachment for trackers, and review for document folders.
        if (TrackerType.getType().equals(folderKey.getObjectType())) {
            if (includeIsHiddenOnCreate) {
                possibleRequiredFields.add(new FieldNamedValueExtension("comment", "comment"));
            }
            possibleRequiredFields.add(new FieldNamedValueExtension("attachment", "attachment"));
        } else if (DocumentFolderType.getType().equals(folderKey.getObjectType())) {
            possibleRequiredFields.add(new FieldNamedValueExtension("review", "review"));
        }
        // The comparator looks up each entry's name in the layout map, so every entry being sorted
        // needs a position there. For document folders, review is added with the map's size as its
        // position.
        if (followLayoutOrder) {
            Map<String, Integer> folderLayoutMap = folderLayoutHelper.getFolderLayoutMap(folderKey);
            if (DocumentFolderType.getType().equals(folderKey.getObjectType())) {
                folderLayoutMap.put("review", folderLayoutMap.size());
            }
            Collections.sort(possibleRequiredFields, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    FieldNamedValueExtension first = (FieldNamedValueExtension) o1;
                    FieldNamedValueExtension second = (FieldNamedValueExtension) o2;

                    return folderLayoutMap.get(first.getName()).compareTo(folderLayoutMap.get(second.getName()));
                }
            });
        }
        return possibleRequiredFields;
    }

    /**
     * Flat variant that returns id-to-name pairs in the order given by
     * NamedValues.toAlphabetizedArray. It applies the same filters, except that autosumming and
     * autoSummingPoints are left out for every folder type, not only trackers.
     */
    @Override
    public com.jalvinex.sf.server.types.NamedValue[] listPossibleRequiredFields(FolderKey folderKey, boolean includeIsHiddenOnCreate)
            throws NoSuchObjectException {
        NamedValues possibleRequiredFields = new NamedValues();
        List<Field> fieldList = fieldHelper.getFieldList(folderKey);
        for (int i = 0; i < fieldList.size(); i++) {
            Field fieldRow = fieldList.get(i);
            if ((includeIsHiddenOnCreate || fieldRow.getIsHiddenOnCreate() == false) &&
                    !fieldRow.getIsDisabled() &&
                    !fieldRow.getIsRequired() &&
                    !(("autosumming").equals(fieldRow.getName()) ||
                            ("autoSummingPoints").equals(fieldRow.getName()))) {
                possibleRequiredFields.put(fieldRow.getId(), fieldRow.getName());
            }
        }
        if (TrackerType.getType().equals(folderKey.getObjectType())) {
            if (includeIsHiddenOnCreate) {
                possibleRequiredFields.put("comment", "comment");
            }
            possibleRequiredFields.put("attachment", "attachment");
        } else if (DocumentFolderType.getType().equals(folderKey.getObjectType())) {
            possibleRequiredFields.put("review", "review");
        }
        return possibleRequiredFields.toAlphabetizedArray();
    }

    // =======================================================================
    // Required Field Methods
    // =======================================================================

    @Override
    public String[] listRequiredFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueKey, String toValueId)
            throws NoSuchObjectException {
        // Staying on the same value requires nothing, so no lookup is made.
        if (StringUtil.isEqual(fromValueKey.getGuid(), toValueId)) {
            return new String[0];
        }

        Field field = fieldHelper.getField(fieldKey);

        // Looks up the exact transition first and falls back to the to-any wildcard from the same
        // value, whose required fields then apply. If neither exists, SfSystemException is thrown,
        // carrying the exception from the first lookup.
        Transition transition = null;
        try {
            transition = transitionRepository.findByFieldAndValues(field, fromValueKey.getGuid(), toValueId);
        } catch (NoResultException e) {
            try {
                // fall back to the wildcard transition from this value
                transition = transitionRepository.findByFieldAndValues(field, fromValueKey.getGuid(),
                        TransitionConstants.WILDCARD_VALUE_ANY.getGuid());
            } catch (NoResultException e1) {
                throw new SfSystemException("Could not find transition for " + field.getId() + " from " + fromValueKey.getGuid() + " to " + toValueId, e);
            }
        }
        Collection requiredFields = null;
        requiredFields = transitionRequiredFieldRepository.findByTransitionId(transition.getId());
        Iterator requiredFieldIterator = requiredFields.iterator();
        // The array is sized from the collection and filled in iteration order.
        String[] result = new String[requiredFields.size()];
        int index = 0;
        while (requiredFieldIterator.hasNext()) {
            TransitionRequiredField requiredFieldBean = (TransitionRequiredField) requiredFieldIterator.next();

            result[index] = requiredFieldBean.getRequiredField();
            index++;
        }

        return result;
    }

    /**
     * Mirror of listRequiredFieldIdsForTransition for hidden fields, with the same shortcut for
     * equal values and the same wildcard fallback.
     */
    @Override
    public String[] listHiddenFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueKey, String toValueId)
            throws NoSuchObjectException {
        if (StringUtil.isEqual(fromValueKey.getGuid(), toValueId)) {
            return new String[0];
        }

        Field field = fieldHelper.getField(fieldKey);

        Transition transition = null;
        try {
            transition = transitionRepository.findByFieldAndValues(field, fromValueKey.getGuid(), toValueId);
        } catch (NoResultException e) {
            try {
                // fall back to the wildcard transition from this value
                transition = transitionRepository.findByFieldAndValues(field, fromValueKey.getGuid(),
                        TransitionConstants.WILDCARD_VALUE_ANY.getGuid());
            } catch (NoResultException e1) {
                throw new SfSystemException("Could not find transition for " + field.getId() + " from " + fromValueKey.getGuid() + " to " + toValueId, e);
            }
        }
        Collection hiddenFields = null;
        hiddenFields = transitionHiddenFieldRepository.findByTransitionId(transition.getId());
        Iterator hiddenFieldIterator = hiddenFields.iterator();
        String[] result = new String[hiddenFields.size()];
        int index = 0;
        while (hiddenFieldIterator.hasNext()) {
            TransitionHiddenField hiddenField = (TransitionHiddenField) hiddenFieldIterator.next();

            result[index] = hiddenField.getHiddenField();
            index++;
        }

        return result;
    }

    /**
     * Returns the required-field rows that name this field, across all transitions.
     */
    @Override
    public Collection<TransitionRequiredField> listTransitionsByRequiredField(FieldKey requiredFieldId) throws NoSuchObjectException {
        Collection requiredFields = null;
        requiredFields = transitionRequiredFieldRepository.findByFieldId(requiredFieldId.getGuid());
        return requiredFields;
    }

    /**
     * Returns the hidden-field rows that name this field, across all transitions.
     */
    @Override
    public Collection<TransitionHiddenField> listTransitionsByHiddenField(FieldKey hiddenFieldId) throws NoSuchObjectException {
        Collection hiddenFields;
        hiddenFields = transitionHiddenFieldRepository.findByFieldId(hiddenFieldId.getGuid());
        return hiddenFields;
    }

    /**
     * True when at least one required-field row names the field; the lookup is by field id only.
     */
    @Override
    public boolean isFieldRequiredInAnyTransitions(FieldKey fieldId, TrackerKey trackerId) {
        Collection requiredFields = transitionRequiredFieldRepository.findByFieldId(fieldId.getGuid());
        return (requiredFields.size() > 0) ? true : false;
    }

    /**
     * True when at least one required-field row names the field on a transition from the fixed
     * from-value id passed below.
     */
    @Override
    public boolean isFieldRequiredInTransitionsfromValueNew(FieldKey fieldId) {
        Collection requiredFields = transitionRequiredFieldRepository.findByRequiredFieldAndFromValue(fieldId.getGuid(),
                "fldv-new");
        return (requiredFields.size() > 0) ? true : false;
    }

    // =======================================================================
    // For creating or modifying a transition
    // =======================================================================

    @Override
    public void setTransition(FieldKey field, FieldValueKey fromValue, FieldValueKey toValueOrWildcard,
                              String[] rolesOrWildcard, String[] requiredFields, String[] hiddenFields)
            throws RoleNotFoundException, NoSuchObjectException, TransitionViolationException {
        // Get the transition if it exists
        Transition wildCardTransition = null;
        // Updates the transition from fromValue to toValueOrWildcard, or creates it when fromValue
        // already has a to-any wildcard transition; without either, it throws
        // NoSuchObjectException. Its roles, required fields and hidden fields are then made to
        // match the given arrays. Rows not requested are deleted, missing ones are created, and
        // rows that already match are kept.
        Transition targetTransition = null;
        // All transitions out of fromValue, scanned below for both the exact target and the
        // wildcard.
        Collection transitions = getTransition(field, fromValue);
        Field localField = fieldHelper.getField(field);

        // Same new-wildcard check as createTransition. It runs before required fields are
        // normalised because that check accepts a null array.
        if (TransitionConstants.WILDCARD_VALUE_NEW.equals(fromValue)) {
            if (DocumentFolderType.getType().equals(coreService.getFolderKey(localField.getFolder().getId()).getObjectType())) {
                validateTransitionRequiredFields(localField.getFolder().getId(), requiredFields, "review", fromValue.getGuid());
            } else if (TrackerType.getType().equals(coreService.getFolderKey(localField.getFolder().getId()).getObjectType())) {
                validateTransitionRequiredFields(localField.getFolder().getId(), requiredFields, "comment", fromValue.getGuid());
            }
        }

        // Normalised here because Arrays.asList below and the loops further down need a non-null
        // array.
        if (requiredFields == null) {
            requiredFields = new String[0];
        }

        // Runs before any row is changed, so a hidden/required conflict leaves the transition as
        // it was.
        validateTransitionHiddenFields(localField.getFolder().getId(), hiddenFields, Arrays.asList(requiredFields), fromValue.getGuid());

        Iterator transitionIterator = transitions.iterator();
        while (transitionIterator.hasNext()) {
            Transition transitionBean = (Transition) transitionIterator.next();

            String toValue = transitionBean.getToValue();

            // Both checks run on every row, so when toValueOrWildcard is the wildcard itself, the
            // same row becomes both the wildcard and the target.
            if (toValue.equals(TransitionConstants.WILDCARD_VALUE_ANY.getGuid())) {
                wildCardTransition = transitionBean;
            }

            if (toValue.equals(toValueOrWildcard.getGuid())) {
                targetTransition = transitionBean;
            }
        }

        // A specific target can only be added through this method where a to-any wildcard from
        // this value already exists.
        if (targetTransition == null) {
            if (wildCardTransition == null) {
                smLogger.error("Could not find wildcard transition");
                throw new NoSuchObjectException("No transition found");
            } else {
                targetTransition = createTransition(localField, fromValue, toValueOrWildcard);
            }
        }

        // setting roles for the transition
        Set newRoles = new HashSet();

        // Role diff: stored rows whose role is not requested are removed, requested roles already
        // stored are dropped from the set, and whatever remains is created. Example: stored {r1,
        // r2} and requested {r2, r3} give r1 removed, r2 kept, r3 created. Duplicates in the
        // request collapse in the set.
        for (int i = 0; i < rolesOrWildcard.length; i++) {
            newRoles.add(rolesOrWildcard[i]);
        }
        try {
            Collection roleBeans = transitionRoleRepository.findByTransitionId(targetTransition.getId());
            Iterator roleIterator = roleBeans.iterator();
            while (roleIterator.hasNext()) {
                TransitionRole roleBean = (TransitionRole) roleIterator.next();

                if (!newRoles.contains(roleBean.getRoleId())) {
                    transitionRoleRepository.remove(roleBean);
                } else {
                    newRoles.remove(roleBean.getRoleId());
                }
            }
        } catch (NoResultException e) {
        }

        // Now create roles for each new role
        Iterator newRoleIterator = newRoles.iterator();
        while (newRoleIterator.hasNext()) {
            String roleId = (String) newRoleIterator.next();
            createTransitionRole(targetTransition, roleId);
        }

        // Now set the required fields
        Map parentDescendantMap = getDescendantMap(coreService.getFolderKey(targetTransition.getField().getFolder()));
        // Unlike createTransition, required ids that are not top-level possible required fields
        // are silently ignored here, and each accepted one brings in its descendants. Example:
        // requested {p, c1}, where p has children [c1, c2] and c1 is a child field, gives {p, c1,
        // c2}.
        Set newRequiredFields = new HashSet();
        for (int requiredIndex = 0; requiredIndex < requiredFields.length; requiredIndex++) {
            if (parentDescendantMap.containsKey(requiredFields[requiredIndex])) {
                newRequiredFields.add(requiredFields[requiredIndex]);
                List descendants = (List) parentDescendantMap.get(requiredFields[requiredIndex]);
                if (descendants != null && descendants.size() > 0) {
                    newRequiredFields.addAll(descendants);
                }
            }
        }

        try {
            // Same diff as for roles, keyed by required field id.
            Collection requiredFieldsBeans = transitionRequiredFieldRepository.findByTransitionId(targetTransition.getId());
            Iterator requiredFieldIterator = requiredFieldsBeans.iterator();

            while (requiredFieldIterator.hasNext()) {
                TransitionRequiredField reqFieldBean = (TransitionRequiredField) requiredFieldIterator.next();

                if (!newRequiredFields.contains(reqFieldBean.getRequiredField())) {
                    transitionRequiredFieldRepository.remove(reqFieldBean);
                } else {
                    newRequiredFields.remove(reqFieldBean.getRequiredField());
                }
            }
        } catch (NoResultException e) {
        }

        // Now set the required fields
        Iterator newRequiredFieldIterator = newRequiredFields.iterator();
        while (newRequiredFieldIterator.hasNext()) {
            String reqFieldId = (String) newRequiredFieldIterator.next();
            createTransitionRequiredField(targetTransition, reqFieldId);
        }

        // setting hidden fields
        Set newHiddenFields = new HashSet();
        // Hidden fields are filtered and expanded with the same descendant map. A null array
        // leaves the set empty, so every hidden-field row of the transition is removed.
        if (hiddenFields != null) {
            for (int hiddenIndex = 0; hiddenIndex < hiddenFields.length; hiddenIndex++) {
                if (parentDescendantMap.containsKey(hiddenFields[hiddenIndex])) {
                    newHiddenFields.add(hiddenFields[hiddenIndex]);
                    List descendants = (List) parentDescendantMap.get(hiddenFields[hiddenIndex]);
                    if (descendants != null && descendants.size() > 0) {
                        newHiddenFields.addAll(descendants);
                    }
                }
            }
        }
        try {
            Collection hiddenFieldsBeans = transitionHiddenFieldRepository.findByTransitionId(targetTransition.getId());
            Iterator hiddenFieldIterator = hiddenFieldsBeans.iterator();

            while (hiddenFieldIterator.hasNext()) {
                TransitionHiddenField hiddenFieldBean = (TransitionHiddenField) hiddenFieldIterator.next();
                if (!newHiddenFields.contains(hiddenFieldBean.getHiddenField())) {
                    transitionHiddenFieldRepository.remove(hiddenFieldBean);
                } else {
                    newHiddenFields.remove(hiddenFieldBean.getHiddenField());
                }
            }
        } catch (NoResultException e) {
        }
        Iterator newHiddenFieldIterator = newHiddenFields.iterator();
        while (newHiddenFieldIterator.hasNext()) {
            String hiddenFieldId = (String) newHiddenFieldIterator.next();
            createTransitionHiddenField(targetTransition, hiddenFieldId);
        }
        // The folder is saved again once, after all three diffs.
        touch(localField.getFolder().getId());
    }

    /**
     * Returns one transition's data. When the field or the transition is missing it returns an
     * empty TransitionData rather than null, whose id is then never set. Roles are fetched by the
     * from, to and field guids, while required and hidden fields are fetched by transition id.
     * Each array is set only when rows were found; otherwise it keeps TransitionData's default.
     */
    @Override
    public TransitionData getTransition(FieldKey fieldKey, FieldValueKey fromValue, FieldValueKey toValue) {
        Field localField = null;
        Transition transition = null;
        TransitionData transitionData = new TransitionData();
        try {
            localField = fieldHelper.getField(fieldKey);
            transition = transitionRepository.findByFieldAndValues(localField, fromValue.getGuid(), toValue.getGuid());
        } catch (NoSuchObjectException | NoResultException e) {
            smLogger.debug("Error while getting the transition" + e);
            return transitionData;
        }
        if (transition == null) {
            return transitionData;
        }
        transitionData.setFieldId(fieldKey.getGuid());
        transitionData.setId(transition.getId());
        transitionData.setFromValue(transition.getFromValue());
        transitionData.setToValue(transition.getToValue());
        List<TransitionRoleData> transitionRoleDataList = null;
        try {
            // A NoResultException here only leaves the roles unset.
            transitionRoleDataList = transitionRoleRepository.findByFromAndToValue(fromValue.getGuid(),toValue.getGuid(),fieldKey.getGuid());
        }catch (NoResultException e){
            smLogger.debug("Transition roles are empty" + e);
        }
        if (transitionRoleDataList != null && !transitionRoleDataList.isEmpty()) {
            List<NamedValue> roleList = new ArrayList<>();
            for(TransitionRoleData transitionRole : transitionRoleDataList) {
                NamedValue namedValue = new NamedValue();
                namedValue.setName(transitionRole.getRoleId());
                namedValue.setValue(transitionRole.getRoleName());
                roleList.add(namedValue);
            }
            transitionData.setRoles(roleList.toArray(new NamedValue[roleList.size()]));
        }
        Collection<TransitionRequiredField> requiredFieldList = null;
        try {
            requiredFieldList = transitionRequiredFieldRepository.findByTransitionId(transition.getId());
        }catch (NoResultException e){
        }
        if (requiredFieldList != null) {
            List<String> requiredFieldIds = new ArrayList<>();
            for (TransitionRequiredField requiredField : requiredFieldList) {
                requiredFieldIds.add(requiredField.getRequiredField());
            }
            transitionData.setRequiredFields(requiredFieldIds.toArray(new String[requiredFieldIds.size()]));
        }

        Collection<TransitionHiddenField> hiddenFieldList = null;
        try {
            hiddenFieldList = transitionHiddenFieldRepository.findByTransitionId(transition.getId());
        }catch (NoResultException e){
        }
        if (hiddenFieldList != null) {
            List<String> hiddenFieldIds = new ArrayList<>();
            for (TransitionHiddenField hiddenField : hiddenFieldList) {
                hiddenFieldIds.add(hiddenField.getHiddenField());
            }
            transitionData.setHiddenFields(hiddenFieldIds.toArray(new String[hiddenFieldIds.size()]));
        }
        return transitionData;
    }

    /**
     * All transitions of the field from the given value, as Transition entities; a missing field
     * raises NoSuchObjectException.
     */
    @Override
    public Collection getTransition(FieldKey field, FieldValueKey fromValue) throws NoSuchObjectException {

        Field localField = fieldHelper.getField(field);
        return transitionRepository.findByFieldAndFromValue(localField, fromValue.getGuid());
    }

    /**
     * Adds one role row with no duplicate check; setTransition diffs before calling it.
     */
    private void createTransitionRole(Transition transition, String roleid) {

        transitionRoleRepository.create(transition, roleid);

    }

    private void createTransitionRequiredField(Transition transition, String reqFieldId) {
        transitionRequiredFieldRepository.create(transition, reqFieldId);
    }

    /**
     * Adds a single required-field row to an existing transition and saves its folder again. No
     * descendant expansion or hidden/required conflict check happens here, unlike setTransition.
     */
    @Override
    public void createTransitionRequiredField(TransitionKey transitionKey, String reqFieldId) throws NoSuchObjectException {
        Transition transitionBean = transitionRepository.findById(transitionKey.getGuid());
        createTransitionRequiredField(transitionBean, reqFieldId);
        touch(transitionBean.getField().getFolder().getId());
    }

    private void createTransitionHiddenField(Transition transition, String hiddenFieldId) {
        transitionHiddenFieldRepository.create(transition, hiddenFieldId);
    }

    /**
     * Adds a single hidden-field row to an existing transition and saves its folder again. No
     * descendant expansion or hidden/required conflict check happens here, unlike setTransition.
     */
    @Override
    public void createTransitionHiddenField(TransitionKey transitionKey, String hiddenFieldId) throws NoSuchObjectException {
        Transition transitionBean = transitionRepository.findById(transitionKey.getGuid());
        createTransitionHiddenField(transitionBean, hiddenFieldId);
        touch(transitionBean.getField().getFolder().getId());
    }

    /**
     * Removes a single transition found by field, from-value and to-value. Its required-field and
     * hidden-field rows are removed first, then the transition itself, and finally the folder is
     * saved again. A missing transition surfaces as the finder's NoResultException.
     */
    @Override
    public void deleteTransition(FieldKey fieldKey, FieldValueKey fromValue, FieldValueKey toValue)
            throws NoSuchObjectException {
        Field localField = fieldHelper.getField(fieldKey);
        Transition oldBean = transitionRepository.findByFieldAndValues(localField, fromValue.getGuid(), toValue.getGuid());
        Collection requiredFieldsBeans = transitionRequiredFieldRepository.findByTransitionId(oldBean.getId());
        Iterator requiredFieldIterator = requiredFieldsBeans.iterator();
        while (requiredFieldIterator.hasNext()) {
            TransitionRequiredField reqFieldBean = (TransitionRequiredField) requiredFieldIterator.next();
            transitionRequiredFieldRepository.remove(reqFieldBean);
        }

        Collection hiddenFields = transitionHiddenFieldRepository.findByTransitionId(oldBean.getId());
        Iterator hiddenFieldIterator = hiddenFields.iterator();

        while (hiddenFieldIterator.hasNext()) {
            TransitionHiddenField hiddenField = (TransitionHiddenField) hiddenFieldIterator.next();
            transitionHiddenFieldRepository.remove(hiddenField);
        }

        transitionRepository.remove(oldBean);

        touch(localField.getFolder().getId());
    }

    /**
     * Removes the transitions that findByEitherValue returns for this value guid. The lookup uses
     * only the value guid; the field key serves only to find the folder to save again.
     */
    @Override
    public void deleteTransitionsWithValue(FieldKey field, FieldValueKey value)
            throws NoSuchObjectException {
        Collection oldBeans = null;
        oldBeans = transitionRepository.findByEitherValue(value.getGuid());
        deleteTransitionLocals(oldBeans);
        Field localField = fieldHelper.getField(field);
        touch(localField.getFolder().getId());
    }

    /**
     * Removes the transitions that findByToValue returns for this value guid, then saves the
     * field's folder again.
     */
    @Override
    public void deleteTransitionsByToValue(FieldKey field, FieldValueKey value)
            throws NoSuchObjectException {
        Collection oldBeans;

        oldBeans = transitionRepository.findByToValue(value.getGuid());
        deleteTransitionLocals(oldBeans);
        Field localField = fieldHelper.getField(field);
        touch(localField.getFolder().getId());
    }

    /**
     * Removes the one required-field row linking this transition and field, then saves the field's
     * folder again; a missing field becomes SfSystemException.
     */
    @Override
    public void deleteTransitionRequiredField(TransitionKey transitionKey, FieldKey fieldKey) {
        try {
            TransitionRequiredField reqFieldBean = transitionRequiredFieldRepository.findByTransitionIdAndFieldId(transitionKey.getGuid(), fieldKey.getGuid());
            transitionRequiredFieldRepository.remove(reqFieldBean);
            Field localField = fieldHelper.getField(fieldKey);
            touch(localField.getFolder().getId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Removes the one hidden-field row linking this transition and field, then saves the field's
     * folder again; a missing field becomes SfSystemException.
     */
    @Override
    public void deleteTransitionHiddenField(TransitionKey transitionKey, FieldKey fieldKey) {
        try {
            TransitionHiddenField transitionHiddenField = transitionHiddenFieldRepository.findByTransitionIdAndFieldId(transitionKey.getGuid(), fieldKey.getGuid());
            transitionHiddenFieldRepository.remove(transitionHiddenField);
            Field localField = fieldHelper.getField(fieldKey);
            touch(localField.getFolder().getId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Removes the field's hidden-field rows from every transition, then saves the field's folder
     * again.
     */
    @Override
    public void deleteTransitionHiddenField(FieldKey fieldKey) {
        Collection<TransitionHiddenField> transitionHiddenFieldList = transitionHiddenFieldRepository.findByFieldId(fieldKey.getGuid());
        if (transitionHiddenFieldList != null && transitionHiddenFieldList.size() > 0) {
            for (TransitionHiddenField hiddenField : transitionHiddenFieldList) {
                transitionHiddenFieldRepository.remove(hiddenField);
            }
        }
        try {
            Field localField = fieldHelper.getField(fieldKey);
            touch(localField.getFolder().getId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Role rows that reference this role id, across all transitions.
     */
    @Override
    public Collection findByRoleId(String roleId) {
        return transitionRoleRepository.findByRoleId(roleId);
    }

    /**
     * Removes each Transition entity in the collection, with one remove call per entity.
     */
    private void deleteTransitionLocals(Collection beans) {
        Iterator beanIterator = beans.iterator();
        while (beanIterator.hasNext()) {
            Transition oldBean = (Transition) beanIterator.next();
            transitionRepository.remove(oldBean);
        }
    }
}
