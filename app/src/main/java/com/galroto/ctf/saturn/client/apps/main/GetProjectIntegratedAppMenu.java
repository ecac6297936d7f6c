/*
 * Builds the integrated-application menu for one project. execute turns the request's project path
 * into a project key and checks whether an anonymous caller may see the project. It then fetches
 * the project's pluggable components and, outside the templates branch, its linked applications.
 * addPluggableComponents and addLinkedApps each turn a possibly null list into menu entries, so a
 * missing list just adds nothing. Pluggable entries always come before linked-application entries,
 * and each entry carries a tool type naming its origin.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationRow;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@Dependent
public class GetProjectIntegratedAppMenu implements Command<GetProjectIntegratedAppMenuRequest, GetProjectIntegratedAppMenuResponse>
{

    @Inject
    CoreService coreService;

    /**
     * Tool type put on entries built from pluggable components; LINKED_APPLICATION below tags
     * entries built from linked applications, so the two kinds can be told apart in one list.
     */
    private static final String IAF = "iaf";

    private static final String LINKED_APPLICATION = "linkedapp";

    @Override
    public Class<GetProjectIntegratedAppMenuRequest> getInputClass()
    {
        return GetProjectIntegratedAppMenuRequest.class;
    }

    /**
     * With no project path both lists stay null and the response holds an empty list. An anonymous
     * caller refused at the access check gets a response whose list was never set, which
     * serializes as null.
     */
    @Override
    public GetProjectIntegratedAppMenuResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetProjectIntegratedAppMenuRequest request, Session session)
    {
        LinkPluggableComponentList<LinkPluggableComponentRow> pluggableComponents = null;
        LinkedApplicationList<LinkedApplicationRow> linkedApps = null;
        ProjectPath projectPath = null;
        ProjectKey projectKey = null;

        // The path is lowercased before lookup, so mixed-case input resolves to the same project.
        // The key lookup runs before the try below, so its exceptions are not absorbed by that
        // catch.
        if (!StringUtil.isEmpty(request.getprojectPath()))
        {
            projectPath = ProjectPath.fromMercury(request.getprojectPath().toLowerCase());
            projectKey = coreService.getProjectKey(projectPath, sessionKey);
        }

        // Permission-denied and missing-object errors from the listing calls are swallowed.
        // Whichever list was not fetched yet stays null and contributes no entries.
        try
        {
            if (projectPath != null)
            {
                // A null user is the anonymous caller. Such callers get a menu only for projects
                // whose access level equals DEFAULT_USER_CLASS_ALL, and an unknown project ends
                // the call the same way.
                if (currentUserData == null)
                {
                    // The anonymous user is trying to access the menu item
                    try
                    {
                        ProjectDO projectData = coreService.getProjectData(projectKey, sessionKey);
                        if (projectData.getAccessLevel() != RBACConstants.DEFAULT_USER_CLASS_ALL)
                        {
                            return new GetProjectIntegratedAppMenuResponse();
                        }
                    }
                    catch (NoSuchObjectException e)
                    {
                        return new GetProjectIntegratedAppMenuResponse();
                    }
                }

                PluggableService plugComponents = ServiceUtil.getPluggableService();
                LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
                pluggableComponents = plugComponents.listPluggableComponents(projectKey, sessionKey);
                // The added dot matches only projects beneath the templates branch, not one whose
                // path merely starts with the same text. Template projects get pluggable
                // components but no linked applications, so linkedApps stays null.
                if (!projectPath.getProjectPathString().startsWith(ProjectPath.TEMPLATES_BRANCH + "."))
                {
                    linkedApps = linkedApplications.listLinkedApplications(projectKey, sessionKey);
                }
            }
        }
        catch (RBACPermissionDeniedException | NoSuchObjectException e)
        {
            // That's ok
        }

        // Pluggable entries are added first, so they precede every linked-application entry in the
        // returned list.
        List<SimpleProjectMenu> integratedAppMenuList = new ArrayList<SimpleProjectMenu>();
        integratedAppMenuList.addAll(addPluggableComponents(pluggableComponents, sessionKey));
        // With visibleTools true, linked applications marked not visible are dropped. With false,
        // every row is returned with its visible flag copied onto the entry.
        integratedAppMenuList.addAll(addLinkedApps(linkedApps, request.getVisibleTools()));
        GetProjectIntegratedAppMenuResponse response = new GetProjectIntegratedAppMenuResponse();
        response.setIntegratedAppMenuList(integratedAppMenuList);
        return response;
    }

    /**
     * Skips the component named EventQ whatever its license, and any component failing
     * verifyLicenseCheck. Path and icon URL of the remaining entries both end in the project path
     * and the component's guid, and the guid is also the menu text.
     */
    private List<SimpleProjectMenu> addPluggableComponents(LinkPluggableComponentList<LinkPluggableComponentRow> pluggableComponents, UserSessionKey sessionKey)
    {
        List<SimpleProjectMenu> pluggableMenus = new ArrayList<SimpleProjectMenu>();
        if (pluggableComponents != null)
        {
            for (LinkPluggableComponentRow plugRow : pluggableComponents)
            {
                if ("EventQ".equals(plugRow.getName()))
                {
                    continue;
                }
                else if (verifyLicenseCheck(plugRow, sessionKey))
                {
                    SimpleProjectMenu menu = new SimpleProjectMenu();
                    menu.setPath("/sf/pluggable/do/viewPluggableComponent/" + plugRow.getProjectPathString() + "/" + plugRow.getProjIntegratedAppId().getGuid());
                    menu.setImagePath("/sf/pluggable/do/downloadPluggableApplicationIcon/" + plugRow.getProjectPathString() + "/" + plugRow.getProjIntegratedAppId().getGuid());
                    menu.setMenuText(plugRow.getProjIntegratedAppId().getGuid());
                    menu.setPrefix(plugRow.getLinkprefix());
                    menu.setTitle(plugRow.getName());
                    menu.setToolId(plugRow.getProjIntegratedAppId().toString());
                    // The entry's visibility follows the component's enabled flag rather than a
                    // separate visible setting.
                    menu.setVisible(plugRow.getEnabled());
                    menu.setToolType(IAF);
                    pluggableMenus.add(menu);
                }
            }
        }
        return pluggableMenus;
    }

    private List<SimpleProjectMenu> addLinkedApps(LinkedApplicationList<LinkedApplicationRow> linkedApps, boolean visibility)
    {
        List<SimpleProjectMenu> linkedAppMenus = new ArrayList<SimpleProjectMenu>();
        if (linkedApps != null)
        {
            for (LinkedApplicationRow row : linkedApps)
            {
                if (visibility && !row.getVisible())
                {
                    continue;
                }
                linkedAppMenus.add(getSimpleProjectMenu(row));
            }

        }
        return linkedAppMenus;
    }

    private SimpleProjectMenu getSimpleProjectMenu(LinkedApplicationRow row)
    {
        SimpleProjectMenu menu = new SimpleProjectMenu();
        menu.setPath("/sf/linkedapplication/do/viewLinkedApplication/" + row.getPath().getPathString());
        // The r query value is the icon key's guid, or def when the row has no icon key, so the
        // icon URL differs whenever a different icon is stored.
        menu.setImagePath("/sf/linkedapplication/do/downloadLinkedApplicationIcon/" + row.getPath().getPathString() + "?r=" + (row.getIconKey() != null ? row.getIconKey().getGuid() : "def"));
        menu.setMenuText(row.getName());
        menu.setTitle(row.getTitle());
        menu.setVisible(row.getVisible());
        menu.setToolId(row.getId().toString());
        menu.setToolType(LINKED_APPLICATION);
        menu.setApplicationUrl(row.getApplicationUrl());
        return menu;
    }

    /**
     * A null or empty license string returns true without a service call. Otherwise the string is
     * split on commas and each token is passed to LicenseType.valueOf as is, without trimming. The
     * resulting set goes to the access control service for this session; duplicates collapse, so
     * "X,X" yields a one-element set.
     */
    private boolean verifyLicenseCheck(LinkPluggableComponentRow plugRow, UserSessionKey sessionKey)
    {
        String license = plugRow.getLicense();
        if (StringUtils.isNotEmpty(license))
        {
            List<String> licenseList = Arrays.asList(license.split(","));
            Set<LicenseType> requiredLicenseSet = licenseList.stream().map(v -> LicenseType.valueOf(v)).collect(Collectors.toSet());
            return ServiceUtil.getAccessControlService().hasRequiredLicense(requiredLicenseSet, sessionKey);
        }
        return true;
    }
}
