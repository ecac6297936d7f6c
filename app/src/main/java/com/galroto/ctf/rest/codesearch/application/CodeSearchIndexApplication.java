/*
 * Registers the index and repository-listing controllers as a JAX-RS application served under
 * /codesearchindex, passing 1 and 1 to the ResourceSpaceApplication constructor; provider
 * registration defers entirely to the parent.
 */
package com.galroto.ctf.rest.codesearch.application;

import com.galroto.ctf.rest.codesearch.controller.CodeSearchIndexController;
import com.galroto.ctf.rest.codesearch.controller.SearchableRepositoriesController;
import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/codesearchindex")
public class CodeSearchIndexApplication extends ResourceSpaceApplication {

    public CodeSearchIndexApplication() {
        super(1, 1);
    }

    @Override
    protected void registerResourceControllers() {
        // Both controllers inherit the request-key check and repository lookup from
        // AbstractCodeSearchController.
        registerResourceController(CodeSearchIndexController.class);
        registerResourceController(SearchableRepositoriesController.class);
    }

    @Override
    protected void registerProviders() {
        super.registerProviders();
    }
}
