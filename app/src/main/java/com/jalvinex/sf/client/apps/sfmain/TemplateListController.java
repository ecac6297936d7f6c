/*
 * Fills the request attributes that a template listing tile reads: which action buttons to show,
 * whether rows can be selected, the column count, the filtered template list, and the labels and
 * values for a status choice. perform first works out license validity and the site-wide create,
 * admin and delete permissions. These results set the flags and decide whether the list is
 * narrowed to active templates. The list comes from AND-combining the user's list-header filter
 * with that optional status filter, passing it to the template service, and registering the result
 * under the "sfmain"/"templateList" names.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Preps the tile for project/template listing at the global level
 */
public class TemplateListController implements Controller {

    /**
     * {@inheritDoc}
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        TemplateService template = ServiceUtil.getTemplateService();
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        boolean hasCreatePermission = AccessControl.hasSiteWideGeneralPermission(request,
                ProjectType.CATEGORY_CREATE.CREATE_PROJECT);
        ConfigurationDO config = SfConfiguration.getConfiguration();

        // If the license is invalid, neither button block below runs, so no create, delete,
        // disable or enable button is offered whatever the user's permissions.
        boolean isLicenseValid = getAccessControlService().isLicenseValid(new UserSessionKey[] { userSessionKey });

        // Check if user is allowed to perform create, delete, enable/disable state operations
        if (isLicenseValid && hasCreatePermission) {
            // The three button flags are only ever set to TRUE. When the condition fails they are
            // left unset rather than set to FALSE.
            request.setAttribute("showDeleteTemplateButton", Boolean.TRUE);
            request.setAttribute("showDisableTemplateButton", Boolean.TRUE);
            request.setAttribute("showEnableTemplateButton", Boolean.TRUE);
        }
        // Show create button to users with global create project permission, or to everyone
        // when project creation is not restricted and the site is not hosted
        if (isLicenseValid && (hasCreatePermission || (!config.getIsHostedMode() && !config.getRestrictCreateProject()))) {
            // A user without create permission still gets this button on a non-hosted site with
            // unrestricted creation, provided the license is valid. On a hosted site such a user
            // never gets it.
            request.setAttribute("showCreateProjectButton", Boolean.TRUE);
        }

        // Check and allow user to manage templates in case of admins
        boolean hasProjectAdminPermission = AccessControl.hasSiteWideGeneralPermission(request,
                ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);
        boolean hasProjectDeletePermission = AccessControl.hasSiteWideGeneralPermission(request,
                ProjectType.CATEGORY_DELETE.DELETE_PROJECT);
        // Either admin or delete permission is enough to manage. This one flag drives
        // selectability, the column count and whether disabled templates appear in the list.
        boolean hasManagePermission = hasProjectAdminPermission || hasProjectDeletePermission;
        request.setAttribute("hasProjectAdminPermission", hasProjectAdminPermission);
        request.setAttribute("hasProjectDeletePermission", hasProjectDeletePermission);
        if (hasManagePermission) {
            request.setAttribute("isSelectable", Boolean.TRUE);
            // The column count follows selectability: 6 with manage permission, 4 without.
            request.setAttribute("cols", new Integer(6));
        }
        else {
            request.setAttribute("isSelectable", Boolean.FALSE);
            request.setAttribute("cols", new Integer(4));
        }

        // Taken straight from configuration and not affected by any of the permission checks
        // above.
        request.setAttribute("showTemplateDetails", config.getShowProjectTemplateDetailToNonSiteAdmins());
        try {
            // create an AND Combiner to combine the filter from the data list
            // header and some additional filters from the action
            FilterAndCombiner filters = new FilterAndCombiner();

            // add the individual filters and build the filter
            FilterableCollection filterables = new ProjectListFilter();
            // Reads the filter the user set in the list header for this application/list pair. A
            // FilterException from here skips the listing and is handled below.
            Filter filter = FilterManager.getFilter(request, "sfmain", "templateList", filterables);
            filters.add(filter);

            // If the user doesn't have the ability to manage any of the project templates,
            // then only show what is currently enabled
            if (!hasManagePermission) {
                // Because the filters are ANDed, a header filter can narrow a non-manager's list
                // further but can never bring disabled templates into it.
                filters.add(StringFilter.newEqualsFilter(ProjectListFilter.STATUS, ProjectStatus.ACTIVE.getValue()));
            }

            // Only reached when the filter was built; the result is bound to the data list on the
            // next step.
            ProjectList templateList = template.listTemplates(filters, true, new UserSessionKey[] { userSessionKey });

            // setup templateList to be accessed by the data list
            DataListUtil.prepareDataList(request, "sfmain", "templateList", templateList);
        }
        catch (FilterException e) {
            // On a bad filter no data list is prepared, but the page still gets the status lists
            // set below.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        catch (SearchQuerySyntaxException e) {
            // Wrapped in SfSystemException, which propagates out of perform.
            throw new SfSystemException(e);
        }

        // Parallel lists: entry i of statusNames labels entry i of statusValues, so additions must
        // keep both in the same order (enabled, then disabled).
        List statusNames = new ArrayList();
        List statusValues = new ArrayList();
        statusNames.add(MessageUtil.renderString(request, SfMainApplication.getName(), "template.status.enabled"));
        statusValues.add(ProjectStatus.ACTIVE.getValue());
        statusNames.add(MessageUtil.renderString(request, SfMainApplication.getName(), "template.status.disabled"));
        statusValues.add(ProjectStatus.TEMPLATE_DISABLED.getValue());
        request.setAttribute("statusNames", statusNames);
        request.setAttribute("statusValues", statusValues);
    }

    /**
     * Delegates to ServiceUtil; used for the license check at the top of perform.
     */
    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

}
