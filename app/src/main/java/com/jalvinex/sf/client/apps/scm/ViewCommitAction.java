/*
 * Shows one commit. It loads the commit for the current item path and its repository from the
 * item's parent folder, records the repository as recently accessed and sets the page title. If
 * the SCM service supplies a link into the internal code browser, the response is redirected
 * there, carrying the associations tab when that tab was requested. Otherwise the commit and
 * repository are put on the request for the "view" page.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View data for a single commit.
 */
public class ViewCommitAction extends AbstractAction {

    public static final String COMMIT_DATA = "commit";
    public static final String REPOSITORY_DATA = "repository";
    /**
     * Request parameter that names the tab to open; its value is passed on to the code browser
     * link only when it equals ASSOCIATIONS.
     */
    private static final String TAB_REQUEST_KEY = "selectedTab";
    private static final String ASSOCIATIONS = "associations";

    @Override
    protected boolean isTrackableAction() {
        return true;
    }

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws NoSuchObjectException {
        ScmService scm = ServiceUtil.getScmService();
        ItemPath itemPath = getItemPath();
        UserSessionKey sessionKey = getSessionKey();
        CommitDO commitData = scm.getCommitData(itemPath, sessionKey);
        FolderPath folderPath = itemPath.getFolderPath();
        RepositoryDO repositoryData = scm.getRepositoryData(folderPath, sessionKey);
        // Recent access is recorded for the repository, not for the commit.
        updateRecentAccess(repositoryData.getId());
        setActionPageTitle(request, commitData);
        String href = scm.getInternalCodeBrowserCommitHref(
                folderPath, commitData, repositoryData, sessionKey);
        if (href != null) {
            // Redirect to Internal Code Browser.
            if (ASSOCIATIONS.equals(request.getParameter(TAB_REQUEST_KEY))) {
                // The parameter is joined with '?' when the link has no query yet and with '&'
                // otherwise. For example, "/browse/c1" becomes
                // "/browse/c1?selectedTab=associations", and "/browse?id=c1" becomes
                // "/browse?id=c1&selectedTab=associations".
                href += (href.indexOf('?') == -1 ? '?' : '&') + TAB_REQUEST_KEY + '=' + ASSOCIATIONS;
            }
            try
            {
                response.sendRedirect(href);
                // Returning null tells Struts that the response is already complete, so no forward
                // is rendered.
                return null;
            }
            catch (IOException e)
            {
                // A failed redirect is rethrown as an unchecked system error.
                throw new SfSystemException(e);
            }
        } else {
            // Render old commit view.
            return oldCommitView(actionMapping, request, commitData, repositoryData);
        }
    }

    private ActionForward oldCommitView(
            ActionMapping actionMapping,
            HttpServletRequest request,
            CommitDO commitData,
            RepositoryDO repositoryData
    ) throws NoSuchObjectException {
        request.setAttribute(COMMIT_DATA, commitData);
        request.setAttribute(REPOSITORY_DATA, repositoryData);
        // Counts are looked up by commit id so the view can show the commit's attachment and
        // association totals.
        ObjectUtil.setAttachmentAndAssociationCounts(request, commitData.getId());
        return actionMapping.findForward("view");
    }
}
