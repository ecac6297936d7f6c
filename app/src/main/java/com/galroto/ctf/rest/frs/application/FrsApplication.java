/*
 * Mounts the file release REST resources under the /frs application path on top of the shared
 * resource-space application base. This subclass supplies the six controllers through the
 * registration hook and leaves the inherited provider registration unchanged.
 */
package com.galroto.ctf.rest.frs.application;

import com.galroto.ctf.rest.frs.controller.FileController;
import com.galroto.ctf.rest.frs.controller.PackageController;
import com.galroto.ctf.rest.frs.controller.PackageReleaseController;
import com.galroto.ctf.rest.frs.controller.ProjectPackageController;
import com.galroto.ctf.rest.frs.controller.ReleaseController;
import com.galroto.ctf.rest.frs.controller.ReleaseFileController;
import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/frs")
public class FrsApplication extends ResourceSpaceApplication {
	public FrsApplication() {
		super(1, 1);
	}

	/**
	 * Registers the package, release and file controllers, including the nested ones that reach
	 * releases through a package and files through a release.
	 */
	protected void registerResourceControllers() {
		registerResourceController(PackageController.class);
		registerResourceController(ProjectPackageController.class);
		registerResourceController(ReleaseController.class);
		registerResourceController(PackageReleaseController.class);
		registerResourceController(FileController.class);
		registerResourceController(ReleaseFileController.class);
	}

	@Override
	protected void registerProviders() {
		super.registerProviders();
	}
}
