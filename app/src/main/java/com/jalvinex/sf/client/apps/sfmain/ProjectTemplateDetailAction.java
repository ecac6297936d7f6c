/*
 * Builds the project template detail page. After requiring login, it checks for either site-wide
 * project admin permission or a configuration flag. It then loads the template project, its folder
 * and item details from the template service, pluggable component details, the creator's full
 * name, and the task board and kanban board counts. Each tool's folders, count and label become
 * one row of the static APPLICATION_DETAILS map, and a copy of that map goes into the request.
 * Because every request writes the same map, filling and copying happen under one lock.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the details of a project template.
 */
public class ProjectTemplateDetailAction extends AbstractAction {

    public static final String APPLICATION_DETAIL_LIST = "applicationDetailList";

    /**
     * Shared by all requests. Keys are tool names, and each value is a three-element list:
     * comma-joined folder names, item count, item label. A LinkedHashMap keeps first-insertion
     * order, so rows follow the order of the populateAppToolDetail calls, and later puts replace
     * values without reordering.
     */
    public static final Map<String, List<String>> APPLICATION_DETAILS = new LinkedHashMap<String, List<String>>();

    @SuppressWarnings("unchecked")
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, InvalidUsernameException {
        requireUserLoggedIn();
        boolean hasProjectAdminPermission = hasGeneralSiteWidePermission(ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);
        // Only allow access for site admins OR if the configuration flag is set
        if (!hasProjectAdminPermission
                && !SfConfiguration.getConfiguration().getShowProjectTemplateDetailToNonSiteAdmins()) {
            // Users without the admin permission return here before any template lookup when the
            // configuration flag is off, and get the 404 forward.
            return findForward(mapping, "404"); // $NON-NLS-1$
        }

        // get the project key from request
        String templateKeyParam = request.getParameter("templateKey");
        // A missing or empty templateKey fails as an invalid path before any service is called.
        if (templateKeyParam == null || templateKeyParam.equals("")) {
            throw new InvalidPathException(null);
        }

        Map<String, ArrayList<String>> folderMapping = null;
        Map<String, String> itemCountMapping = null;
        ProjectKey templateKey = null;
        try {
            templateKey = new ProjectKey(templateKeyParam);
            ProjectDO projectDO = getCoreService().getProjectData(templateKey, new UserSessionKey[] { getSessionKey() });
            request.setAttribute("template", projectDO);
            TemplateService templateService = ServiceUtil.getTemplateService();
            folderMapping = templateService.listTemplateFolderDetail(templateKey,
                    new UserSessionKey[] { getSessionKey() });
            itemCountMapping = templateService.listTemplateItemDetail(templateKey,
                    new UserSessionKey[] { getSessionKey() });
            // A NoSuchObjectException from the pluggable service is caught here, so the page still
            // renders without plugComponentList. The same exception from the outer lookups becomes
            // an SfSystemException instead.
            try {
                PluggableService plugComp = ServiceUtil.getPluggableService();

                LinkPluggableComponentList plugList = plugComp.listPluggableComponents(templateKey, true,
                        new UserSessionKey[] { getSessionKey() });
                // The request locale is passed as its string form, for example en_US, along with
                // the template GUID and title.
                Map detailMap = plugComp.getTemplateContentDetail(plugList, templateKey.getGuid(),
                        projectDO.getTitle(), request.getLocale().toString(), new UserSessionKey[] { getSessionKey() });
                request.setAttribute("plugComponentList", detailMap);
            } catch (NoSuchObjectException e) {
                // nothing to do
            }
            // Look up the full name of the template's creator
            UserDO createdBy = getUserService()
                    .getUserData(projectDO.getCreatedBy(), new UserSessionKey[] { getSessionKey() });
            request.setAttribute("createdByFullName", createdBy.getFullName());
        } catch (NoSuchObjectException ne) {
            throw new SfSystemException(ne);
        } catch (InvalidUsernameException ie) {
            // If the creator's user name is rejected, the page shows an empty creator name rather
            // than failing.
            request.setAttribute("createdByFullName", "");
        }
        // The page count is the number of entries under projectPages, for example three entries
        // give "3". With no such entry it stays "0".
        String pageCount = "0";
        if (folderMapping.get("projectPages") != null) {
            pageCount = String.valueOf(folderMapping.get("projectPages").size());
        }
        // Both board counts are looked up by the template GUID and are later turned into strings
        // for their rows.
        int taskBoardcount = ServiceUtil.getTaskboardService().getTaskBoardCount(templateKey.getGuid());
        int kanbanBoardCount = ServiceUtil.getKanbanboardService().getKanbanBoardCount(templateKey.getGuid());

        // The lock covers all ten populate calls and the copy. Without it, one request could copy
        // rows that another request had just overwritten for a different template.
        synchronized (APPLICATION_DETAILS) {
        populateAppToolDetail(folderMapping, "projectPages", pageCount,
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.projectPages.items"));
        populateAppToolDetail(folderMapping, "trackers", itemCountMapping.get("trackers"),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.trackers.items"));
        populateAppToolDetail(folderMapping, "tasks", itemCountMapping.get("tasks"),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.tasks.items"));
        // Releases get an empty count and an empty label, so their row carries only folder names.
        populateAppToolDetail(folderMapping, "releases", "",
                "");
        populateAppToolDetail(folderMapping, "documents", itemCountMapping.get("documents"),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.documents.items"));
        populateAppToolDetail(folderMapping, "wiki", itemCountMapping.get("wiki"),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.wiki.items"));
        populateAppToolDetail(folderMapping, "discussions", itemCountMapping.get("discussions"),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.discussions.items"));
        populateAppToolDetail(folderMapping, "team", itemCountMapping.get("team"),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.team.items"));
        populateAppToolDetail(folderMapping, "taskBoard", Integer.toString(taskBoardcount),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.taskBoard.items"));
        populateAppToolDetail(folderMapping, "kanbanboard", Integer.toString(kanbanBoardCount),
                MessageUtil.renderStringIfExists(request, "sfmain", "template.detail.kanbanboard.items"));

        // The request gets a copy, not the shared map, so what the JSP reads cannot be changed by
        // later requests.
        request.setAttribute(APPLICATION_DETAIL_LIST, new LinkedHashMap<String, List<String>>(APPLICATION_DETAILS));
        }

        return mapping.findForward("view");
    }

    /**
     * Joins the tool's folder names with commas, for example ["A", "B"] gives "A,B", and stores
     * [folders, itemCount, itemType] under appToolName. With no folder list, the folder string is
     * empty. Callers must hold the APPLICATION_DETAILS lock, since this writes the shared map.
     */
    private void populateAppToolDetail(Map<String, ArrayList<String>> folderMapping, String appToolName,
            String itemCount, String itemType) {
        Object[] objectArray = null;
        String folders = "";
        List<String> items = new ArrayList<String>(3);
        List<String> folderList = folderMapping.get(appToolName);
        if (folderList != null) {
            objectArray = new String[folderList.size()];
            folderList.toArray(objectArray);
            folders = StringUtil.join((String[]) objectArray, ",");
        }
        items.add(folders);
        items.add(itemCount);
        items.add(itemType);
        APPLICATION_DETAILS.put(appToolName, items);
    }

}
