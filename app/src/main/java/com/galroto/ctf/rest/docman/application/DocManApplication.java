/*
 * Mounts the document-management REST controllers under the "/docman" application path. The base
 * ResourceSpaceApplication drives registration through the overridden hooks:
 * registerResourceControllers lists every controller class this application serves, and
 * registerProviders keeps the base class's providers unchanged.
 */
package com.galroto.ctf.rest.docman.application;

import com.galroto.ctf.rest.docman.controller.ColumnConfigurationController;
import com.galroto.ctf.rest.docman.controller.DefaultReviewersController;
import com.galroto.ctf.rest.docman.controller.DocumentFolderController;
import com.galroto.ctf.rest.docman.controller.DocumentFolderDocumentsController;
import com.galroto.ctf.rest.docman.controller.DocumentFolderFieldController;
import com.galroto.ctf.rest.docman.controller.DocumentFoldersController;
import com.galroto.ctf.rest.docman.controller.DocumentReviewsController;
import com.galroto.ctf.rest.docman.controller.DocumentsController;
import com.galroto.ctf.rest.docman.controller.FieldController;
import com.galroto.ctf.rest.docman.controller.FolderLayoutController;
import com.galroto.ctf.rest.docman.controller.ProjectDocumentFolderController;
import com.galroto.ctf.rest.docman.controller.ProjectDocumentsController;
import com.galroto.ctf.rest.docman.controller.UserDocumentReviewsController;
import com.galroto.ctf.rest.docman.controller.WorkflowController;
import com.galroto.ctf.rest.hypermedia.ResourceSpaceApplication;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/docman")
public class DocManApplication extends ResourceSpaceApplication {

    public DocManApplication() {
        // Passes two integer arguments to the ResourceSpaceApplication constructor, which
        // interprets them.
        super(1, 2);
    }

    protected void registerResourceControllers() {
        // A controller class left out of this list gets no routes, even though it exists in the
        // controller package.
        registerResourceController(DocumentFolderController.class);
        registerResourceController(DocumentFoldersController.class);
        registerResourceController(ProjectDocumentFolderController.class);
        registerResourceController(DocumentsController.class);
        registerResourceController(DocumentFolderDocumentsController.class);
        registerResourceController(ProjectDocumentsController.class);
        registerResourceController(ColumnConfigurationController.class);
        registerResourceController(DocumentReviewsController.class);
        registerResourceController(UserDocumentReviewsController.class);
        registerResourceController(WorkflowController.class);
        registerResourceController(FieldController.class);
        registerResourceController(DocumentFolderFieldController.class);
        registerResourceController(FolderLayoutController.class);
        registerResourceController(DefaultReviewersController.class);
    }

    @Override
    protected void registerProviders()
    {
        // Adds no providers of its own, so the provider set is exactly the one the base class
        // registers.
        super.registerProviders();
    }

}
