package com.galroto.tf.server.apps.document.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.document.domain.DocumentFolder;
import com.jalvinex.sf.server.types.FolderPath;

import javax.ejb.Local;

/**
 * Local EJB view. Its create also registers the folder extension, not just the folder row.
 */
@Local
public interface DocumentFolderDAO extends DataAccessObject<String, DocumentFolder> {

    /**
     * Creates a document folder and its entry in folder_extension
     * @param parentFolderPath path of the parent folder
     * @param name folder name
     * @param title folder title
     * @param description folder description
     * @return the created folder
     */
    DocumentFolder create(FolderPath parentFolderPath, String name, String title, String description);

}
