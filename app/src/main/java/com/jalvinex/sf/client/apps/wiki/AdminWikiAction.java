/*
 * Shows and saves the project's wiki setting that makes a comment required when a page is edited.
 * Each request resolves the project's wiki application folder, where the setting is stored as a
 * preference, and publishes the user's license flags and the selected admin link for the page. A
 * submit needs the general wiki admin permission and saves only when the save option was chosen. A
 * plain view checks the same operation, ignoring licenses, and fills the form from the stored
 * value. Both paths return to the input page.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class AdminWikiAction extends AbstractAction {
    /**
     * Possible form actions
     */
    public static final String FORM_OPTION_SAVE = "save";

    public static final String PROP_COMMENT_REQUIRED = "commentRequired";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException {
        DynaActionForm form = (DynaActionForm) actionForm;
        // The same admin operation guards both saving and viewing.
        Operation wikiAdminOperation = WikiPageType.CATEGORY_ADMIN.ADMIN;
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        // The folder key is looked up before the branch because both saving and reading the
        // setting are keyed on it.
        WikiAppFolderKey wikiAppfolderKey = (WikiAppFolderKey) getCoreService().getFolderKey(
                WikiApplication.getApplicationFolder(projectPath), new UserSessionKey[] { sessionKey });

        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Each license flag is read from the map and set on the request so the admin view can
        // adapt to the licenses the user holds.
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION);
        
        request.setAttribute("almMode", isAlmMode);
        request.setAttribute("scmMode", isScmMode);
        request.setAttribute("devOpsMode", isDevOpsMode);
        request.setAttribute("collaborationMode", isCollaborationMode);
        request.setAttribute("selectedLink", "wiki_general");
        if (isSubmitted()) {
            // Saving checks the permission with the user's license taken into account, unlike the
            // view check below.
            if (!AccessControl.hasGeneralPermission(request, wikiAdminOperation)) {
                throw new RBACPermissionDeniedException(wikiAdminOperation);
            }
            String sfsubmit = getSubmittedValue();
            // Any other submit value skips the save but still returns to the page.
            if (FORM_OPTION_SAVE.equals(sfsubmit)) {
                Boolean commentRequired = (Boolean) form.get(PROP_COMMENT_REQUIRED);
                try {
                    // The Boolean is stored as its string form, "true" or "false", under the
                    // wikiRequireComment preference of this folder.
                    getCoreService().setPreference(WikiAppFolderType.getType(), null, wikiAppfolderKey,
                            "wikiRequireComment", commentRequired.toString(), new UserSessionKey[] { sessionKey });
                } catch (InvalidUsernameException e) {
                    // The checked exception is rethrown as an unchecked system error.
                    throw new SfSystemException(e);
                } 
            }
            return findInputForward(actionMapping);
        }
        // Viewing the settings checks the admin permission without regard to the user's license
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, wikiAdminOperation, getProjectPath())) {
            throw new RBACPermissionDeniedException(wikiAdminOperation);
        }
        // The current value is read through WikiHelper for this folder and copied into the form so
        // the page shows it.
        boolean commentRequired = WikiHelper.requireCommentOnEdit(sessionKey, wikiAppfolderKey);
        form.set(PROP_COMMENT_REQUIRED, commentRequired);
        return findInputForward(actionMapping);
    }
}
