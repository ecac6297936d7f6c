/*
 * Sets up the JAX-RS application served under /ctfrestsample. It passes two integers to its base
 * class and registers the one sample controller, leaving provider setup to the base class.
 */
package com.galroto.ctf.rest.sample.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.sample.controller.CtfRestSampleController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/ctfrestsample")
public class CtfRestSampleApplication extends ResourceSpaceApplication {

    public CtfRestSampleApplication() {
        super(1, 2);
    }

    protected void registerResourceControllers() {
        registerResourceController(CtfRestSampleController.class);
    }

    @Override
    protected void registerProviders() {
        // Nothing is added beyond the inherited providers.
        super.registerProviders();
    }

}
