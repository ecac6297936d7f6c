package com.galroto.ctf.field.ejb;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.model.TransitionHiddenField;
import com.galroto.ctf.field.model.TransitionRequiredField;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TransitionKey;

import java.util.Collection;
import java.util.List;

/**
 * Workflow transition operations on fields.
 */
public interface TransitionHelper {

    /**
     * Create the specified transition
     */
    com.jalvinex.sf.server.types.TransitionKey createTransition(FieldKey fieldKey,
                                                                  FieldValueKey fromValueKey,
                                                                  FieldValueKey toValueKey,
                                                                  String[] roleKeys,
                                                                  String[] requiredIds)
            throws FieldValueAlreadyExistsException,
                   NoSuchObjectException, RoleNotFoundException,
                   TransitionViolationException;

    /**
     * Lists all transitions for a field
     *
     * @param fieldKey key of the field to list transitions for
     * @return all transitions for the specifed field
     */
    java.util.List<TransitionData> listTransitions(FieldKey fieldKey);

    /**
     * Copy Workflow Transitions from one field to another.  This is for copying Workflow Transitions from a source project to a target project.
     *
     * @param sourceFieldKey source field providing the workflow transitions
     * @param targetFieldKey target field to receive the workflow transitions.
     */
    void copyWorkflowTransitions(FolderKey sourceFieldKey, FolderKey targetFieldKey)
            throws NoSuchObjectException;

    /**
     * Lists the transitions for a given field value
     *
     * @param field    key of field to list transitions for
     * @param fromValue key of <code>fromValue</code> to list transitions for
     * @return all transitions for the field
     * with <code>fromValue</code> value.
     */
    java.util.List<TransitionData> listTransitions(FieldKey field, FieldValueKey fromValue);

    /**
     * Unlike the three-argument getTransition, this returns an untyped Collection keyed only by
     * the from value, and it declares NoSuchObjectException.
     */
    java.util.Collection getTransition(FieldKey field, FieldValueKey fromValue)
            throws NoSuchObjectException;

    /**
     * The caller passes the role keys and the admin flag directly, because no user or session key
     * is taken here; the result depends on what the caller supplies.
     */
    java.util.List<TransitionData> listAllowedTransitions(FieldKey field, FieldValueKey
            fromValue,
                                                          RoleKey[] roles, boolean isAdmin)
            throws NoSuchObjectException;

    /**
     * Takes the same inputs as listAllowedTransitions but returns an untyped List, so callers must
     * cast its elements.
     */
    java.util.List listAllowedToValueIds(FieldKey field,
                                         FieldValueKey fromValue,
                                         RoleKey[] roles,
                                         boolean isAdmin)
            throws NoSuchObjectException;

    /**
     * Takes the same inputs as listAllowedToValueIds; the List is untyped, so callers must cast
     * its elements.
     */
    java.util.List listAllowedToValueNames(FieldKey field,
                                           FieldValueKey fromValue,
                                           RoleKey[] roles,
                                           boolean isAdmin)
            throws NoSuchObjectException;

    /**
     * Keyed by a FolderKey, not a FieldKey like the transition listings; both boolean flags are
     * supplied by the caller.
     */
    List listPossibleRequiredFieldsWithHierarchy(FolderKey fieldKey, boolean forNewArtifact,
                                                 boolean includeFolderInPath)
            throws NoSuchObjectException;

    /**
     * Same FolderKey and forNewArtifact inputs as the hierarchy variant, without the
     * includeFolderInPath flag, returned as a NamedValue array.
     */
    NamedValue[] listPossibleRequiredFields(FolderKey fieldKey, boolean forNewArtifact)
            throws NoSuchObjectException;

