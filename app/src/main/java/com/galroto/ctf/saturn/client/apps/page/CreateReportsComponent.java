/*
 * Handles the client command that adds a new reports component to a page. execute first checks the
 * create-component permission for the request's project path. If that check fails, it returns
 * PermissionDenied and never calls the page service. Otherwise it turns the integer visibility
 * into a ComponentVisibility and asks the page service to create the component under the caller's
 * session. The result is ReportsComponentSaved or Error.
 */
package com.galroto.ctf.saturn.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.page.CreatePageComponentPermission;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreateReportsComponent implements Command<CreateReportsComponentRequest, ReportsComponentResponse> {
    @Inject
    private CreatePageComponentPermission mCreatePageComponentPermission;
    @Inject
    private PageService mPages;

    @Override
    public Class<CreateReportsComponentRequest> getInputClass() {
        return CreateReportsComponentRequest.class;
    }

    @Override
    public ReportsComponentResponse execute(UserSessionKey pSessionKey, UserDO pCurrentUserData,
                                      CreateReportsComponentRequest pInput, Session pSession) {
        boolean blnHasPermission = mCreatePageComponentPermission.get(pSessionKey, pCurrentUserData, pInput.getProjectPath());
        ReportsComponentResponse response = new ReportsComponentResponse();

        // Returning here before any page service call means a refused caller causes no write at
        // all.
        if (!blnHasPermission)
        {
            // Place permission error messages in the response object
            response.setReportsComponentResponseType(ReportsComponentResponseType.PermissionDenied);
            return response;
        }
        ComponentVisibility compVisibility;

        compVisibility = ComponentVisibility.getVisibilityFromId(pInput.getVisibilityValue());
        try {
            // new Boolean(String) is true only when the text equals "true" ignoring case, so
            // "TRUE" gives true while "yes", "1" or null give false.
            mPages.createReportsComponent(new PageKey(pInput.getPageId()),
                    pInput.getCompName(), pInput.getSettings(), new Boolean(pInput.getTopOfPage()),
                    compVisibility, new UserSessionKey[] {pSessionKey});

            // Place success message in the response object
            response.setReportsComponentResponseType(ReportsComponentResponseType.ReportsComponentSaved);
        } catch (NoSuchObjectException e) {
            // Both caught exceptions set the same Error type, so the client cannot tell a missing
            // page from a duplicate component; any other exception leaves execute.
            response.setReportsComponentResponseType(ReportsComponentResponseType.Error);
        } catch (ObjectAlreadyExistsException e) {
            response.setReportsComponentResponseType(ReportsComponentResponseType.Error);
        }
        return response;
    }
}
