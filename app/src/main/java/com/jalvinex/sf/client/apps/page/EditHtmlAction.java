/*
 * Struts action that edits one component on the current page. It loads the page, checks permission
 * against the page's top parent, and publishes links to the page's freeform pages. A first
 * request, without a submit, loads the component named by the comp_id parameter into request
 * attributes for the editor. A submitted request saves the component's contents and returns to the
 * page view. Missing components send the user back to the view with a session message.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.services.page.PageConstants;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditHtmlAction extends AbstractAction {
    /**
     * Request attribute and parameter names shared with the editor view: comp_id is read from the
     * first request, componentId is written back for the form.
     */
    private static final String HTML_BODY = "htmlBody";
    private static final String COMPONENT_ID_ARG = "comp_id";
    private static final String COMPONENT_ID = "componentId";

    /**
     * @param actionMapping the ActionMapping used to select this instance
     * @param actionForm    the optional ActionForm bean for this request (if any)
     * @param request       the HTTP request we are processing
     * @param response      the HTTP response we are creating
     * @return forward
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException no such object
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                                if access settings for this project do not permit the current user to perform the operation
     * @throws com.galroto.ctf.common.exceptions.VersionMismatchException
     *                                if the object version in the database doesn't match the one being edited
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException {
        PageService pageApp = ServiceUtil.getPageService();
        final PageComponentForm editForm = (PageComponentForm) actionForm;
        final UserSessionKey sessionKey = getSessionKey();
        // The page key is resolved from the folder path of the current request, so the action
        // always works on the page being viewed.
        final PageKey pageId = (PageKey) getCoreService().getObjectKey(getFolderPath(), new UserSessionKey[]{getSessionKey()});

        PageDO currentPageDO = pageApp.getPageData(pageId, new UserSessionKey[]{sessionKey});
        FolderPath topParent = PceActionUtil.getTopParent(currentPageDO);
        // Permission is tested on the top parent folder, not on the page itself, so one grant
        // covers every page beneath that parent.
        if (!AccessControl.hasPermission(request, PageType.CATEGORY_EDIT.EDIT_HTML, topParent)) {
            throw new RBACPermissionDeniedException();
        }
        // Builds a tab-separated "title=/sf/go/guid" list of freeform pages for the editor's link
        // picker; for example, pages Home (g1) and Docs (g2) give
        // "Home=/sf/go/g1\tDocs=/sf/go/g2\t", with a trailing tab.
        PageList freeformList = pageApp.getFreeformPages((PageKey) currentPageDO.getId(), new UserSessionKey[]{sessionKey});
        Iterator iterator = freeformList.iterator();
        String pgList = "";

        while (iterator.hasNext()) {
            PageRow pageRow = (PageRow) iterator.next();
            pgList += pageRow.getTitle() + "=/sf/go/" + pageRow.getId().getGuid() + "\t";
        }
        request.setAttribute("customLinks", pgList);

        request.setAttribute("pageIdString", pageId.getGuid());
        request.setAttribute("componentTypes", PageConstants.COMPONENT_TYPES);

        if (isSubmitted()) {
            try {
                // Get the PageComponentDO and set the data.
                final PageComponentDO componentDO = pageApp.getPageComponentData(new PageComponentKey(editForm.getComponentId()), new UserSessionKey[]{sessionKey});
                componentDO.setVersion(editForm.getVersion());
                final String componentType = editForm.getType();
                // Only html components get new contents: the posted source is stored as a UTF-8
                // text file, and the component keeps only the stored file's guid.
                if ("html".equals(componentType)) {
                    final String pageSource = editForm.getContents();
                    final RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
                    final GuidKey rawFileKey = fileStorage.storeTextFile(pageSource, "utf-8");

                    // The first setting of the component is expected to hold the file reference;
                    // other types are saved with only the version change.
                    final PageComponentSettingDO settingDO = componentDO.getSettings().get(0);
                    settingDO.setSettingValue(rawFileKey.getGuid());
                }
                pageApp.setPageComponentData(componentDO, new UserSessionKey[]{sessionKey});

                FolderPath folderPath = getFolderPath();
                RequestProcessor.setProjectPath(request, getProjectPath());
                return findForward(actionMapping, folderPath, "view");
            } catch (IOException e) {
                SessionMessages.addSessionMessage(request, "editPage.error", new Object[]{e.getMessage()});
            } catch (FieldValueLengthException e) {
                SessionMessages.addSessionMessage(request, "editPage.error", new Object[]{e.getMessage()});
            } catch (SfSystemException e) {
                SessionMessages.addSessionMessage(request, "page", "error.component_missing");
                return findForward(actionMapping, getFolderPath(), "view");
            }
            return findInputForward(actionMapping);
        } else {  //If data not submitted by form yet
            // The first request takes the component id from the query string, because no form has
            // been posted yet.
            final String componentId = request.getParameter(COMPONENT_ID_ARG);
            try {
                final PageComponentDO componentDO = pageApp.getPageComponentData(new PageComponentKey(componentId), new UserSessionKey[]{sessionKey});
                request.setAttribute("formAction", "editHtml");
                String url = UiUtil.generateUrlForJavascript("/sf", "/page", "/do/addAttachment", getFolderPath(), null);
                request.setAttribute("attachmentIdString", url);
                request.setAttribute(COMPONENT_ID, componentId);
                request.setAttribute("componentType", "html");
                request.setAttribute("isError", Boolean.FALSE.toString());
                request.setAttribute("componentTypes", PageConstants.COMPONENT_TYPES);
                // The version is passed to the view so it can be posted back and checked on save.
                request.setAttribute("componentVersion", componentDO.getVersion());
                request.setAttribute(HTML_BODY, componentDO.getReadOnlyTextSource());
                request.setAttribute("system_default_locale", PceActionUtil.getSystemDefaultLocale(getSessionKey()));
                return findInputForward(actionMapping);
            } catch (SfSystemException e) {
                SessionMessages.addSessionMessage(request, "page", "error.component_missing");
                return findForward(actionMapping, getFolderPath(), "view");
            }
        }
    }
}
