/*
 * Tiles controller for the project group detail menu. Before the menu renders, it asks
 * AccessControl to put the project-group VIEW and ADMIN permissions into the request's permission
 * map.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.types.ProjectGroupType;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Populates the project group view and admin permissions for the menu.
 */
public class ProjectGroupDetailMenuController implements Controller {

    public ProjectGroupDetailMenuController() {
        super();
    }

    /**
     * @see org.apache.struts.tiles.Controller
     *      #perform(org.apache.struts.tiles.ComponentContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse,
     *      javax.servlet.ServletContext)
     */
    public void perform(final ComponentContext componentContext,
                        final HttpServletRequest request, final HttpServletResponse response,
                        final ServletContext servletContext)
            throws ServletException, IOException {
        // Both calls are needed because the menu reads the VIEW and the ADMIN entries separately.
        // Dropping one would leave that permission absent from the map.
        AccessControl.populatePermissionMap(request, ProjectGroupType.CATEGORY_VIEW.VIEW);
        AccessControl.populatePermissionMap(request, ProjectGroupType.CATEGORY_ADMIN.ADMIN);

    }
}
