/*
 * Serves the news REST API under /news by handing the three news controllers to the base
 * resource-space application. The constructor passes two fixed arguments to the superclass, and
 * provider registration adds nothing to what the superclass already registers.
 */
package com.galroto.ctf.rest.news.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.news.controller.MyRecentPostsController;
import com.galroto.ctf.rest.news.controller.NewsController;
import com.galroto.ctf.rest.news.controller.ProjectNewsController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/news")
public class NewsApplication extends ResourceSpaceApplication {

    public NewsApplication() {
        super(1, 1);
    }

    @Override
    protected void registerResourceControllers() {
        registerResourceController(NewsController.class);
        registerResourceController(ProjectNewsController.class);
        registerResourceController(MyRecentPostsController.class);
    }

    @Override
    protected void registerProviders() {
        super.registerProviders();
    }
}
