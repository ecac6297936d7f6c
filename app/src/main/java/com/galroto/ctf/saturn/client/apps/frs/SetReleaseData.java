/*
 * Edits a release by reading it, changing it and writing it back. After an edit permission check
 * on the request's folder path string, it fetches the ReleaseDO at that path and overwrites title,
 * description, status, maturity and version from the request. It then saves the object through the
 * FRS service. Each of the five caught service exceptions is logged and turned into its own
 * ReleaseResponseType. A success stores an edit message through SessionMessages and returns the
 * resulting id.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.frs.EditReleasePermission;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

/**
 * SetReleaseData. Updates the title, description, status, maturity & version of
 * the release at the given folder path.
 * 
 */
@Dependent
public class SetReleaseData implements Command<ReleaseRequest, ReleaseResponse> {
    @Inject
    FrsService frs;

    /** Edit Release Permission */
    @Inject
    private EditReleasePermission mEditReleasePermission;

    /*
     * @see Command#getInputClass()
     */
    public Class<ReleaseRequest> getInputClass() {
        return ReleaseRequest.class;
    }

    /** Logger */
    private static final Logger smLogger = Logger.getLogger(SetReleaseData.class);

    /*
     * @see Command#execute(UserSessionKey, UserDO, Object, Session)
     */
    public ReleaseResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            ReleaseRequest input, Session session) {

        ReleaseResponse response = new ReleaseResponse();
        // The path is parsed before the permission check, so a parse failure propagates even for a
        // caller who lacks edit permission.
        FolderPath folderPath = FolderPath.createFolderPathFromString(input.getFolderPath());
        // The permission object receives the unparsed string, the same one parsed above.
        boolean hasEditPermission = mEditReleasePermission.get(sessionKey, currentUserData,
                input.getFolderPath());
        if (!hasEditPermission) {
            response.setType(ReleaseResponseType.PermissionDenied);
            return response;
        }

        try {
            // Fetching first means the saved object carries the release's stored values for every
            // field not set below.
            ReleaseDO releaseData = this.frs.getReleaseData(folderPath,
                    new UserSessionKey[] { sessionKey });
            releaseData.setTitle(input.getTitle());
            releaseData.setDescription(input.getDescription());
            releaseData.setStatus(input.getStatus());
            releaseData.setMaturity(input.getMaturity());
            // The request's version goes back with the update; the service signals a mismatch with
            // VersionMismatchException, handled below.
            releaseData.setVersion(input.getVersion());
            this.frs.setReleaseData(releaseData, new UserSessionKey[] { sessionKey });

            response.setType(ReleaseResponseType.EditReleaseOk);
            response.setMessageId(SessionMessages.storeSessionMessage(session,
                    new ActionMessage("edit_release.message.edit.success")));
        }
        catch (NoSuchObjectException e) {
            smLogger.error("Release does not exists" + e.getMessage());
            // Here a missing release maps to Error, whereas GetReleaseData maps the same exception
            // to InvalidRelease.
            response.setType(ReleaseResponseType.Error);
        }
        catch (FieldException e) {
            smLogger.error("Field Exception" + e.getMessage());
            response.setType(ReleaseResponseType.InvalidField);
        }
        catch (VersionMismatchException e) {
            smLogger.error("Version Mismatch" + e.getMessage());
            response.setType(ReleaseResponseType.VersionMismatch);
        }
        catch (InvalidFieldValueException e) {
            smLogger.error("Invalid Field Value value" + e.getMessage());
            response.setType(ReleaseResponseType.InvalidFieldValue);
        }
        catch (PermissionDeniedException e) {
            smLogger.error("Permission denied" + e.getMessage());
            // This catch covers a denial raised by the service after the up-front check passed,
            // and gives the same response type as that check.
            response.setType(ReleaseResponseType.PermissionDenied);
        }
        // Only the success path sets a message id; every failure returns with it null.
        return response;
    }
}
