/*
 * Serves as the JAX-RS application mounted under /tracker and builds on ResourceSpaceApplication
 * by naming what it serves. registerResourceControllers lists the tracker controller classes, and
 * registerProviders extends the base provider set with a mapper for the no-such-relationship
 * exception.
 */
package com.galroto.ctf.rest.tracker.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.tracker.controller.ArtifactController;
import com.galroto.ctf.rest.tracker.controller.ArtifactDependenciesController;
import com.galroto.ctf.rest.tracker.controller.ArtifactsController;
import com.galroto.ctf.rest.tracker.controller.FieldController;
import com.galroto.ctf.rest.tracker.controller.FolderLayoutController;
import com.galroto.ctf.rest.tracker.controller.PlanningFolderArtifactController;
import com.galroto.ctf.rest.tracker.controller.ProjectTrackerController;
import com.galroto.ctf.rest.tracker.controller.TeamArtifactController;
import com.galroto.ctf.rest.tracker.controller.TrackerArtifactController;
import com.galroto.ctf.rest.tracker.controller.TrackerController;
import com.galroto.ctf.rest.tracker.controller.TrackerFieldController;
import com.galroto.ctf.rest.tracker.controller.TrackerSummaryController;
import com.galroto.ctf.rest.tracker.controller.WorkflowController;
import com.galroto.ctf.rest.tracker.exceptions.NoSuchRelationshipExceptionMapper;

import javax.ws.rs.ApplicationPath;

/**
 * JAX-RS application class.
 */
@ApplicationPath("/tracker")
public class TrackerApplication extends ResourceSpaceApplication
{
    public TrackerApplication()
    {
        super(1, 1);
    }

    protected void registerResourceControllers()
    {
        // Controllers are registered by class, not as instances. A new tracker controller is
        // exposed under /tracker only once a line for it is added here.
        registerResourceController(TrackerController.class);
        registerResourceController(ProjectTrackerController.class);
        registerResourceController(FieldController.class);
        registerResourceController(TrackerFieldController.class);
        registerResourceController(TrackerArtifactController.class);
        registerResourceController(PlanningFolderArtifactController.class);
        registerResourceController(TeamArtifactController.class);
        registerResourceController(ArtifactController.class);
        registerResourceController(ArtifactDependenciesController.class);
        registerResourceController(WorkflowController.class);
        registerResourceController(TrackerSummaryController.class);
        registerResourceController(ArtifactsController.class);
        registerResourceController(FolderLayoutController.class);
    }

    @Override
    protected void registerProviders()
    {
        // Calling the base method first keeps the providers that ResourceSpaceApplication
        // registers. Without it, this override would register only the mapper below.
        super.registerProviders();
        // Unlike the controllers, this provider is registered as a ready-made instance.
        registerProvider(new NoSuchRelationshipExceptionMapper());
    }
}
