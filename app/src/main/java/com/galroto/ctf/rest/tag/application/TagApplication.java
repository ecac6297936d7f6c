/*
 * Mounts the tag REST resources under the /tags application path by registering the project tag
 * collection controller and the single-tag controller, with only the providers the base
 * resource-space application registers.
 */
package com.galroto.ctf.rest.tag.application;

import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;
import com.galroto.ctf.rest.tag.controller.ProjectTagsController;
import com.galroto.ctf.rest.tag.controller.TagController;

import javax.ws.rs.ApplicationPath;

@ApplicationPath(value = "/tags")
public class TagApplication extends ResourceSpaceApplication {
  public TagApplication() {
    super(1, 1);
  }

  @Override
  protected void registerResourceControllers() {
    registerResourceController(ProjectTagsController.class);
    registerResourceController(TagController.class);
  }

  @Override
  protected void registerProviders() {
    // Keeps the base class's provider registrations; dropping this call would leave the
    // application without them.
    super.registerProviders();
    // no custom providers
  }
}
