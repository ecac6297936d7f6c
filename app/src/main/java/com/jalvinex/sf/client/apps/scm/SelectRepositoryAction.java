/*
 * Handles the buttons of the repository list page. It reads the submitted mode and the selected
 * repository keys, and resolves the first selected key to a folder path. It then either forwards
 * to the source, commit or edit page for that repository, or performs a cut, paste, delete,
 * monitor or unmonitor and returns to the list. The literal mode strings are tested before the
 * clipboard and monitoring checks, so a matching mode wins over them. Results reach the user as
 * session messages in the "scm" bundle.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for selecting repositories on the list page.
 */
public class SelectRepositoryAction extends AbstractAction {

    /**
     * Default mode for requests that were not submitted. It equals none of the mode strings tested
     * below, so such a request skips the view, commit, edit and delete branches and ends in the
     * clipboard, monitoring or plain list branch.
     */
    public static final String FORM_VIEW_SOURCE = "viewRepositorySource";

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws NoSuchObjectException, RBACPermissionDeniedException {
        ScmService scmApi = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        String forward;
        // the submitted value selects the action
        String submitMode = FORM_VIEW_SOURCE;
        // Filled only for submitted requests; the cut and delete branches take their repository
        // from its first entry.
        String[] items = null;
        FolderPath repoPath = null;
        if (isSubmitted()) {
            submitMode = getSubmittedValue();
            items = ListSelectUtil.getSelectedItems(request);
            // Only the first selected key is resolved to a path, so view, edit, cut and delete act
            // on one repository even when several are selected. An empty selection is let through
            // only for a paste.
            if (items.length > 0) {
                try {
                    repoPath = getCoreService().getFolderPath(new RepositoryKey(items[0]), sessionKey);
                } catch (NoSuchObjectException e) {
                    // A selected key that no longer exists becomes an unchecked system error
                    // instead of the declared NoSuchObjectException.
                    throw new SfSystemException(e);
                }
            } else if (!ClipboardUtil.isPasteAction(request)) {
                // the user submitted with no items selected, so show the list page
                return findForward(actionMapping, "list");
            }
        }
        if ("ViewSource".equals(submitMode)) {
            // view the repository
            setFolderPath(repoPath);
            forward = "viewSource";
        } else if ("ViewCommits".equals(submitMode)) {
            // view the commit information for the selected repository
            setFolderPath(repoPath);
            forward = "viewRepository";
        } else if ("Edit".equals(submitMode)) {
            // edit the repository
            setFolderPath(repoPath);
            forward = "editRepository";
        } else if (ClipboardUtil.isCutAction(request)) {
            // cut the repository
            RepositoryKey repoId = new RepositoryKey(items[0]);
            // Whether the repository may be moved is decided by the adapter category of its
            // external system, not by the repository itself.
            RepositoryDO repositoryDO = scmApi.getRepositoryData(repoId, sessionKey);
            ExternalSystemDO systemDO;
            systemDO = ServiceUtil.getIntegrationService().getExternalSystemData(
                    repositoryDO.getSystemId(), sessionKey
            );
            // If repository is created directly under Branding then it cannot be cut.
            if (systemDO.getAdapterCategory().equals("SCM_INTERNAL")) {
                SessionMessages.addSessionMessage(request, "scm", "cut_repository.error.branding");
            } else {
                // Saved so it can be restored once the cut is recorded, which keeps the list page
                // at its original folder.
                FolderPath orig = getFolderPath();
                // set the path so that the paste happens in the correct location
                setFolderPath(repoPath);
                ClipboardUtil.doCutFolder(
                        (FolderType) RepositoryType.getType(),
                        new RepositoryClipboardOperations(),
                        request,
                        RepositoryType.CATEGORY_DELETE.DELETE,
                        "cut.repository.message.success",
                        "scm",
                        repoPath);
                //revert path
                setFolderPath(orig);
            }
            forward = "list";
        } else if (ClipboardUtil.isPasteAction(request)) {
            // paste the repositories
            ClipboardUtil.doPaste(
                    request,
                    RepositoryType.CATEGORY_DELETE.DELETE,
                    RepositoryType.CATEGORY_EDIT.EDIT,
                    ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY,
                    "paste.repository.message.success",
                    "scm", null);
            // Paste takes its source from the clipboard state rather than from items, which is why
            // an empty selection was allowed above.
            forward = "list";
        } else if (ClipboardUtil.isCopyAction(request)) {
            // copying repositories is not supported
            SessionMessages.addSessionMessage(
                    request,
                    "scm",
                    "copy.repository.message.not_supported");
            forward = "list";
        } else if ("Delete".equals(submitMode)) {
            RepositoryKey repoId = new RepositoryKey(items[0]);
            // Permission is checked before anything is read, so a user without delete rights gets
            // RBACPermissionDeniedException and nothing changes.
            AccessControl.checkPermission(request, RepositoryType.CATEGORY_DELETE.DELETE, repoId);
            // delete the repository
            String requiresApproval = null;
            // Set only for repositories of the internal SCM system. Those are left in place and
            // reported with an error message.
            boolean brandingRepoChk = false;
            try {
                RepositoryDO repositoryDO = scmApi.getRepositoryData(repoId, sessionKey);
                ExternalSystemDO systemDO;
                systemDO = ServiceUtil.getIntegrationService().getExternalSystemData(
                        repositoryDO.getSystemId(), sessionKey
                );
                NamedValues values = systemDO.getAdapterParams();
                // repositories of the internal SCM system are not deleted
                if (systemDO.getAdapterCategory().equals("SCM_INTERNAL")) {
                    brandingRepoChk = true;
                } else {
                    AccessControlService accessService = ServiceUtil.getAccessControlService();
                    boolean hasEdit = accessService.hasGeneralPermission(
                            ProjectPath.ROOT_PROJECT_PATH, IntegrationType.CATEGORY_EDIT.EDIT_SCM, sessionKey
                    );
                    // A user with the global SCM edit permission never gets the approval message;
                    // for anyone else the system's RequireApproval adapter parameter decides. Only
                    // the exact string "true" selects the request message below, so a missing
                    // parameter (null) or "TRUE" gives the plain success message. deleteRepository
                    // is called in both cases.
                    requiresApproval = hasEdit ? "false" : values.get("RequireApproval");
                    // delete the repository
                    scmApi.deleteRepository(repoId, sessionKey);
                }
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (ScmLimitationException e) {
                // SCM limitations are also rethrown as unchecked system errors, so no session
                // message is added when the delete fails.
                throw new SfSystemException(e);
            }
            if ("true".equals(requiresApproval)) {
                SessionMessages.addSessionMessage(request, "scm", "delete_repository.request.message.success");
            } else if (brandingRepoChk) {
                SessionMessages.addSessionMessage(request, "scm", "delete_repository.error.branding");
            } else {
                SessionMessages.addSessionMessage(request, "scm", "delete_repository.message.success");
            }
            forward = "list";
        } else if (MonitoringUtil.isSubmittedMonitor(request)) {
            // Monitoring reads the selection again instead of using items, and it acts on every
            // selected key, not just the first.
            MonitoringUtil.monitorItems(request, ListSelectUtil.getSelectedItems(request));
            forward = "list";
        } else if (MonitoringUtil.isSubmittedUnMonitor(request)) {
            MonitoringUtil.unMonitorItems(request, ListSelectUtil.getSelectedItems(request));
            forward = "list";
        } else {
            // Any other value, including the default mode of an unsubmitted request, just shows
            // the list.
            forward = "list";
        }
        HashMap paramMap = new HashMap();
        if ("list".equals(forward)) {
            // The program's own repository list, which shows the message: without "legacy" the list
            // action leads to the code browser.
            paramMap.put("legacy", "true");
        }
        return findForward(actionMapping, forward, paramMap);
    }

}
