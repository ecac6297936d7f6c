package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.FilenameUtil;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.axis.AxisFault;

/**
 * Base of the SOAP entry points through which the mail server hands in mail for the tools (posts
 * to discussions, artifacts by mail, review responses, bounced addresses).
 * <p>
 * Each request carries the shared secret of the integration (the option
 * <code>sfmain.integration.security.shared_secret</code>), which is checked before anything else.
 * The sender is known by its e-mail address only; the work is done as a user with that address
 * who holds the needed permission.
 */
public abstract class EmailIntegrationListener {

    private static final Logger smLogger = Logger.getLogger(EmailIntegrationListener.class);

    /** The option holding the shared secret of the integration. */
    private static final String SHARED_SECRET_OPTION = "sfmain.integration.security.shared_secret";

    /**
     * Checks the shared secret sent with a request.
     *
     * @param sharedSecretKey the shared secret sent
     * @throws AxisFault if it does not match the configured secret, or no secret is configured
     */
    protected void validateSoapSharedSecretKey(String sharedSecretKey) throws AxisFault {
        String sharedSecret = SfGlobalOptionsManager.getOptions().getOption(SHARED_SECRET_OPTION);
        if (StringUtil.isEmpty(sharedSecret) || sharedSecretKey == null
            || !MessageDigest.isEqual(sharedSecret.getBytes(StandardCharsets.UTF_8),
                sharedSecretKey.getBytes(StandardCharsets.UTF_8))) {
            smLogger.warn("Rejected a mail integration request with an invalid shared secret key");
            throw new AxisFault("Server.PermissionDenied", "Invalid shared secret key", null, null);
        }
    }

    /**
     * Makes a user the current user of the request, so that the work that follows is done (and
     * recorded) as that user. A transaction context is started first if none is active.
     *
     * @param username the name of the user
     * @throws AxisFault if there is no such user
     */
    protected void setCurrentUser(String username) throws AxisFault {
        if (!ServiceUtil.getCoreService().hasTransactionKey()) {
            TransactionUtil.createAnonymousUserTransaction();
        }
        try {
            UserDO userData = ServiceUtil.getUserService().getUserData(username, new UserSessionKey[0]);
            ServiceUtil.getAuthenticationService().setCurrentUser(userData);
        } catch (InvalidUsernameException e) {
            throw new AxisFault("invalid username: " + username, e);
        }
    }

    /**
     * Ends the user and transaction context of the request.
     */
    protected void clearUserContext() {
        TransactionUtil.clearTransactionContext();
    }

    /**
     * Finds a user with the given e-mail address who is allowed an operation on an object. Several
     * users may share an address; the first of them (in the order the user service lists them)
     * who holds the permission is taken.
     *
     * @param emailAddress the e-mail address of the sender
     * @param projectPath the project of the object
     * @param operation the operation
     * @param objectKey the object
     * @return the name of the user, or null if no user with that address is allowed the operation
     * @throws SfSystemException if a user of that address cannot be checked
     */
    protected String getUsernameWithPermission(String emailAddress, ProjectPath projectPath, Operation operation,
            ObjectKey objectKey) {
        List<User> users = NewServiceLookupUtil.getInstance().getNewUserService().listUsersByEmail(emailAddress,
            new String[0]);
        if (users == null || users.isEmpty()) {
            return null;
        }
        AccessControlService accessControlService = ServiceUtil.getAccessControlService();
        for (User user : users) {
            String username = user.getUsername();
            try {
                if (accessControlService.hasPermission(username, projectPath, operation, objectKey,
                    new UserSessionKey[0])) {
                    return username;
                }
            } catch (InvalidUsernameException e) {
                throw new SfSystemException("invalid username: " + username, e);
            }
        }
        return null;
    }

    /**
     * Stores the attachments of a mail. Each attachment is an <code>Object[]</code> of the file
     * name, the content type and the content (<code>byte[]</code>). Attachments without a name are
     * skipped; those without a content or whose file type may not be uploaded to the site are not
     * stored, and their names are added to <code>ignoredAttachments</code>.
     *
     * @param attachments the attachments, or null
     * @param ignoredAttachments receives the names of the attachments that were not stored
     * @return the stored files, to be attached to the object the mail makes or changes
     * @throws IOException if an attachment cannot be stored
     */
    protected StoredFileDO[] processAttachments(List attachments, Set<String> ignoredAttachments) throws IOException {
        List<StoredFileDO> storedFiles = new ArrayList<StoredFileDO>();
        if (attachments == null || attachments.isEmpty()) {
            return new StoredFileDO[0];
        }
        RawFileStorage fileStorage = ServiceUtil.getFileStorageService().getRawFileStorage(new UserSessionKey[0]);
        for (Iterator i = attachments.iterator(); i.hasNext();) {
            Object[] attachment = (Object[]) i.next();
            String fileName = (String) attachment[0];
            String contentType = (String) attachment[1];
            byte[] content = (byte[]) attachment[2];
            if (StringUtil.isEmpty(fileName)) {
                continue;
            }
            if (content == null) {
                ignoredAttachments.add(fileName);
                continue;
            }
            try {
                FilenameUtil.checkValidFiletoUpload(fileName);
            } catch (InvalidFileUploadException e) {
                ignoredAttachments.add(fileName);
                continue;
            }
            InputStream in = new ByteArrayInputStream(content);
            try {
                GuidKey fileKey = fileStorage.storeInputStream(in);
                StoredFileDO fileData = new StoredFileDO();
                fileData.setRawFileId(fileKey);
                fileData.setFileName(fileName);
                fileData.setMimeType(contentType);
                fileData.setFileSize(fileStorage.getFileSize(fileKey));
                storedFiles.add(fileData);
            } finally {
                in.close();
            }
        }
        return storedFiles.toArray(new StoredFileDO[storedFiles.size()]);
    }
}
