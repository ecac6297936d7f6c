package com.jalvinex.sf.server.services.filestorage;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.SfKey;

/**
 * An event to notify the file-storage servers of files which should be deleted.
 */
public class FileStorageEvent extends Event {
    private static final long serialVersionUID = 4725056880621769157L;

	/**
     * The FileStorage category
     */
    public static final String FILE_STORAGE_CATEGORY = "FileStorageEvent";

    /**
     * The delete_file operation.
     */
    public static final String DELETE_FILE = "delete_file";

    /**
     * The GuidKey which holds the fileKey which is to be deleted. Only valid for delete_file.
     */
    private GuidKey mFileKey;

    /**
     * Internal constructor for creating events. Use the request*Deletion methods instead.
     * @param fileKey The UUID key representing the file to be deleted
     * @param operation The operation to be performed
     */
    private FileStorageEvent(final GuidKey fileKey, final String operation) {
        // Only DELETE_FILE is accepted; any other operation throws SfSystemException.
        super(FILE_STORAGE_CATEGORY, operation);
        if (!operation.equals(DELETE_FILE)) {
            throw new SfSystemException("Invalid FileStorageEvent operation: " + operation);
        }
        // The file key is not checked, so null is stored as given.
        mFileKey = fileKey;
    }

    /**
     * Post an event requesting the deletion of a file.
     * @param fileKey
     *            The GuidKey of the file which needs to be deleted.
     */
    public static void requestFileDeletion(final GuidKey fileKey) {
        // The constructor is private, so this is the only way to create one. Each call builds and
        // posts exactly one delete_file event.
        FileStorageEvent event = new FileStorageEvent(fileKey, DELETE_FILE);
        event.notifyEvent();
    }

    /**
     * Getter for MFileKey
     * @return The UUID key representing the file to be deleted
     */
    public GuidKey getFileKey() {
        return mFileKey;
    }

    /**
    * {@inheritDoc}
    */
    public SfKey getKey() {
        // The event is keyed by the file to delete.
        return getFileKey();
    }
}
