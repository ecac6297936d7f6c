package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;
import com.galroto.ctf.tracker.artifact.repository.ArtifactMultiSelectRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.relationships.ArtifactAssignmentRelationship;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.core.DOUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserName;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Maps Artifact entities to ArtifactDO objects and keeps the assignment and release relationships
 * of an artifact. Every service call here passes an empty UserSessionKey array.
 */
@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

	@Inject
	private ArtifactMultiSelectRepository artifactMultiSelectRepository;

	@EJB
	private FieldService fieldService;

	@EJB
	private CoreService coreService;

	@EJB
	private UserService userService;

	@EJB
	private RBACService rbacService;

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
				// An empty or null assignee is stored as an assignment to the "nobody" user, so
				// clearing the assignment still creates a relationship. getAssignedUser turns
				// "nobody" back into null.
				assignedUser = "nobody";
			}
			// "nobody" never goes through the permission check, so an artifact can always be
			// unassigned.
			if (!"nobody".equals(assignedUser)) {
				if (verifyPermission == true
						&& !(accessControlService.hasPermission(
								assignedUser, operation, artifactKey, new UserSessionKey[0]))) {
					// The status is looked up only to choose the error message. An unknown user
					// leaves it null and gets the no-permission message.
					String status = null;
					try {
						status = userService.getUserData(assignedUser,
								new UserSessionKey[0]).getStatus().getValue();
					} catch (InvalidUsernameException e) {
						// unknown user: status stays null
					}
					boolean assignedUserDisabled = false;
					String message = null;
					// Only the exact status value "Disabled" selects the disabled-user message.
					if ("Disabled".equals(status)) {
						message = "Failed to update artifact as the assigned user is disabled.";
						assignedUserDisabled = true;
					} else {
						message = "Assigned user has no edit permission on this artifact";
					}
					InvalidFieldValueException e = new InvalidFieldValueException(
							"assignedTo", assignedUser, message);
					// Both flags are set so callers can tell an assignee permission failure, and a
					// disabled assignee, apart from other invalid field values.
					e.setIsPermissionAssigneeType(true);
					e.setIsAssignedUserDisabledType(assignedUserDisabled);
					throw e;
				}
			}

			// This runs for both assigning and clearing. When clearing, the origin is the "nobody"
			// user name.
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

		// The assignment relationship is written before the role filter check below. A role filter
		// failure is thrown after createRelationship has already returned.
		setAssignedUser(artifactKey, assignedUser, operation, verifyPermission);

		if (!StringUtil.isEmpty(assignedUser)) {
			// If the assignedTo field is filtered by user roles, the assigned
			// user must be in one of those roles
			UserDO user = userService.getUserData(assignedUser, new UserSessionKey[0]);
			FieldDO fieldDO = fieldService.getFieldData(trackerKey,
					"assignedTo", new UserSessionKey[0]);
			if (!"nobody".equals(assignedUser)) {
				// The role check applies only when the field's user filter is "user_roles". Any
				// other filter value accepts any assignee who passed the permission check.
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
			// A null key removes every found-in release relationship where the artifact is the
			// target. A non-null key adds one with the release as origin.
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

			// Same rule as the found-in release: null deletes all resolved-in release
			// relationships of the artifact, and non-null creates one.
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
			ObjectKey[] userKeys = relationshipService.getRelatedObjects(artifactKey,
					RelationshipRole.TARGET, assignmentRelationship,
					new UserKey[0], new UserSessionKey[0]);
			// Only the first related user is read. A null or empty result means no assignee.
			if (userKeys != null && userKeys.length != 0) {
				UserKey userKey = (UserKey) userKeys[0];
				assignedUsername = NewServiceLookupUtil.getInstance()
						.getNewUserService().getUsername(userKey.getGuid(), new String[0]);
				// Mirrors setAssignedUser, which stores "nobody" for an empty assignee, so callers
				// see null in both cases.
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
		// A missing artifact is reported with its guid as a checked exception. The overloads
		// taking an Artifact wrap lookup failures in SfSystemException instead.
		if (artifact == null) {
			throw new NoSuchObjectException(artifactKey.getGuid());
		}
		return getArtifactData(artifact, includeFlexFieldsAndRelationshipInfo);
	}

	public String getArtifactDescription(ArtifactKey artifactKey)
			throws NoSuchObjectException {
		Artifact artifact = this.artifactRepository.findById(artifactKey
				.getGuid());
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
			// copyItemData must run first, because copyArtifactData reads artifactDO.getFolderId()
			// to load the folder's fields.
			coreService.copyItemData(artifactDO, new ArtifactKey(artifact
					.getId()));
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
			// The folder's fields are loaded once. They are used both to resolve the enumerated
			// value ids below and to build the flex fields.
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
				// Status sets two properties from the same key: the value class and the display
				// string.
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
				relationshipList = relationshipService.getRelationshipList(artifactDO
						.getId(), RelationshipRole.TARGET, null, new UserSessionKey[0]);
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}
			try {
				// Entries are keyed by relationship type name, so at most one origin per type is
				// read. Types other than assignment, found-in release and resolved-in release are
				// ignored.
				for (Map.Entry<String, String> entry : relationshipList.entrySet()) {

					String relationshipTypeName = entry.getKey();
					String originId = entry.getValue();
					if (relationshipTypeName.equals(ArtifactAssignmentRelationship
							.getRelationship().getName())) {
						UserKey userKey = new UserKey(originId);
						// The username is stored as returned, so an assignment to "nobody" appears
						// here as "nobody", unlike getAssignedUser, which returns null.
						String assignedUsername = userService.getUsername(
								userKey.getGuid(), new UserSessionKey[0]);
						artifactDO.setAssignedTo(assignedUsername);

					} else if (relationshipTypeName
							.equals(ArtifactReleaseRelationship.getRelationship()
									.getName())) {
						ReleaseKey releaseKey = new ReleaseKey(originId);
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
			artifactDO.setFlexFields(getFlexFields(artifact, fields));
		}

		// Marks a DO built without flex fields and relationship info.
		if (!includeFlexFieldsAndRelationshipInfo) {
			artifactDO.setLightWeight(true);
		}
		// Tags and rank are copied whether or not the DO is light-weight.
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

		// Only the field named "status" is searched. A key not among its values throws
		// NoSuchObjectException carrying the key's guid.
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

		// The value is resolved within the first field whose name matches. Fields without values
		// are skipped, and an unmatched key throws with the key's guid.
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
        // Multiselect values are not held in an artifact property but are loaded per artifact and
        // field.
        if ("multiselect".equals(memberName)) {
            return getMultiselectFieldValuesStrings(artifact,
                    fieldData.key());
        }
		String fieldValueId;
		try {
			// Reads the artifact bean property named by the field's member name as a string, which
			// is expected to be a field value id. Any reflection failure becomes
			// SfSystemException.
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
		// No stored value gives null, not an empty array.
		if (fieldValueId == null) {
			return null;
		}
		FieldValueKey fieldValueKey = new FieldValueKey(fieldValueId);
		// A single value is wrapped in an array so dropdown and multiselect fields both go through
		// putValues.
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
		// No stored users gives an empty array rather than null, unlike getFieldValueStrings.
		if (multiselectValues == null || multiselectValues.size() == 0) {
			return new UserKey[0];
		}
		UserKey[] userIds = new UserKey[multiselectValues.size()];
		int i = 0;
		// The array is sized from the collection and filled in iteration order, one UserKey per
		// stored value id.
		for (Iterator iter = multiselectValues.iterator(); iter.hasNext();) {
			ArtifactMultiselect local = (ArtifactMultiselect) iter.next();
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
			// Fields without a member name, and disabled fields, are left out of the map. Any
			// enabled field with a member name must have one of the handled display types, or an
			// SfSystemException is thrown.
			if (!StringUtil.isEmpty(field.getMemberName())
					&& !field.getIsDisabled()) {
				// text field
				if (field.getFieldDisplayType().equals(FieldDisplayType.TEXT)) {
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
			// Values are ordered by ascending display order. Comparing instead of subtracting
			// avoids int overflow; for example, 2000000000 minus -2000000000 would wrap to a
			// negative number. Arrays.sort on objects is stable, so equal display orders keep the
			// order returned by the service.
			Arrays.sort(list, new Comparator<FieldValue>() {
				public int compare(FieldValue o1, FieldValue o2) {
					int d1 = o1.getDisplayOrder();
					int d2 = o2.getDisplayOrder();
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

		// Properties guarded by enabledFields count as changed only when that field is in the
		// folder's standard-field set. Flex fields, category, status, status class, priority,
		// close date, assignee, planning folder, team and tags are always compared.
		Set<String> enabledFields = fieldService.getStandardFields(originalDO
				.getFolderId());

		// Evaluation stops at the first difference found, so the order of the checks does not
		// affect the result.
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
}
