package com.jalvinex.sf.server.types;

/**
 * Artifact key that also carries the key of the artifact's folder (tracker), so that callers
 * holding it need no look-up to find the folder.
 */
public class ExtendedArtifactKey extends ArtifactKey {

    private static final long serialVersionUID = 1L;

    private final FolderKey mFolderKey;

    /**
     * @param artifactKey the key of the artifact
     * @param folderKey the key of the artifact's folder; may be null when not known
     */
    public ExtendedArtifactKey(ObjectKey artifactKey, FolderKey folderKey) {
        super(artifactKey.getGuid());
        mFolderKey = folderKey;
    }

    /**
     * @return the key of the artifact's folder, or null when it was not known
     */
    public FolderKey getFolderKey() {
        return mFolderKey;
    }
}
