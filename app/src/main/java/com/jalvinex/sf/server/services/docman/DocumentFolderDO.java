package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a document folder: a folder holding documents and other document folders.
 */
public class DocumentFolderDO extends FolderDO {

    private static final long serialVersionUID = -3245596051632489916L;

    /**
     * @return the key of the document folder
     */
    @Override
    public DocumentFolderKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof DocumentFolderKey ? (DocumentFolderKey) id
            : new DocumentFolderKey(id.getGuid());
    }
}
