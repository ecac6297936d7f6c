package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueRelationshipHelperBean;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.services.core.DOUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.ValueMap;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

    @Inject
    private FieldRepository fieldRepository;

    /**
     * core service ejb
     */
    @EJB
    private CoreService coreService;

    @Inject
    private FieldHelperBean fieldHelperBean;

    @Inject
    private FieldValueHelperBean fieldValueHelperBean;

    @Inject
    private FieldValueRelationshipHelperBean fieldValueRelationshipHelperBean;


    /**
     * Validates an artifact edit against field rules, the workflow and parent/child dependencies,
     * then copies the values onto the entity. It adds names of flex fields required by the
     * transition to requiredFlexFields, so the caller's list is modified. Validation happens
     * before any value is written, so a failed check leaves the entity unchanged.
     */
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
            // Status changes take a lock on the artifact so concurrent status changes on it are
            // serialized.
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
            boolean isRequiredForTransition = transitionRequiredFieldIds
                    .contains(field.getId().getGuid());

            // Flex fields are recognised by a non-empty member name. Only the ones this transition
            // requires are collected here. Other flex fields fall through to the name checks
            // below.
            if (!StringUtil.isEmpty(field.getMemberName()) &&
                    isRequiredForTransition) {
                // Flex fields required by the transition are collected here
                // and checked when the flex fields are updated.
                requiredFlexFields.add(field.getName());
            } else if (field.getName().equals("status")) {
                statusValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getStatus(), field, isRequiredForTransition);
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
                // A status change into the "Close" class stamps the close date, and a change into
                // "Open" clears it. Changes into any other class leave both values as passed in.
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

                // Whenever the status value class is "Close", the close date is set to now, even
                // if the status did not change. It only reaches the artifact if updateCloseDate is
                // true, which the caller may already have passed in.
                FieldValueDO statusData = fieldService
                        .getFieldValueData(statusValueKey);
                if (statusData.getValueClass().equals
                        ("Close")) {
                    closeDate = new Date();
                }
            } else if (field.getName().equals("group")) {
                groupValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getGroup(), field, isRequiredForTransition);
            } else if (field.getName().equals("category")) {
                categoryValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getCategory(), field, isRequiredForTransition);
            } else if (field.getName().equals("customer")) {
                customerValueKey = verifyRequiredAndGetFieldValueKey
                        (artifactDO.getCustomer(), field, isRequiredForTransition);
            } else if (field.getName().equals("reportedInRelease")) {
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
                // A priority of 0 means unset. A field that is always required reports
                // ArtifactFieldRequiredException, which takes precedence over the transition
                // violation.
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

        // Runs after the loop because it needs the required flags gathered from all fields.
        verifySpecialFieldTransitions(artifactDO, isEstimatedEffortRequired,
                isActualEffortRequired, isRemainingEffortRequired,
                isReportedInRequired, isResolvedInRequired,
                isPointsFieldRequired, isPlannedForToFieldRequired,
                isTeamFieldRequired, isAssignedToFieldRequired);

        // Throws if the tracker lacks any of the status, group, category or customer fields,
        // because their value keys stay null.
        updateCustomFields(artifact, groupValueKey, categoryValueKey,
                customerValueKey, artifactDO, statusValueKey, trackerKey);

        // A null closeDate here clears the stored close date, which is how reopening an artifact
        // removes it.
        if (updateCloseDate) {
            artifact.setCloseDate(closeDate);
        }

        Map originalFlexfields = originalDO.getFlexFields();
        Map updatedFlexfields = artifactDO.getFlexFields();
        Map childOfUpdatedFlexFields = new HashMap();


        // map the child field of each updated dropdown field to the parent's name and value
        if (updatedFlexfields != null) {
            // Builds a map from each updated dropdown's child field name to the parent's name and
            // first selected value. An empty or null selection maps to "". For example, if parent
            // "OS" is set to "Linux" and its child is "Version", the map gets "Version" -> ("OS",
            // "Linux").
            for (Object o : updatedFlexfields.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                FieldDO fieldDO = fieldHelperBean.getFieldData(artifactDO
                        .getFolderId(), (String) entry.getKey());
                if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)) {
                    // get value and then get child and put in the map
                    String value = entry.getValue() != null && ((String[]) entry.getValue()).length > 0
                            ? ((String[]) entry.getValue())[0] : "";
                    try {
                        // findChild throws NoResultException when the dropdown has no child field.
                        // That case is ignored below, so the dropdown adds no entry.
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
        // Fills in every flex field the update left out. An omitted field normally keeps its
        // original value. An omitted child of an updated dropdown keeps its value only if that
        // value is still a child of the parent's new value. Otherwise it becomes the first child
        // value related to that parent value, or "" when there is none.
        for (Object o : originalFlexfields.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (!updatedFlexfields.containsKey(entry.getKey())) {
                if (!childOfUpdatedFlexFields.containsKey(entry.getKey())) {
                    updatedFlexfields.put(entry.getKey(), entry.getValue());
                } else {
                    AbstractMap.SimpleEntry<String, String> parentNameValueMap = (AbstractMap
                            .SimpleEntry<String, String>) childOfUpdatedFlexFields.get(entry.getKey());
                    FieldValueKey parentFieldValueKey = fieldValueHelperBean.getFieldValueKey(artifactDO
                            .getFolderId(), parentNameValueMap.getKey(), parentNameValueMap.getValue());
                    FieldValueKey childFieldValueKey = fieldValueHelperBean.getFieldValueKey(artifactDO
                            .getFolderId(), (String) entry.getKey(), ((String[]) entry.getValue())[0]);

                    // A parent value key with an empty guid yields no relationships, which forces
                    // the child value to be replaced.
                    Collection<FieldValueRelationshipDO> allRelationships = !StringUtil
                            .isEmpty(parentFieldValueKey.getGuid()) ?
                            fieldValueRelationshipHelperBean.getByParentValue(parentFieldValueKey) :
                            new HashSet<FieldValueRelationshipDO>();

                    // check it is in valid hierarchy
                    validHierarchy = false;
                    String firstMatchingChildValue = null;
                    for (FieldValueRelationshipDO fvrd : allRelationships) {
                        String childGuid = fvrd.getChild().getId().getGuid();
                        // Holds the first relationship in the collection's iteration order. It is
                        // used as the replacement when the current child value no longer fits the
                        // new parent value.
                        firstMatchingChildValue = firstMatchingChildValue == null ? childGuid : firstMatchingChildValue;
                        // OR-assignment keeps the flag true once any relationship matches, so
                        // later non-matching entries cannot reset it.
                        validHierarchy |= childFieldValueKey.getGuid().equals(childGuid);
                    }
                    if (validHierarchy) {
                        updatedFlexfields.put(entry.getKey(), entry.getValue());
                    } else {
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
        // Assignment handling runs only when the assignee actually changed, and only after the
        // flex fields are stored.
        if (!DOUtil.compare(originalDO.getAssignedTo(), artifactDO.getAssignedTo())) {
            setAssignedUser(artifactDO.key(), trackerKey, artifactDO.getAssignedTo(), ArtifactType.CATEGORY_EDIT.EDIT, true);
        }
    }


    /**
     * Takes the arrays returned by setReleaseField: index 0 is the key and index 1 is the path. A
     * null array means the release did not change, and the DO is left as is.
     */
    private void updateReleaseFields(Object[] releaseValues,
                                     Object[] resolvedInReleaseValues,
                                     ArtifactDO updatedDO) {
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


        // The three effort checks run in a fixed order: actual, remaining, then estimated. The
        // first changed field decides the exception.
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

                    // Child artifacts are locked before summing so their efforts cannot change
                    // during the calculation. Without children the current efforts are kept.
                    ItemKey[] childArtifactKeys = getArtifactChildKeys(artifactDO.key());
                    if (childArtifactKeys != null) {
                        ItemLockManager itemLockManager = ItemLockManager.getInstance();
                        itemLockManager.createLocks(Arrays.asList(childArtifactKeys), "edit_item");
                        int[] efforts = calculateAllEffortFields(artifactDO.getProjectId(),
                                                                 artifactDO.key());

						// The efforts array is ordered estimated, actual, remaining.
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
    
    /**
     * Rejects any change to points while point autosumming is on. When autosumming has just been
     * turned on, it recalculates points from the child artifacts under an edit lock on them.
     * Without children the current points are kept.
     */
    private void validateAndSetPointsFieldsWhenAutoSumming(ArtifactDO artifactDO,
            ArtifactDO originalDO) throws InvalidFieldValueException {
    	if(artifactDO.getAutoSummingPoints()){
    		//we throw exception when user is trying to set points if autosumming points is enabled for the artifact
            //points check
             
            boolean pointsChanged = artifactDO.getPoints() != originalDO.getPoints();
            if (pointsChanged) {
                throw new InvalidFieldValueException("story points", artifactDO.getPoints() + "",
                        "You can not set points fields for an artifact with autoSummingPoints enabled");
            }
            
            // if autosumming points was already on then no need to recalculate points
            if (!originalDO.getAutoSummingPoints()) {
                try {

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
     * Always throws. Messages containing ORA-01461 get a dedicated explanation, and every other
     * error is wrapped unchanged.
     */
    private void processOracleError(EJBException e) {
        // this is oracle error and its technology related
        if (e.getMessage().indexOf("ORA-01461") >= 0) {
            throw new SfSystemException("This is a known bug caused due to your oracle server encoding. " +
                    "Please contact Example Vendor Support with the following id: artf21012", e);
        } else {
            throw new SfSystemException(e);
        }
    }


    /**
     * All four value keys must be present. Priority, efforts, points and the autosumming flags are
     * copied from the DO as given.
     */
    private void updateCustomFields(Artifact artifact,
                                    FieldValueKey groupValueKey,
                                    FieldValueKey categoryValueKey,
                                    FieldValueKey customerValueKey,
                                    ArtifactDO artifactDO,
                                    FieldValueKey statusValueKey,
                                    TrackerKey trackerKey) {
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


    /**
     * Maps each status value to its value class. If two values are equal, the later one wins.
     */
    private Map getStatusValueToValueClassMap(FieldDO statusField) {
        Map statusValueToValueClassMap = new HashMap();
        FieldValueDO[] statusFieldValues = statusField.getFieldValues();
        for (int i = 0; i < statusFieldValues.length; i++) {
            FieldValueDO statusFieldValue = statusFieldValues[i];
            statusValueToValueClassMap.put(
                    statusFieldValue.getValue(), statusFieldValue.getValueClass());
        }
        return statusValueToValueClassMap;
    }


    /**
     * Returns the first field named "status", or null when there is none.
     */
    private FieldDO getStatusField(FieldDO[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if ("status".equals(fields[i].getName()))
                return fields[i];
        }
        return null;
    }


    /**
     * Runs only when the status class changes. Moving to "Close" needs no open child artifacts,
     * and moving to "Open" needs no closed parent. Moves between other classes are not checked.
     */
    private void verifyArtifactDependencies(ArtifactDO originalDO,
                                            ArtifactDO newDO) throws DependencyViolationException {
        try {
            // verify dependencies against original DO
            String originalStatusClass = originalDO.getStatusClass();
            String newStatusClass = newDO.getStatusClass();
            // If you're changing the status class, you have to check for dependencies
            if (!DOUtil.compare(originalStatusClass, newStatusClass)) {
                ArtifactKey artifactId = newDO.key();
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


    /**
     * Resolves the release given by key and/or path, and records the change when the key differs
     * from the old one. Returns {ReleaseKey, FolderPath} in that case, otherwise null. A key takes
     * precedence and its own path replaces the given one. A path alone is resolved to its key. If
     * both are given they must name the same folder. If both are null while an old key exists, the
     * release is cleared and {null, null} is returned. Any fieldName other than
     * "reportedInRelease" is treated as resolved-in.
     */
    private Object[] setReleaseField(ArtifactKey artifactKey, String fieldName,
                                     ReleaseKey oldReleaseKey, FolderPath oldReleasePath, ReleaseKey newReleaseKey,
                                     FolderPath newReleasePath) throws NoSuchObjectException,
            InvalidFieldValueException {
        // Validate key/path if both specified
        FolderPath releaseKeyPath = null;
        if (newReleaseKey != null) {
            releaseKeyPath = coreService.getFolderPath(newReleaseKey);
        }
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
}
