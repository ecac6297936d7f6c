/*
 * Shows one repository. It loads the repository for the current folder path, records it as
 * recently accessed, and redirects to the internal code browser when the SCM service returns a
 * link for it. Without such a link it fills the request with the repository, its external SCM
 * system, checkout text, adapter-dependent flags and repository parameters, and forwards to the
 * "view" page.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View action for repositories.
 */
public class ViewRepositoryAction extends AbstractAction {

    public static final String REPOSITORY_DATA = "repositoryData";

    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws RBACPermissionDeniedException {
        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        FolderPath folderPath = getFolderPath();
        RepositoryDO repositoryData = scm.getRepositoryData(folderPath, sessionKey);
        updateRecentAccess(repositoryData.getId());
        // A null link means the repository is shown with the older page that oldViewRepositoryView
        // prepares.
        String href = scm.getInternalCodeBrowserChangesHref(
                folderPath, repositoryData, sessionKey);
        if (href != null) {
            // Redirect to Internal Code Browser.
            try
            {
                response.sendRedirect(href);
                // Returning null tells Struts that the redirect has already completed the
                // response.
                return null;
            }
            catch (IOException e)
            {
                throw new SfSystemException(e);
            }
        } else {
            // Render old repository view.
            oldViewRepositoryView(repositoryData, sessionKey, request);
            return actionMapping.findForward("view");
        }
    }

    /**
     * Fills the request attributes for the older repository page. A NoSuchObjectException from the
     * system lookup is rethrown as a system error.
     */
    private void oldViewRepositoryView(
            RepositoryDO repositoryData,
            UserSessionKey sessionKey,
            HttpServletRequest request
    ) {
        request.setAttribute(REPOSITORY_DATA, repositoryData);
        // Puts the user's general repository edit permission on the request for the page to use.
        AccessControl.populatePermissionMapGeneral(request, RepositoryType.CATEGORY_EDIT.EDIT);
        String adapterName = repositoryData.getScmAdapterName();
        try {
            ExternalSystemDO systemData = ServiceUtil.getIntegrationService().getExternalSystemData(
                    repositoryData.getSystemId(), sessionKey);
            // The repository's system must be an SCM system, because the checkout string comes
            // from it; any other system type ends the request with a system error.
            if (!((Object) systemData instanceof ScmSystemDO)) {
                throw new SfSystemException();
            }
            ScmSystemDO scmSystemData = (ScmSystemDO) (Object) systemData;

            // The SCM system builds the checkout command from the current user's name and the
            // repository path.
            String checkoutString = scmSystemData.getCheckoutString(
                    getUserName(), repositoryData.getRepositoryPath());
            request.setAttribute("checkoutString", checkoutString);

            // set anonymous parameter if the user is not logged in
            if (!RequestUtil.isLoggedIn(request)) {
                // The attribute is set only for users who are not logged in; for logged-in users
                // it stays absent rather than false.
                request.setAttribute("anonymous", true);
            }

            // The label key depends on the adapter name. For example, an adapter named "Git" gives
            // "view_repository.Git.checkout".
            String checkoutMessageKey = "view_repository." + adapterName + ".checkout";
            request.setAttribute(
                    "checkoutStringMeta",
                    MessageUtil.renderString(
                            request, ScmApplication.getName(), checkoutMessageKey));
            request.setAttribute("scmSystem", scmSystemData);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        request.setAttribute("gitAdapter", "Git".equals(adapterName));
        // The protect-history and repository-category settings are enabled only for Git and the
        // mock adapter. The names are compared exactly, so "git" would not match.
        request.setAttribute("enableProtectHistoryParam", "Git".equals(adapterName) || "MOCK_SCM".equals(adapterName));
        request.setAttribute("enableRepositoryCategoryParam", "Git".equals(adapterName) || "MOCK_SCM".equals(adapterName));

        Map<String, String> properties = new HashMap<String, String>();
        // Repository parameters are copied into a key-value map; if a key repeats, the last value
        // wins.
        for (final RepositoryParamDO param : repositoryData.getParams()) {
            properties.put(param.getParamKey(), param.getParamValue());
        }

        // These two values are passed as they are and are null when the parameter is not set.
        request.setAttribute("protectHistory", properties.get("ProtectHistory"));
        request.setAttribute("repositoryCategory", properties.get("RepoCategory"));
        // These flags are true only for the exact value "enabled"; a missing parameter gives
        // false.
        request.setAttribute("idRequiredInOpenState", "enabled".equals(properties.get("IdRequiredInOpenState")));
        request.setAttribute("idOwnedByCommitter", "enabled".equals(properties.get("IdOwnedByCommitter")));

        // Link target that leads back to the SCM application folder of the current project.
        FolderPath returnToPath = ScmApplication.getApplicationFolder(getProjectPath());
        request.setAttribute("returnToPath", returnToPath);

        // Always true on this page, whatever the repository or adapter.
        request.setAttribute("associationRequiredOnCommit", true);
        ConfigurationDO config = SfConfiguration.getConfiguration();
        // Whether code search is enabled comes from the global configuration, not from the
        // repository.
        request.setAttribute("isCodeSearchEnabled", config.isElasticCodeSearchEnabled());
    }
}
