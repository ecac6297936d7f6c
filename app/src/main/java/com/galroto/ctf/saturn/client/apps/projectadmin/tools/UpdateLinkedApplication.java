/*
 * Handles a request to edit one linked (external) application of a project and always reports the
 * outcome as a response type instead of throwing. The user must pass the project admin, license
 * and unlocked-project check, and a non-empty application URL must be well formed, before the
 * stored record is loaded, changed and saved back through the linked application service. Title,
 * visibility and tool type are always applied. URL, single sign-on, a new icon and icon removal
 * are applied only when the request marks the application visible. The checked service and I/O
 * exceptions each map to their own response type.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class UpdateLinkedApplication implements
        Command<LinkedApplicationRequest, LinkedApplicationResponse> {

    @Inject
    private LinkedApplicationService linkedApplicationService;
    /**
     * Decides whether the current user may change the single sign-on setting; it is consulted once
     * per update.
     */
    @Inject
    private IsSSOEditable ssoEditable;
    @Inject
    private ProjectAdmin projectAdmin;
    @Inject
    private AccessControlService accessControlService;
    @Inject
    private CoreService coreService;

    /*
     * (non-Javadoc)
     * @see com.galroto.ctf.saturn.client.apps.common.Command#getInputClass()
     */
    @Override
    public Class<LinkedApplicationRequest> getInputClass() {
        return LinkedApplicationRequest.class;
    }

    /**
     * Updates an external application for the specified project
     */
    @Override
    public LinkedApplicationResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            LinkedApplicationRequest requestParams, Session session) {
        // Created first so that every exit, including each catch below, returns this same object
        // with a response type set.
        LinkedApplicationResponse toolResponse = new LinkedApplicationResponse();
        // The permission check runs before any read or write, so a denied user causes no service
        // call beyond the checks themselves.
        if (!isValidUser(sessionKey, currentUserData, requestParams.getProjectPath())) {
            toolResponse.setResponseType(LinkedApplicationResponseType.PermissionDenied);
            return toolResponse;
        } else {
            try {
                // A non-empty URL that fails validation is rejected before the record is loaded;
                // an empty URL passes, so clearing the URL is allowed.
                if (isNotValidURL(requestParams)) {
                    toolResponse.setResponseType(LinkedApplicationResponseType.InvalidUrl);
                    return toolResponse;
                }
                // Loads the stored record so fields the request does not carry keep their values
                // when it is saved again.
                LinkedApplicationDO linkedApplicationData = linkedApplicationService
                        .getLinkedApplicationData(new LinkedApplicationKey(requestParams
                                .getToolId()), new UserSessionKey[] { sessionKey });
                // Called with a null request; only the boolean result is used, to decide whether
                // the request's single sign-on flag is copied.
                boolean isSSoEditable = ssoEditable.execute(sessionKey, currentUserData, null,
                                session);

                StoredFileDO iconDO = null;
                // The display name arrives URL-encoded, for example "My%20Tool" or "My+Tool"
                // becomes "My Tool"; an UnsupportedEncodingException is an IOException and would
                // map to InputFileError.
                String decodedTitle= URLDecoder.decode(requestParams.getDisplayName(),"UTF-8");
                linkedApplicationData.setTitle(decodedTitle);
                linkedApplicationData.setVisible(requestParams.getVisible());
                linkedApplicationData.setTooltype(requestParams.getToolType());
                // For a hidden application only title, visibility and tool type change, and the
                // URL, single sign-on and icon fields stay as stored.
                if (requestParams.getVisible()) {
                    linkedApplicationData.setApplicationUrl(requestParams.getApplicationUrl());
                    if (isSSoEditable) {
                        linkedApplicationData.setSingleSignonEnabled(requestParams.getSingleSignOn());
                    }
                    // Writes the uploaded bytes to file storage before the save; the result is
                    // null when no icon was sent.
                    iconDO = getIconStoredFileDO(requestParams, sessionKey);

                    // Clearing the key drops the current icon, but a new icon sent in the same
                    // request is still passed to the edit call below.
                    if (requestParams.getRemoveIcon()) {
                        linkedApplicationData.setIconKey(null);
                    }
                }
                // Set before the save; if the edit call throws, a catch replaces the type while
                // the tool name stays set.
                toolResponse.setResponseType(LinkedApplicationResponseType.Success);
                toolResponse.setToolName(decodedTitle);
                linkedApplicationService.editLinkedApplicationData(linkedApplicationData, iconDO,
                        new UserSessionKey[] { sessionKey });
            } catch (IOException e) {
                toolResponse.setResponseType(LinkedApplicationResponseType.InputFileError);
            } catch (FieldValueLengthException e) {
                toolResponse.setResponseType(LinkedApplicationResponseType.FieldLengthError);
            } catch (NoSuchObjectException e) {
                toolResponse.setResponseType(LinkedApplicationResponseType.NoSuchObject);
            } catch (VersionMismatchException e) {
                toolResponse.setResponseType(LinkedApplicationResponseType.VersionMismatch);
            } catch (ObjectAlreadyExistsException e) {
                toolResponse.setResponseType(LinkedApplicationResponseType.ObjectAlreadyExists);
            }
            return toolResponse;
        }
    }

    /**
     * Checks whether the user can manage the tools
     * @param sessionKey
     * @param currentUserData
     * @param projectPath
     * @return isValidUser
     */
    private boolean isValidUser(UserSessionKey sessionKey, UserDO currentUserData,
            String projectPath) {
        // All three must hold, and evaluation stops at the first false, so a non-admin never
        // reaches the license or lock checks.
        return projectAdmin.get(sessionKey, currentUserData, projectPath)
                && accessControlService.isLicenseValid(new UserSessionKey[] { sessionKey })
                && !(coreService.isProjectLocked(ProjectPath.fromMercury(projectPath)));
    }

    /**
     * Checks whether the URL is valid or not
     * @param requestParams contains the essential data about the external application
     * @return isNotValidUrl
     */
    private boolean isNotValidURL(LinkedApplicationRequest requestParams) {
        // Returns true only for a non-empty URL that StringUtil rejects; an empty URL gives false.
        return !StringUtil.isEmpty(requestParams.getApplicationUrl())
                && !StringUtil.isValidURL(requestParams.getApplicationUrl());
    }

    /**
     * Stores the icon data of the request and returns a StoredFileDO describing it,
     * or null if the request carries no icon.
     * @param requestParams the input parameter in which the icon data exists
     * @param sessionKey the user session key
     * @return The StoredFileDO with the requested icon data.
     * @throws IOException if there is an error reading from the inputStream or arranging the streams
     */
    private StoredFileDO getIconStoredFileDO(LinkedApplicationRequest requestParams,
            UserSessionKey sessionKey) throws IOException {
        // Stays null unless both the icon name and the icon bytes are present; content type and
        // size are not checked.
        StoredFileDO fileData = null;
        if (requestParams.getIconName() != null && requestParams.getIconData() != null) {
            InputStream fileStream = null;
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
            try {
                fileStream = new ByteArrayInputStream(requestParams.getIconData());
                // The raw bytes are stored first, and the returned key is what links the metadata
                // object below to them.
                GuidKey iconKey = fileStorage.storeInputStream(fileStream);
                fileData = new StoredFileDO();
                fileData.setRawFileId(iconKey);
                fileData.setFileName(requestParams.getIconName());
                fileData.setMimeType(requestParams.getIconContentType());
                // The size is taken from the request as sent, not from the length of the byte
                // array.
                fileData.setFileSize(requestParams.getIconSize());
            } finally {
                // Closing in finally runs whether or not storing succeeded.
                fileStream.close();
            }
        }
        return fileData;
    }

}
