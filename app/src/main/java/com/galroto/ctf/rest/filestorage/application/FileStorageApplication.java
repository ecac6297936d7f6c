/*
 * Publishes a JAX-RS application under the /filestorage path. Its constructor passes fixed
 * arguments to ResourceSpaceApplication, and its overridden hooks register three controller
 * classes and defer provider registration entirely to the parent.
 */
package com.galroto.ctf.rest.filestorage.application;

import com.galroto.ctf.rest.filestorage.controller.AttachmentFileController;
import com.galroto.ctf.rest.filestorage.controller.FileStorageController;
import com.galroto.ctf.rest.filestorage.controller.ObjectAttachmentController;
import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/filestorage")
public class FileStorageApplication extends ResourceSpaceApplication {
    public FileStorageApplication() {
        super(1, 1);
    }

    @Override
    protected void registerResourceControllers() {
        // Each controller class is handed to the base class's registration hook, which is called
        // from ResourceSpaceApplication.
        registerResourceController(FileStorageController.class);
        registerResourceController(AttachmentFileController.class);
        registerResourceController(ObjectAttachmentController.class);
    }

    @Override
    protected void registerProviders() {
        super.registerProviders();
    }
}
