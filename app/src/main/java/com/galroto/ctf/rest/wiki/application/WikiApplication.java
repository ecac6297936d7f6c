/*
 * Exposes the wiki REST resources under the /wiki application path, building on the resource-space
 * base class and registering the single-page controller and the project wiki pages controller when
 * the base class asks for its controllers.
 */
package com.galroto.ctf.rest.wiki.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.wiki.controller.ProjectWikiPagesController;
import com.galroto.ctf.rest.wiki.controller.WikiPageController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/wiki")
public class WikiApplication extends ResourceSpaceApplication
{
    public WikiApplication()
    {
        super(1, 1);
    }

    @Override
    protected void registerResourceControllers()
    {
        registerResourceController(WikiPageController.class);
        registerResourceController(ProjectWikiPagesController.class);
    }    
}
