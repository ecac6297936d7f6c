/*
 * Reads one release through the FRS service and copies its title, description, status, maturity
 * and version into a response. The request's folder path string is parsed into a FolderPath, and
 * the service is called with the caller's session key. The two service exceptions caught here
 * become response types instead of propagating. No permission check is made here beyond whatever
 * the service itself enforces.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * GetReleaseData. Returns the title, description, status, maturity and version
 * of the release at the given folder path.
 * 
 */
@Dependent
public class GetReleaseData implements Command<GetReleaseDataRequest, GetReleaseDataResponse> {

    @Inject
    FrsService frs;

    /*
     * @see Command#getInputClass()
     */
    public Class<GetReleaseDataRequest> getInputClass() {
        return GetReleaseDataRequest.class;
    }

    /** Logger */
    private static final Logger smLogger = Logger.getLogger(GetReleaseData.class);

    /*
     * @see Command#execute(UserSessionKey, UserDO, Object, Session)
     */
    public GetReleaseDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            GetReleaseDataRequest input, Session session) {

        // The string is parsed outside the try block, so any exception thrown while parsing it
        // propagates to the caller instead of becoming a response type.
        FolderPath folderPath = FolderPath.createFolderPathFromString(input.getFolderPath());
        GetReleaseDataResponse response = new GetReleaseDataResponse();
        try {
            // The service takes an array of session keys; only the caller's key is passed.
            ReleaseDO releaseData = this.frs.getReleaseData(folderPath, new UserSessionKey[] { sessionKey });
            response.setTitle(releaseData.getTitle());
            response.setDescription(releaseData.getDescription());
            response.setStatus(releaseData.getStatus());
            response.setMaturity(releaseData.getMaturity());
            response.setVersion(releaseData.getVersion());
        }
        catch (NoSuchObjectException e) {
            smLogger.error("Release does not exists" + e.getMessage());
            // On a missing release the data fields stay at their defaults: null strings and
            // version 0.
            response.setType(ReleaseResponseType.InvalidRelease);
        }
        catch (PermissionDeniedException e) {
            response.setType(ReleaseResponseType.PermissionDenied);
        }
        // On success the type is never set, so it stays null; only the two failure paths assign
        // it.
        return response;
    }

}
