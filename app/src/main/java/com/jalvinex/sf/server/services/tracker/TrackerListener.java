package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.integration.EmailIntegrationListener;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.AxisFault;

/**
 * Handles incoming artifact email.
 */
public class TrackerListener extends EmailIntegrationListener {

    /**
     * See if we can find an editable artifact ID.
     * It makes sure artifactId is a parsable.
     */
    public boolean isEditableArtifact(String sharedSecretKey, String emailAddress, String artifactId) throws AxisFault {
        // Validate shared secret key
        validateSoapSharedSecretKey(sharedSecretKey);
        // Perform the operation
        TransactionUtil.createAnonymousUserTransaction();
        // The key is built inside the try, so an unknown artifact ID answers false through
        // NoSuchObjectException and the transaction is still cleared.
        try {
            ArtifactKey artifactKey = new ArtifactKey(artifactId);
            // Get the service
            CoreService coreService = ServiceUtil.getCoreService();
            // Get the path to the item for verifying its parsable
            ItemPath artifactPath =
                coreService.getItemPath(artifactKey, new UserSessionKey[] { });
            // Check if authorized user through e-mail address
            // Check to see if there is an editable artifact with the passed artifact id
            String user = getUsernameWithPermission(emailAddress,
                                                    artifactPath.getProjectPath(),
                                                    ArtifactType.CATEGORY_EDIT.EDIT,
                                                    artifactKey);
            // Only EDIT counts here; the rules for commenting in isCommentableArtifact are wider.
            return user != null;
        } catch (NoSuchObjectException e) {
            return false;
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Verify if user can perform a comment on the artifact.
     * @param sharedSecretKey shared password
     * @param emailAddress email address of user
     * @param artifactId ID of artifact
     */
    public boolean isCommentableArtifact(String sharedSecretKey, String emailAddress, String artifactId)
        throws AxisFault {
        validateSoapSharedSecretKey(sharedSecretKey);
        // Perform the operation
        TransactionUtil.createAnonymousUserTransaction();
        ArtifactKey artifactKey = new ArtifactKey(artifactId);
        // Get the service
        CoreService coreService = ServiceUtil.getCoreService();
        try {
            // Get the path only to verify that it exists.
            ItemPath artifactPath =
                coreService.getItemPath(artifactKey, new UserSessionKey[] { });
            // Check if authorized user through e-mail address
            String viewUsername = getUsernameWithPermission(emailAddress,
                                                            artifactPath.getProjectPath(),
                                                            ArtifactType.CATEGORY_VIEW.VIEW,
                                                            artifactKey);
            // VIEW is the floor: without it the sender cannot comment even as the artifact's
            // creator.
            if (viewUsername == null)
                return false;

            // We need currentUser info to run pending method
            setCurrentUser(viewUsername);

            // If you can edit it, you can comment on it
            String editUsername = getUsernameWithPermission(emailAddress,
                                                            artifactPath.getProjectPath(),
                                                            ArtifactType.CATEGORY_EDIT.EDIT,
                                                            artifactKey);
            // EDIT alone is enough; the creator check below runs only when it is missing.
            if (editUsername != null)
                return true;

            // Otherwise, return if we created the artifact
            TrackerService trackerService = ServiceUtil.getTrackerService();
            ArtifactDO artifactDO = trackerService.getArtifactData(new ArtifactKey(artifactId));
            // Creator route: the sender's address must equal the creator's email exactly, and the
            // creator must still hold CREATE_ARTIFACT on the artifact's folder.
            return getValidCreatorWithEmailAddress(artifactDO, emailAddress) != null;
        } catch (NoSuchObjectException e) {
            return false;
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Verify if user can fill out the tracker.
     * @param sharedSecretKey shared password
     * @param emailAddress email address of user
     * @param trackerId ID of tracker
     */
    public boolean isFillableTracker(String sharedSecretKey, String emailAddress, String trackerId)
        throws AxisFault {
        validateSoapSharedSecretKey(sharedSecretKey);
        // Perform the operation
        TransactionUtil.createAnonymousUserTransaction();
        try {
            TrackerKey trackerKey = new TrackerKey(trackerId);
            // Get the service
            CoreService coreService = ServiceUtil.getCoreService();
            // Get the path only to verify that it exists.
            // getFolderPath throws a NoSuchObjectException if the tracker doesn't exist.
            FolderPath trackerPath =
                coreService.getFolderPath(trackerKey, new UserSessionKey[] { });
            // If you can create an artifact for this tracker, you can fill out the tracker.
            String editUsername = getUsernameWithPermission(emailAddress,
                                                            trackerPath.getProjectPath(),
                                                            TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                                                            trackerKey);
            // Filling out a tracker means creating an artifact in it, so CREATE_ARTIFACT on the
            // tracker is checked, not EDIT.
            return editUsername != null;
        } catch (NoSuchObjectException e) {
            return false;
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Addes a comment to an existing artifact.
     * @param sharedSecretKey shared password
     * @param emailAddress email address of user
     * @param artifactId ID of artifact
     * @param subject subject of the email
     * @param description description of the email
     * @param attachments list of attachments
     */
    public void editArtifactByEmail(String sharedSecretKey, String emailAddress, String artifactId,
                                    String subject, String description, List attachments)
        throws RemoteException, AxisFault {
        validateSoapSharedSecretKey(sharedSecretKey);
        // Perform the operation
        TransactionUtil.createAnonymousUserTransaction();
        // Declared outside the try so the reject-mail handler below can address the sender.
        String editUsername = null;
        try {
            ArtifactKey artifactKey = new ArtifactKey(artifactId);
            // Get service
            CoreService coreService = ServiceUtil.getCoreService();
            // Check if artifact exists, this will throw a NoSuchObjectException
            ItemPath artifactPath =
                coreService.getItemPath(artifactKey, new UserSessionKey[] { });
            // Make sure they can at least view the artifact
            String viewUsername = getUsernameWithPermission(emailAddress,
                                                            artifactPath.getProjectPath(),
                                                            ArtifactType.CATEGORY_VIEW.VIEW,
                                                            artifactKey);
            // This RemoteException is not among the catches below, so it reaches the caller as is;
            // the finally block still runs.
            if (viewUsername == null) {
                throw new RemoteException("permission denied");
            }

            // We need currentUser info to run pending method
            setCurrentUser(viewUsername);

            // See if can edit from this email address
            editUsername = getUsernameWithPermission(emailAddress,
                                                     artifactPath.getProjectPath(),
                                                     ArtifactType.CATEGORY_EDIT.EDIT,
                                                     artifactKey);
            // Get the artifactService
            TrackerService trackerService = ServiceUtil.getTrackerService();
            // Get the artifactdo for the artifact
            ArtifactDO artifactDO = trackerService.getArtifactData(artifactKey);
            // If the person can't edit, then perhaps they can comment.
            // You can comment if you created it.
            if (editUsername == null) {
                // Same rule as isCommentableArtifact: without EDIT, only the artifact's creator
                // may comment, and the change is made under the creator's username.
                editUsername = getValidCreatorWithEmailAddress(artifactDO, emailAddress);
                if (editUsername == null) {
                    throw new RemoteException("permission denied");
                }
            }

            // verify subject and description filter
            applyMessageFilter(subject, description);

            // Add the comment
            Set<String> ignoredAttachments = new HashSet<String>();
            // The message filter has already passed at this point, so attachments are only
            // processed for mail that is not rejected; names of skipped files are collected in
            // ignoredAttachments.
            StoredFileDO[] storedFileDOs = processAttachments(attachments, ignoredAttachments);
            ConfigurationDO configDO = SfConfiguration.getConfiguration();
            // Indicate any attachments were ignored.
            if (!ignoredAttachments.isEmpty()) {
                // The note is put in front of the comment text. Skipped files "a.exe" and "b.bat"
                // give one localized line listing "a.exe, b.bat", in no fixed order since the set
                // is a HashSet, followed by the original body.
                description = Localizer.getLocalizedApplicationString(
                    "error.attachmentsIgnored", new Object[] { StringUtil.join(ignoredAttachments.toArray(new String[ignoredAttachments.size()]), ", ") },
                    "tracker", configDO.getSystemDefaultLocale())
                    + description;
            }
            // We need currentUser info to run pending method
            setCurrentUser(editUsername);
            // Add comment ot item
            trackerService.setArtifactDataWithAttachments(artifactDO,
                                                          description,
                                                          storedFileDOs);
        } catch (IOException e) {
            // Attachment I/O failures get their own message; every other failure below is wrapped
            // as "failed to edit artifact" with the original as cause.
            throw new RemoteException("failed to store attachments", e);
        } catch (VersionMismatchException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (NoSuchObjectException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (ArtifactFieldRequiredException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (InvalidUsernameException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (FieldValueLengthException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (InvalidFieldValueException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (TransitionViolationException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (DependencyViolationException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (PlanningFolderRuleViolationException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (TeamAssignmentRuleViolationException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (InvalidTagException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (PermissionDeniedException e) {
            throw new RemoteException("failed to edit artifact", e);
        } catch (ArtifactMailContentViolationException e) {
            // editUsername is never null here, because the filter that throws this exception runs
            // only after the edit or creator check has set it. The sender is notified before the
            // failure is rethrown.
            sendRejectMail(artifactId, subject, editUsername);
            throw new RemoteException("failed to edit artifact", e);
        } finally {
            clearUserContext();
        }
    } /* end of editArtifactByEmail() */

    /**
     * This function gets the default value from the fieldDO. This function is a generic function
     * that can be used for Text, Dropdown, Multiselect
     * @param fieldDO - contains the list of fields for that particular tracker
     * @return defaultvalue for the above mentioned types.
     */
    private String getDefaultValueForField(FieldDO fieldDO) {
        // Returns the first value flagged as default in getFieldValues order, or null when none is
        // flagged.
        for (FieldValueDO value : fieldDO.getFieldValues()) {
            if (value.getIsDefault()) {
                return value.getValue();
            }
        }
        return null;
    }

    /**
     * Sets the default value for the field.
     * @param fieldDO
     *            - field which we are considering
     * @param flexValues
     *            - stores the values from the field.
     * @throws RemoteException
     *             - if the type is not supported.
     */
    private void setDefaultValueForField(final FieldDO fieldDO, final ValueMap flexValues)
        throws RemoteException {
        // Every flex field of the tracker passes through here; a display type other than these
        // five throws RemoteException, which aborts the whole artifact creation.
        if (FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())) {
            String defaultValue = fieldDO.getDefaultTextValue();
            if (!StringUtil.isEmpty(defaultValue)) {
                flexValues.putValue(fieldDO.getName(),
                    fieldDO.getDefaultTextValue());
            }
        } else if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType())) {
            // Unlike getDefaultValueForField, this does not stop at the first flagged default.
            for (FieldValueDO value : fieldDO.getFieldValues()) {
                if (value.getIsDefault()) {
                    flexValues.putValue(fieldDO.getName(), value
                        .getValue());
                }
            }
        } else if (FieldDisplayType.MULTISELECT.equals(fieldDO.getFieldDisplayType())) {
            // The HashSet drops duplicate values and does not keep their order; with no defaults,
            // an empty array is still stored under the field name.
            Set defaultValues = new HashSet();
            for (FieldValueDO value : fieldDO.getFieldValues()) {
                if (value.getIsDefault()) {
                    defaultValues.add(value.getValue());
                }
            }
            flexValues.putValues(fieldDO.getName(), (String[]) defaultValues
                .toArray(new String[defaultValues.size()]));
        } else if (FieldDisplayType.USER.equals(fieldDO.getFieldDisplayType())) {
            if (fieldDO.getDefaultUserKeys() != null) {
                flexValues.putUserKeys(fieldDO.getName(), fieldDO.getDefaultUserKeys());
            }
        } else if (FieldDisplayType.DATE.equals(fieldDO.getFieldDisplayType())) {
            // Only a required date field gets a value, the time of creation; optional date fields
            // stay unset.
            if (fieldDO.getIsRequired()) {
                flexValues.putDate(fieldDO.getName(), new Date());
            }
        } else {
            throw new RemoteException("unknown field type");
        }
    } /* end of setDefaultValueForField() */

    /**
     * Creates a new artifact. It adds default values for all the fields in the artifact form.
     * The body of the artifact is set to the body from the e-mail.
     * @param sharedSecretKey the shared secrete key
     * @param emailAddress the email address of the sender
     * @param trackerId id of the tracker
     * @param subject the subject line of the e-mail
     * @param description the body of the e-mail
     * @param attachments attachments
     */
    public void createArtifactByEmail(String sharedSecretKey, String emailAddress, String trackerId,
                                      String subject, String description, List attachments)
        throws RemoteException, NoSuchObjectException, AxisFault {
        validateSoapSharedSecretKey(sharedSecretKey);
        // Perform the operation
        TransactionUtil.createAnonymousUserTransaction();
        // Declared outside the try so the reject-mail handler below can address the sender.
        String username = null;
        try {
            TrackerKey trackerKey = new TrackerKey(trackerId);
            // Get the service
            CoreService coreService = ServiceUtil.getCoreService();
            // check if tracker exists, this will throw a NoSuchObjectException
            FolderPath trackerPath = coreService.getFolderPath(trackerKey, new UserSessionKey[] { });
            // If you can create an artifact for this tracker, you can fill out the tracker.
            username = getUsernameWithPermission(emailAddress, trackerPath.getProjectPath(),
                TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerKey);
            if (username == null) {
                throw new RemoteException("permission denied");
            }

            // We need currentUser info to run pending method
            setCurrentUser(username);

            // Get the trackerService
            TrackerService trackerService = ServiceUtil.getTrackerService();
            // Get the trackerDO
            TrackerDO trackerDO = trackerService.getTrackerData(trackerKey, false);
            // The mail subject becomes the artifact title and the body its description; both must
            // be non-empty.
            StringUtil.validateStringNotEmpty("Title", subject);
            StringUtil.validateStringNotEmpty("Description", description);

            // verify subject and description filter
            applyMessageFilter(subject, description);

            // These four stay null unless the tracker defines the field with a value flagged as
            // default.
            String group = null;
            String category = null;
            String status = null;
            String customer = null;
            ValueMap flexFields = new ValueMap();
            Map customFieldMap = trackerService.getCustomFieldMap(trackerDO.key());
            Set customFieldEntrySet = customFieldMap.entrySet();
            for (Iterator iter = customFieldEntrySet.iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String fieldName = (String) entry.getKey();
                FieldDO fieldDO = (FieldDO) entry.getValue();
                // Only these four custom field names are read; any other entry in the custom field
                // map is skipped.
                if (fieldName.equals("status")) {
                    status = getDefaultValueForField(fieldDO);
                } else if (fieldName.equals("group")) {
                    group = getDefaultValueForField(fieldDO);
                } else if (fieldName.equals("category")) {
                    category = getDefaultValueForField(fieldDO);
                } else if (fieldName.equals("customer")) {
                    customer = getDefaultValueForField(fieldDO);
                }
            }

            Map flexFieldMap = trackerService.getFlexFieldMap(trackerDO.key());
            Set flexFieldEntrySet = flexFieldMap.entrySet();
            for (Iterator iter = flexFieldEntrySet.iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                FieldDO fieldDO = (FieldDO) entry.getValue();
                setDefaultValueForField(fieldDO, flexFields);
            }

            Set<String> ignoredAttachments = new HashSet<String>();
            ConfigurationDO configDO = SfConfiguration.getConfiguration();
            StoredFileDO[] storedFileDOs;
            try {
                // Caught locally, so a storage IOException is reported as "failed to store
                // attachments" rather than reaching the catches below.
                storedFileDOs = processAttachments(attachments, ignoredAttachments);
                // Indicate any attachments were ignored.
                if (!ignoredAttachments.isEmpty()) {
                    // Here the note about skipped files is appended after the body, whereas
                    // editArtifactByEmail puts it in front.
                    description += Localizer
                        .getLocalizedApplicationString("error.attachmentsIgnored",
                            new Object[] {StringUtil.join(ignoredAttachments.toArray(new String[ignoredAttachments.size()]), ", ")},
                            "tracker", configDO.getSystemDefaultLocale());
                }
            } catch (IOException e) {
                throw new RemoteException("failed to store attachments", e);
            }

            // We need currentUser info to run pending method
            setCurrentUser(username);

            // create the artifact
            trackerService.createArtifact(trackerDO.key(), subject, description,
                group, category, status, customer, 0,
                0, false,
                null, null, flexFields, storedFileDOs, null);

        } catch (FieldException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (InvalidUsernameException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (ArtifactFieldRequiredException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (NoSuchObjectException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (FieldValueLengthException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (InvalidFieldValueException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (TransitionViolationException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (PlanningFolderRuleViolationException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (TeamAssignmentRuleViolationException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (ArtifactMailContentViolationException e) {
            // The rejection notice uses the tracker ID for its address, and username is non-null
            // here because the filter runs only after the CREATE_ARTIFACT check.
            sendRejectMail(trackerId, subject, username);
            throw new RemoteException("failed to create artifact", e);
        } catch (InvalidTagException e) {
            throw new RemoteException("failed to create artifact", e);
        } catch (PermissionDeniedException e) {
            throw new RemoteException("failed to create artifact", e);
        } finally {
            clearUserContext();
        }
    } /* end of createArtifactByEmail() */

    /**
     * Verify if user is the valid creator of this artifact.
     * @param artifactDO artifactDO
     * @param emailAddress the email address of the sender
     * @return the creator's username if valid, otherwise null
     */
    private String getValidCreatorWithEmailAddress(ArtifactDO artifactDO, String emailAddress) {
        try {
            UserService userService = ServiceUtil.getUserService();
            AccessControlService accessControlService = ServiceUtil.getAccessControlService();
            User createdByUser = userService.getUserPOJOUsingCache(artifactDO.getCreatedBy());

            if (createdByUser.getEmail().equals(emailAddress) && accessControlService.hasPermission(createdByUser
                .getUsername(), artifactDO.getPath().getProjectPath(), TrackerType.CATEGORY_CREATE
                .CREATE_ARTIFACT, artifactDO.getFolderId())) {
                return createdByUser.getUsername();
            } else {
                return null;
            }

        } catch (InvalidUsernameException e) {
            // An InvalidUsernameException from the lookup is wrapped as an unchecked
            // SfSystemException instead of answering null.
            throw new SfSystemException(e);
        }
    }

    /**
     * Apply message filter.
     * If anything in subject or description matches with one of defined reject
     * content <code>ArtifactMailContentViolationException</code> will be thrown.
     * @param subject e-mail subject
     * @param description e-mail description
     * @throws ArtifactMailContentViolationException if message matches with a configured criteria.
     */
    private void applyMessageFilter(String subject, String description)
        throws ArtifactMailContentViolationException {
        // The setting is a comma-separated list of regular expressions. String.matches needs the
        // whole text to match: "spam" rejects only a subject that is exactly "spam", while
        // ".*spam.*" rejects any text containing it. Since "." skips line breaks by default, a
        // multi-line body needs "(?s).*spam.*".
        String rejectContents = SfConfiguration.getConfiguration().getArtifactRejectContent();
        if (!StringUtil.isEmpty(rejectContents)) {
            // Splitting on commas means no pattern can contain a comma, and in "a, b" the space
            // stays part of the second pattern " b". Empty entries from "a,,b" are skipped below,
            // and a malformed pattern throws PatternSyntaxException.
            String[] rejContents = rejectContents.split(",");
            for (int i = 0; i < rejContents.length; i++) {
                String regex = rejContents[i];
                if (!StringUtil.isEmpty(regex) && (subject.matches(regex) || description.matches(regex))) {
                    throw new ArtifactMailContentViolationException();
                }
            }
        }
    }

    /**
     * Send a rejection notification to the sender of the e-mail.
     * @param objectId identifier of the object that the user was editing or
     *   attempting to create
     * @param title title of the object specified in the e-mail message
     * @param recipientUsername username of the recipient of the notification
     */
    private void sendRejectMail(String objectId, String title, String recipientUsername) {
        String artfAddress =
            objectId + "@" + SfConfiguration.getConfiguration().getEmailFqdn();
        Map context = new HashMap();
        context.put("title", title);
        context.put("artfAddress", artfAddress);
        ServiceUtil.getMessagingService().sendTemplatedEmailTransportSystemSourceMessage(
            "email_filter_reject_notification",
            context,
            null,
            null,
            null,
            false,
            recipientUsername,
            null);
    }
}
