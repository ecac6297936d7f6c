/*
 * Configures the Jersey application mounted at /team. It registers the team and project-team
 * controllers, and adds the invalid-team exception mapper to the base class's providers.
 */
package com.galroto.ctf.rest.team.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.team.controller.ProjectTeamController;
import com.galroto.ctf.rest.team.controller.TeamController;
import com.galroto.ctf.rest.team.exceptions.InvalidTeamExceptionMapper;

import javax.ws.rs.ApplicationPath;

/**
 * Servlet/Jersey app class for team services.
 *
 */
@ApplicationPath("/team")
public class TeamApplication extends ResourceSpaceApplication {

    public TeamApplication() {
        super(1, 2);
    }

    @Override
    protected void registerResourceControllers() {
        registerResourceController(TeamController.class);
        registerResourceController(ProjectTeamController.class);
    }

    @Override
    protected void registerProviders() {
        // Calling the base method first keeps its providers registered; without this call only the
        // team mapper would be added.
        super.registerProviders();
        registerProvider(new InvalidTeamExceptionMapper());
    }
}
