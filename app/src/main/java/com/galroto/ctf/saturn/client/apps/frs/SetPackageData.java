/*
 * Edits a package by reading it, changing it and writing it back through the FRS service. It
 * fetches the current PackageDO, overwrites title, description, version and published flag from
 * the request, and saves it with the caller's session key. An edit permission check on the
 * request's frs path runs first and returns PermissionDenied without touching the service. Service
 * exceptions are logged and mapped to response types. A message id is set only after a successful
 * save.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.frs.EditPackagePermission;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

/**
 * SetPackageData. Updates the title, description, version and published flag
 * of a package.
 * 
 */
@Dependent
public class SetPackageData implements Command<SetPackageDataRequest, SetPackageDataResponse> {

    @Inject
    FrsService frs;

    /** Edit Package Permission */
    @Inject
    private EditPackagePermission mEditPackagePermission;
    
    /*
     * @see Command#getInputClass()
     */
    public Class<SetPackageDataRequest> getInputClass() {
        return SetPackageDataRequest.class;
    }

    /** Logger */
    private static final Logger smLogger = Logger.getLogger(SetPackageData.class);

    /*
     * @see Command#execute(UserSessionKey, UserDO, Object, Session)
     */
    public SetPackageDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            SetPackageDataRequest input, Session session) {

        SetPackageDataResponse response = new SetPackageDataResponse();

        // The check uses only the frs path string; the package is located afterwards by the
        // separate project and folder path fields.
        boolean hasEditPermission = mEditPackagePermission
                .get(sessionKey, currentUserData, input.getFrsPath());
        if (!hasEditPermission) {
            response.setType(SetPackageDataResponseType.PermissionDenied);
            return response;
        }
        
        // Unlike the release commands, the path is built from two request fields instead of being
        // parsed from one string.
        FolderPath folderPath = new FolderPath(input.getProjectPath(),
                input.getFolderPath());
        try {
            // Fetching first means any package fields the request does not carry keep their stored
            // values when the object is saved back.
            PackageDO packageData = this.frs.getPackageData(folderPath,
                    new UserSessionKey[] { sessionKey });
            packageData.setTitle(input.getTitle());
            packageData.setDescription(input.getDescription());
            // The version comes from the request; a VersionMismatchException from the service is
            // mapped to VersionMismatch below.
            packageData.setVersion(input.getVersion());
            packageData.setStatus(packageData.getStatus());
            packageData.setIsPublished(input.getPublished());
            this.frs.setPackageData(packageData, new UserSessionKey[] { sessionKey });

            response.setType(SetPackageDataResponseType.EditPackageOk);
            // The ActionMessage key is handed to SessionMessages together with the session, and
            // the returned string becomes the response's message id; this runs only after
            // setPackageData returned normally.
            response.setMessageId(SessionMessages.storeSessionMessage(session,
                    new ActionMessage("view_package.message.edit.success")));
        }
        catch (VersionMismatchException e) {
            smLogger.error("Version Mismatch" + e.getMessage());
            response.setType(SetPackageDataResponseType.VersionMismatch);
        }
        catch (NoSuchObjectException e) {
            smLogger.error("Invalid package" + e.getMessage());
            // A missing package maps to the generic Error type, since this enum has no not-found
            // value.
            response.setType(SetPackageDataResponseType.Error);
        }
        catch (PermissionDeniedException e) {
            smLogger.error("Permission denied" + e.getMessage());
            response.setType(SetPackageDataResponseType.PermissionDenied);
        }
        return response;
    }
}
