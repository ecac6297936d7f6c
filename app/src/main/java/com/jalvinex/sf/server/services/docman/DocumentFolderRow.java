package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * One row of a {@link DocumentFolderList}: a document folder (a folder row, whose key is a document
 * folder key).
 */
public class DocumentFolderRow extends FolderRow {

    private static final long serialVersionUID = -1703958280405343704L;

    /**
     * @return the path of the parent folder, null if its path was not selected
     */
    public FolderPath getParentFolderPath() {
        if (getProjectPathString() == null || getParentFolderPathString() == null) {
            return null;
        }
        return new FolderPath(getProjectPathString(), getParentFolderPathString());
    }
}
