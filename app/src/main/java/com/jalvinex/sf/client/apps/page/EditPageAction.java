/*
 * Struts action that saves a page's title, visibility and freeform flag. It reads the raw request
 * parameters rather than the Struts form, validates the title, and then loads, updates and stores
 * the page through the page service. On success, or on an empty title, it forwards to either the
 * structure view or the page view, as chosen by the edit_content parameter.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditPageAction extends AbstractAction {
    /**
     * Message bundle key and prefix for all session messages this action adds.
     */
    public static final String PCE = "page";

    /**
     * @param actionMapping the ActionMapping used to select this instance
     * @param actionForm    the optional ActionForm bean for this request (if any)
     * @param request       the HTTP request we are processing
     * @param response      the HTTP response we are creating
     * @return forward
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException no such object
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                                if access settings for this project do not permit the current user to perform the operation
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        PageService pageApp = ServiceUtil.getPageService();
        // The form is rebuilt from request parameters, so the ActionForm passed in is ignored.
        PageForm editForm = getForm(request);
        FolderPath currentPath = getFolderPath();
        PageKey pageId = PceActionUtil.getCurrentPageId(getSessionKey(), getFolderPath());
        request.setAttribute("pageIdString", pageId.getGuid());

        if (isSubmitted()) {
            // An empty title adds an error but still forwards to the originating view, without
            // saving.
            if (StringUtil.isEmpty(editForm.getTitle())) {
                SessionMessages.addSessionMessage(request, PCE, "error.required",
                        MessageUtil.renderString(request, PCE, "page.component.title.fieldname"));
            } else {
                String title = editForm.getTitle();
                // Length is measured on the trimmed title, but the untrimmed title is saved: "
                // abc  " counts as 3 characters. A 65-character title is rejected and goes
                // straight to the page view.
                int nameLength = 0;
                if (title != null) {
                    nameLength = title.trim().length();
                }
                if (nameLength > 64) {
                    SessionMessages.addSessionMessage(request, PCE,
                            "errors.maxlength", new Object[]{Integer.valueOf(64)});
                    return (findForward(actionMapping, "view"));

                }
                try {
                    PageDO pageDO = pageApp.getPageData(pageId, new UserSessionKey[]{getSessionKey()});
                    // Any visibility value other than "visible", including a missing parameter,
                    // makes the page hidden.
                    boolean isVisible = "visible".equals(editForm.getVisibility());
                    boolean isFreeForm = editForm.isFreeform();
                    pageDO.setVisible(isVisible);
                    pageDO.setFreeForm(isFreeForm);
                    pageDO.setTitle(editForm.getTitle());
                    pageApp.setPageData(pageDO, new UserSessionKey[]{getSessionKey()});

                    RequestProcessor.setProjectPath(request, getProjectPath());
                    SessionMessages.addSessionMessage(request, PCE, "edit_" + PCE + ".success", pageDO.getTitle());
                } catch (VersionMismatchException e) {
                    return findInputForward(actionMapping);
                }
            }
            // formError is false here and both paths are the current path, so no extra parameters
            // are added.
            return forwardToOriginator(editForm, actionMapping, currentPath, currentPath, false);
        }
        return findInputForward(actionMapping);
    }

    /**
     * Maps checkbox-style parameters to booleans: freeform must equal "freeform", and edit_content
     * must equal "true"; absent parameters give false.
     */
    private PageForm getForm(HttpServletRequest request) {
        PageForm form = new PageForm();
        form.setVisibility(request.getParameter("visibility"));
        form.setTitle(request.getParameter("title"));
        form.setFreeform("freeform".equals(request.getParameter("freeform")));
        form.setEditStructureSource(Boolean.TRUE.toString().equals(request.getParameter("edit_content")));
        return form;
    }

    /**
     * Forward the request to the page where the user originated the edit page request.
     *
     * @param createForm
     * @param actionMapping the ActionMapping used to select this instance
     * @param currentPath
     * @param newPath
     * @param formError
     * @return forward
     */
    private ActionForward forwardToOriginator(PageForm createForm, ActionMapping actionMapping, FolderPath currentPath, FolderPath newPath,
                                              boolean formError) {
        Map params = new HashMap();
        if (formError) {
            params.put("formError", "yes");
        }

        // edit_content=true leads back to the structure view; otherwise the page view. A null path
        // uses the forward without a folder.
        if (createForm.isEditStructureSource()) {
            if (currentPath == null) {
                return findForward(actionMapping, "structure", params);
            } else {
                return findForward(actionMapping, currentPath, "structure", params);
            }
        } else {
            if (newPath == null) {
                return findForward(actionMapping, "view", params);
            } else {
                return findForward(actionMapping, newPath, "view", params);
            }
        }
    }
}
