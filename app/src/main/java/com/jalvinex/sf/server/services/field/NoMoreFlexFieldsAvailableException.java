package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a folder has used all flexible field columns of a kind.
 */
public class NoMoreFlexFieldsAvailableException extends SfApplicationException {

    private static final long serialVersionUID = 1668110712988309929L;

    private static final String CODE_NO_MORE_FLEX_FIELDS = "No more flexible fields available of kind: ";

    /**
     * @param folderKey the folder
     * @param fieldKind the kind of field (its column prefix or display type)
     */
    public NoMoreFlexFieldsAvailableException(FolderKey folderKey, String fieldKind) {
        super(CODE_NO_MORE_FLEX_FIELDS + fieldKind + " (folder " + folderKey + ")");
    }
}
