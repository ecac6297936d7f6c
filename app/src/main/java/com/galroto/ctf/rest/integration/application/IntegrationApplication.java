/*
 * Serves the integration REST resources under the /integration path, registering the server
 * controller as its only resource controller and keeping the base application's provider setup.
 */
package com.galroto.ctf.rest.integration.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.integration.controller.ServerController;

import javax.ws.rs.ApplicationPath;

/**
 * Integration JAX-RS {@link Application}.
 */
@ApplicationPath("/integration")
public class IntegrationApplication extends ResourceSpaceApplication {
    public IntegrationApplication() {
        super(1, 1);
    }

    protected void registerResourceControllers() {
        registerResourceController(ServerController.class);
    }

    @Override
    protected void registerProviders() {
        // Calls the base registration so its providers stay in place.
        super.registerProviders();
    }
}
