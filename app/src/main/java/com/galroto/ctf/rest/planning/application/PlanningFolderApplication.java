/*
 * Registers the three planning folder REST controllers under the /planning application path and
 * builds on the shared resource-space base class, which receives fixed constructor arguments and
 * keeps its own provider registration.
 */
package com.galroto.ctf.rest.planning.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.planning.controller.PlanningFolderController;
import com.galroto.ctf.rest.planning.controller.PlanningFolderSummaryController;
import com.galroto.ctf.rest.planning.controller.ProjectPlanningFolderController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/planning")
public class PlanningFolderApplication extends ResourceSpaceApplication {
    public PlanningFolderApplication() {
        super(1, 1);
    }

    /**
     * Each controller class is passed to the base registration helper, so a new planning endpoint
     * needs a line here.
     */
    protected void registerResourceControllers() {
        registerResourceController(PlanningFolderController.class);
        registerResourceController(ProjectPlanningFolderController.class);
        registerResourceController(PlanningFolderSummaryController.class);
    }

    @Override
    protected void registerProviders() {
        super.registerProviders();
    }
}