    /**
     * The tracker is passed as a plain String id, not a TrackerKey, and the result is an array of
     * field id strings.
     */
    String[] listRequiredFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueId,
                                               String trackerId)
            throws NoSuchObjectException;

    /**
     * Mirrors listRequiredFieldIdsForTransition for hidden fields, with the same String tracker id
     * and String id result.
     */
    String[] listHiddenFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueId,
                                             String trackerId) throws NoSuchObjectException;

    /**
     * Reverse lookup from a required field to the transitions that use it; returns model objects,
     * not TransitionData.
     */
    Collection<TransitionRequiredField> listTransitionsByRequiredField(FieldKey requiredFieldKey)
            throws NoSuchObjectException;

    /**
     * Reverse lookup from a hidden field to the transitions that use it; returns model objects,
     * not TransitionData.
     */
    Collection<TransitionHiddenField> listTransitionsByHiddenField(FieldKey hiddenFieldKey)
            throws NoSuchObjectException;

    /**
     * Declares no checked exception, so a missing field or tracker must surface as an unchecked
     * exception or a boolean result.
     */
    boolean isFieldRequiredInAnyTransitions(FieldKey fieldKey, TrackerKey trackerKey);

    /**
     * Unlike isFieldRequiredInAnyTransitions, this takes no tracker argument.
     */
    boolean isFieldRequiredInTransitionsfromValueNew(FieldKey fieldKey);

    /**
     * Sets a transition.  If transition does not already exist in the db,
     * it will be created.
     *
     * @param field
     * @param fromValue
     * @param toValueOrWildcard
     * @param rolesOrWildcard
     * @throws RoleNotFoundException
     */
    void setTransition(FieldKey field, FieldValueKey fromValue, FieldValueKey toValueOrWildcard,
                       String[] rolesOrWildcard,
                       String[] requiredFields, String[] hiddenFields)
            throws RoleNotFoundException,
                   NoSuchObjectException, TransitionViolationException;

    /**
     * Gets a transition data object
     *
     * @param fieldKey    key of field
     * @param fromValue key of <code>fromValue</code> in transition
     * @param toValue   key of <code>toValue</code> in transition
     * @return a transition data object
     */
    TransitionData getTransition(FieldKey fieldKey, FieldValueKey fromValue,
                                 FieldValueKey toValue);

    /**
     * Create a TransitionRequiredField
     *
     * @param transitionKey getGuid of <code>sfTransitionKey</code>
     * @param requiredFieldId getGuid of <code>requiredField</code>
     */
    void createTransitionRequiredField(TransitionKey transitionKey, String requiredFieldId)
            throws NoSuchObjectException;

    /**
     * Create a TransitionHiddenField
     *
     * @param transitionKey getGuid of <code>sfTransitionKey</code>
     * @param hiddenFieldId getGuid of <code>hiddenField</code>
     */
    void createTransitionHiddenField(TransitionKey transitionKey, String hiddenFieldId)
            throws NoSuchObjectException;

    /**
     * Delete the specified transition
     *
     * @param fieldKey key of <code>sfField</code> with transition in it
     * @param fromKey  key of <code>fromValue</code> in transition
     * @param toKey    key of <code>toValue</code> in transition
     */
    void deleteTransition(FieldKey fieldKey, FieldValueKey fromKey, FieldValueKey toKey)
            throws NoSuchObjectException;

    /**
     * Delete all transitions involving a field value
     *
     * @param fieldKey key of <code>sfField</code> with transition in it
     * @param valueKey key of <code>FieldValue</code> involved in transition
     */
    void deleteTransitionsWithValue(FieldKey fieldKey, FieldValueKey valueKey)
            throws NoSuchObjectException;

    /**
     * Delete all transition to a field value
     *
     * @param fieldKey key of <code>sfField</code> with transition in it
     * @param toKey    key of <code>toValue</code> in transition
     */
    void deleteTransitionsByToValue(FieldKey fieldKey, FieldValueKey toKey)
            throws NoSuchObjectException;

    /**
     * Delete a TransitionRequiredField
     *
     * @param transitionKey getGuid of <code>sfTransitionKey</code>
     * @param requiredFieldKey getGuid of <code>requiredField</code>
     */
    void deleteTransitionRequiredField(TransitionKey transitionKey, FieldKey requiredFieldKey);

    /**
     * Delete a TransitionHiddenField
     *
     * @param transitionKey getGuid of <code>sfTransitionKey</code>
     * @param hiddenFieldKey
     */
    void deleteTransitionHiddenField(TransitionKey transitionKey, FieldKey hiddenFieldKey);

    /**
     * Delete a TransitionHiddenField
     *
     * @param hiddenFieldKey
     */
    void deleteTransitionHiddenField(FieldKey hiddenFieldKey);

    /**
     * Copy Workflow Transitions from a source project's fields to a target project's fields.
     * @Parameter: sourceParentFolderKey:   Provides the FieldValues for the source Workflow Transitions
     * @Parameter: targetParentFolderKey:   Provides the FieldValues for the target Workflow Transitions
     */
    void copyWorkflowTransitions(FolderKey sourceParentFolderKey, FolderKey targetParentFolderKey,
                                 boolean throwExceptions)
            throws NoSuchObjectException;

    /**
     * The role id is a plain String and the untyped Collection leaves the element type to the
     * caller.
     */
    Collection findByRoleId(String roleId);

}
