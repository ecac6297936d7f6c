/*
 * Mounts the code search REST resources under /codesearch: the constructor passes fixed arguments
 * to the resource-space base class, and the overridden hook registers the index-data, highlight
 * and search controllers, while provider registration is inherited unchanged.
 */
package com.galroto.ctf.rest.codesearch.application;

import com.galroto.ctf.rest.codesearch.controller.GetIndexDataController;
import com.galroto.ctf.rest.codesearch.controller.HighlightController;
import com.galroto.ctf.rest.codesearch.controller.SearchController;
import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;

import javax.ws.rs.ApplicationPath;

/**
 * JAX-RS root application configuration class.
 */
@ApplicationPath("/codesearch")
public class CodeSearchApplication extends ResourceSpaceApplication {

    public CodeSearchApplication() {
        super(1, 1);
    }

    @Override
    protected void registerResourceControllers() {
        registerResourceController(GetIndexDataController.class);
        registerResourceController(HighlightController.class);
        registerResourceController(SearchController.class);
    }

    @Override
    protected void registerProviders() {
        // Keeps the providers the base class registers; nothing is added here.
        super.registerProviders();
    }
}
