/*
 * Struts action that lists the subprojects of a project. It uses the project key from the request
 * context, or the key of the PROJECTS_BRANCH path when there is none. It builds an optional list
 * filter, loads the parent project and its detailed subproject list, and hands both to the "view"
 * forward through request attributes. Lookup and query-syntax failures are rethrown as
 * SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SubprojectListAction extends AbstractAction
{


    /**
     * Names the list in the filter manager and in the data list utility, so the filter and the
     * prepared list share one name.
     */
    public static final String SUBPROJECT_LIST = "subprojects";


    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException
    {
        ProjectKey projectKey = getProjectKey();

        // A missing project key falls back to the top-level projects branch, so the page then
        // lists the top-level projects.
        if (projectKey == null)
        {
             projectKey = getCoreService().getProjectKey(ProjectPath.PROJECTS_BRANCH, new UserSessionKey[] { getSessionKey() });
        }


        // The filter stays null if parsing fails. The service is then called with a null filter
        // after an invalid-filter message has been queued.
        Filter filter = null;
        try
        {
            FilterableCollection filterables = new ProjectListFilter();
            // Builds the filter from the request, using ProjectListFilter to describe which fields
            // can be filtered.
            filter = FilterManager.getFilter(request, "sfmain", SUBPROJECT_LIST, filterables);
        } catch (FilterException e)
        {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        try
        {
            // The parent is loaded only so its path string can be shown with the list.
            ProjectDO parent = getCoreService().getProjectData(projectKey, new UserSessionKey[] { getSessionKey() });
            ProjectList subprojects = getCoreService().getDetailedSubprojectList(projectKey, filter, new UserSessionKey[] { getSessionKey() });

            // Stores the subprojects under the "subprojects" name, keyed by the "sfmain" app, for
            // the view to render.
            DataListUtil.prepareDataList(request, "sfmain", SUBPROJECT_LIST, subprojects);
            request.setAttribute("parent", parent.getPath().getPathString());

        } catch (NoSuchObjectException e)
        {
            // NoSuchObjectException is declared by the method, but here it is wrapped rather than
            // passed through.
            throw new SfSystemException(e);
        }catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }
        return actionMapping.findForward("view");
    }


}
