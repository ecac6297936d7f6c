/*
 * Lists the releases of a project for the caller, where the input is the project path as a string.
 * A view permission check on that string runs first and returns a denied response type without
 * calling the service. Only then is the FRS service queried, and each returned row is flattened
 * into a ReleaseDetail holding its GUID, title and path string. A successful call always sets
 * Success, even when the project has no releases and the list is empty.
 */
package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.frs.ViewReleasePermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * GetReleaseList. Lists the releases of the given project.
 * 
 */
@Dependent
public class GetReleaseList implements Command<String, GetReleaseResponse> {

    /** frs service injected via CDI */
    @Inject
    private FrsService frs;

    /** view release Permission */
    @Inject
    private ViewReleasePermission mReleasePermission;

    /*
     * @see Command#getInputClass()
     */
    public Class<String> getInputClass() {
        return String.class;
    }

    /*
     * @see Command#execute(UserSessionKey, UserDO, Object, Session)
     */
    public GetReleaseResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            String input, Session session) {

        GetReleaseResponse response = new GetReleaseResponse();
        // The permission object gets the raw input string, the same string later converted with
        // ProjectPath.fromMercury.
        boolean hasViewPermission = mReleasePermission.get(sessionKey, currentUserData,
                input);
        if (!hasViewPermission) {
            response.setResponseType(ReportsResponseType.ReleaseViewPermissionDenied);
            return response;
        }
      
        ReleaseList<ReleaseRow> releaseList;
        try {
            // The service receives an array holding only the caller's session key.
            releaseList = this.frs.listProjectReleases(ProjectPath.fromMercury(input),
                    new UserSessionKey[] { sessionKey });

            List<ReleaseDetail> releaseDetailList = new ArrayList<ReleaseDetail>();
            // Details are added in the order the service's list yields its rows.
            for (ReleaseRow row : releaseList) {
                ReleaseDetail releaseDetail = new ReleaseDetail();
                releaseDetail.setReleaseId(row.getId().getGuid());
                releaseDetail.setReleaseName(row.getTitle());
                releaseDetail.setReleasePath(row.getPathString());
                releaseDetailList.add(releaseDetail);
            }
            response.setReleaseDetailList(releaseDetailList);
            response.setResponseType(ReportsResponseType.Success);
            return response;
        }
        catch (RBACPermissionDeniedException | PermissionDeniedException e) {
            // A permission exception from the service yields null instead of a response, unlike
            // the up-front check, so callers must handle a null result.
            return null;
        }
    }
}
