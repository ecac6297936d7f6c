/*
 * Declares the SCM REST application mounted at /scm, so every controller path it registers sits
 * beneath that prefix. It overrides the two registration methods of ResourceSpaceApplication: one
 * names its controllers, the other keeps the inherited providers as they are.
 */
package com.galroto.ctf.rest.scm.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.scm.controller.MyRecentActivitiesController;
import com.galroto.ctf.rest.scm.controller.ProjectRepositoryCommitController;
import com.galroto.ctf.rest.scm.controller.ProjectRepositoryController;
import com.galroto.ctf.rest.scm.controller.ReplicaController;
import com.galroto.ctf.rest.scm.controller.RepositoryCommitController;
import com.galroto.ctf.rest.scm.controller.RepositoryController;
import com.galroto.ctf.rest.scm.controller.RepositoryReplicaController;
import com.galroto.ctf.rest.scm.controller.ScmServerController;
import com.galroto.ctf.rest.scm.controller.ServerReplicaController;
import com.galroto.ctf.rest.scm.controller.ServerRepositoryController;

import javax.ws.rs.ApplicationPath;

/**
 * CTF SCM REST API application.
 */
@ApplicationPath("/scm")
public class ScmApplication extends ResourceSpaceApplication {
    public ScmApplication() {
        super(1, 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void registerResourceControllers() {
        // Registers ten controllers, covering repositories, replicas, SCM servers, commits and the
        // current user's recent activity.
        registerResourceController(RepositoryController.class);
        registerResourceController(ReplicaController.class);
        registerResourceController(ProjectRepositoryController.class);
        registerResourceController(ServerRepositoryController.class);
        registerResourceController(ServerReplicaController.class);
        registerResourceController(RepositoryReplicaController.class);
        registerResourceController(ScmServerController.class);
        registerResourceController(RepositoryCommitController.class);
        registerResourceController(MyRecentActivitiesController.class);
        registerResourceController(ProjectRepositoryCommitController.class);
    }

    /**
     * Only delegates to the base implementation, so the providers are exactly those the base
     * application registers.
     */
    @Override
    protected void registerProviders() {
        super.registerProviders();
    }
}
