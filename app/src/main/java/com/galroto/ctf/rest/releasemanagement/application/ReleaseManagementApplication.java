/*
 * Sets up the release-management REST application under the "/relmgmt" path. The constructor
 * passes two values to ResourceSpaceApplication. registerResourceControllers names the controller
 * classes for environments, environment types, applications with their attributes, components and
 * statuses, fields, and packages with their attributes and components. registerProviders keeps the
 * parent's provider setup unchanged.
 */
package com.galroto.ctf.rest.releasemanagement.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.releasemanagement.controller.ApplPackageAttributeController;
import com.galroto.ctf.rest.releasemanagement.controller.ApplPackageComponentController;
import com.galroto.ctf.rest.releasemanagement.controller.ApplPackageController;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationAttributeController;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationComponentController;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationController;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationStatusController;
import com.galroto.ctf.rest.releasemanagement.controller.EnvironmentController;
import com.galroto.ctf.rest.releasemanagement.controller.EnvironmentTypeController;
import com.galroto.ctf.rest.releasemanagement.controller.FieldController;

import javax.ws.rs.ApplicationPath;

/**
 * JAX-RS puts this value in front of every controller path, so the package attribute endpoints
 * resolve under /relmgmt/packages/attributes.
 */
@ApplicationPath("/relmgmt")
public class ReleaseManagementApplication extends ResourceSpaceApplication {

    public ReleaseManagementApplication() {
        // The meaning of the two numeric arguments is defined by ResourceSpaceApplication.
        super(1, 1);
    }
    
    /**
     * Adding a controller means adding a line here; this method does not register a class that is
     * left out.
     */
    protected void registerResourceControllers() {
        registerResourceController(EnvironmentController.class);
        registerResourceController(EnvironmentTypeController.class);
        registerResourceController(ApplicationController.class);
        registerResourceController(ApplicationAttributeController.class);
        registerResourceController(ApplicationComponentController.class);
        registerResourceController(ApplicationStatusController.class);
        registerResourceController(FieldController.class);
        registerResourceController(ApplPackageController.class);
        registerResourceController(ApplPackageAttributeController.class);
        registerResourceController(ApplPackageComponentController.class);
    }
    
    @Override
    protected void registerProviders() {
        // Only delegates to the parent, so the providers are exactly those the base class
        // registers.
        super.registerProviders();
    }

}
