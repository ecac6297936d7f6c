/*
 * Publishes the OAuth REST resources under the /oauth application path by extending
 * ResourceSpaceApplication and registering five controller classes through its
 * registerResourceController hook.
 */
package com.galroto.ctf.rest.oauth.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.oauth.controller.GrantTypeController;
import com.galroto.ctf.rest.oauth.controller.IdpConfigController;
import com.galroto.ctf.rest.oauth.controller.OAuthClientController;
import com.galroto.ctf.rest.oauth.controller.OAuthIDPController;
import com.galroto.ctf.rest.oauth.controller.OAuthServiceController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/oauth")
public class OAuthApplication extends ResourceSpaceApplication {

    public OAuthApplication() {
        super(1, 1);
    }

    /**
     * Each controller named here is passed to registerResourceController, and a controller class
     * left out of this list is not registered by this application.
     */
    protected void registerResourceControllers() {

        registerResourceController(GrantTypeController.class);
        registerResourceController(OAuthServiceController.class);
        registerResourceController(OAuthClientController.class);
        registerResourceController(OAuthIDPController.class);
        registerResourceController(IdpConfigController.class);
    }

    @Override
    protected void registerProviders() {
        super.registerProviders();
    }
}
