/*
 * Creates a linked application in a project, or updates one when the request carries a tool id,
 * for a project admin with a valid license. Creation validates the URL, resolves the project,
 * stores an uploaded icon in file storage, decodes the title and decides single sign-on. Updating
 * reloads the stored record and changes only title, tool type and visibility. Either way, a
 * non-empty Orchestrate tool id adds a mapping to the resulting application, and service
 * exceptions are turned into response types.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreateLinkedApplication
        implements Command<LinkedApplicationRequest, LinkedApplicationResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private ProjectAdmin projectAdmin;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private LinkedApplicationService linkedApplicationService;

    /**
     * This command is reused to decide whether single sign-on may be set; its answer gates the
     * request's flag.
     */
    @Inject
    private IsSSOEditable ssoEditable;

    @Inject
    private PluggableService pluggableService;

    @Override
    public Class<LinkedApplicationRequest> getInputClass() {

        return LinkedApplicationRequest.class;
    }

    @Override
    public LinkedApplicationResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, LinkedApplicationRequest requestParams,
            Session session) {

        LinkedApplicationResponse response = new LinkedApplicationResponse();
        if (!isValidUser(sessionKey, currentUserData, requestParams)) {
            response.setResponseType(LinkedApplicationResponseType.PermissionDenied);
            return response;
        }
        try {

            LinkedApplicationDO linkedApplicationDO = null;
            // An empty tool id selects creation; any other value is taken as the id of an existing
            // application to edit.
            if (StringUtil.isEmpty(requestParams.getToolId())) {
                // Only a non-empty URL can fail here, and an empty URL passes. Example: "" is
                // accepted, while a value StringUtil.isValidURL rejects gives InvalidUrl.
                if (isNotValidURL(requestParams)) {
                    response.setResponseType(LinkedApplicationResponseType.InvalidUrl);
                    return response;
                }

                ProjectPath projectPath = new ProjectPath(requestParams.getProjectPath());
                ProjectKey projectkey = coreService.getProjectKey(projectPath,
                    sessionKey);

                // This is null when the request has no icon, for example when the multipart
                // request had no "file" part.
                StoredFileDO iconDO = getIconStoredFileDO(requestParams, sessionKey);

                boolean isSSOEditable = ssoEditable.execute(sessionKey, currentUserData,
                    null, session);
                // The display name arrives URL-encoded; for example "My%20Tool" decodes to "My
                // Tool", and a plus sign also becomes a space.
                String decodedTitle = URLDecoder.decode(requestParams.getDisplayName(), "UTF-8");
                // Single sign-on is enabled only when the user may edit it and the request also
                // asks for it.
                linkedApplicationDO = linkedApplicationService.createLinkedApplication(
                    projectkey, decodedTitle, requestParams.getApplicationUrl(),
                    iconDO, isSSOEditable && requestParams.getSingleSignOn(),
                    requestParams.getVisible(), requestParams.getToolType(), sessionKey);

            } else {

                linkedApplicationDO = linkedApplicationService
                        .getLinkedApplicationData(
                            new LinkedApplicationKey(requestParams.getToolId()),
                            sessionKey);

                // The title is decoded the same way as on creation.
                linkedApplicationDO.setTitle(URLDecoder.decode(requestParams.getDisplayName(), "UTF-8"));
                linkedApplicationDO.setTooltype(requestParams.getToolType());
                linkedApplicationDO.setVisible(requestParams.getVisible());
                linkedApplicationService.editLinkedApplicationData(linkedApplicationDO,
                    null, sessionKey);

            }

            // The mapping uses the id of the new or edited application, so it runs only after
            // either branch has succeeded.
            if (!StringUtil.isEmptyContents(requestParams.getOrcToolId())) {
                // Create Linked Application mapping to Orchestrate
                pluggableService.createToolMapping(linkedApplicationDO.getId().toString(),
                    requestParams.getOrcToolId(), sessionKey);
            }

            // The tool name is the stored title, which on both paths is the decoded display name.
            response.setResponseType(LinkedApplicationResponseType.Success);
            response.setToolID(linkedApplicationDO.getId().toString());
            response.setToolName(linkedApplicationDO.getTitle());

        } catch (ObjectAlreadyExistsException e) {

            response.setResponseType(LinkedApplicationResponseType.ObjectAlreadyExists);

        } catch (NoSuchObjectException e) {

            response.setResponseType(LinkedApplicationResponseType.NoSuchObject);

        } catch (FieldValueLengthException e) {

            response.setResponseType(LinkedApplicationResponseType.FieldLengthError);

        } catch (RBACPermissionDeniedException e) {

            response.setResponseType(LinkedApplicationResponseType.PermissionDenied);

        } catch (VersionMismatchException e) {

            response.setResponseType(LinkedApplicationResponseType.VersionMismatch);

        } catch (IOException e) {

            // Covers failures while storing the icon and the checked encoding exception that
            // URLDecoder.decode declares.
            response.setResponseType(LinkedApplicationResponseType.InputFileError);

        }

        return response;
    }

    /**
     * Both the project admin check and the license check must pass; the license is checked only
     * after the admin check succeeds.
     */
    private boolean isValidUser(UserSessionKey sessionKey, UserDO currentUserData,
            LinkedApplicationRequest requestParams) {

        return (projectAdmin.get(sessionKey, currentUserData,
            requestParams.getProjectPath())&& accessControlService.isLicenseValid(sessionKey));
    }

    /**
     * Returns true only for a non-empty URL that StringUtil.isValidURL rejects.
     */
    private boolean isNotValidURL(LinkedApplicationRequest requestParams) {

        return !(StringUtil.isEmpty(requestParams.getApplicationUrl()))
                && !StringUtil.isValidURL(requestParams.getApplicationUrl());
    }

    /**
     * Writes the icon bytes to file storage and describes them with the name, MIME type and size
     * from the request; returns null unless both name and data are present.
     */
    private StoredFileDO getIconStoredFileDO(LinkedApplicationRequest requestParams,
            UserSessionKey sessionKey) throws IOException {

        StoredFileDO fileData = null;

        if (requestParams.getIconName() != null
                && requestParams.getIconData() != null) {
            InputStream fileStream = null;
            RawFileStorage fileStorage = ClientSideFileStorageFactory
                    .getFileStorage(sessionKey);

            try {
                fileStream = new ByteArrayInputStream(requestParams.getIconData()); 
                GuidKey iconKey = fileStorage.storeInputStream(fileStream);
                fileData = new StoredFileDO();
                fileData.setRawFileId(iconKey);
                fileData.setFileName(requestParams.getIconName());
                fileData.setMimeType(requestParams.getIconContentType());
                fileData.setFileSize(requestParams.getIconSize());
                
            } finally {
                // The byte stream is closed whether or not storing succeeded.
                fileStream.close();
            }

        }

        return fileData;
    }

}
