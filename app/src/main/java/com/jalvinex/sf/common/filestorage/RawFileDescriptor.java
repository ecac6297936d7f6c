package com.jalvinex.sf.common.filestorage;

import com.jalvinex.sf.server.types.GuidKey;

/**
 * A stored file and the name it is given when handed out, e.g. as an entry of an archive.
 */
public class RawFileDescriptor {

    private final GuidKey mKey;
    private final String mFilename;

    /**
     * @param key the stored file's key
     * @param filename the name the file is given
     */
    public RawFileDescriptor(GuidKey key, String filename) {
        mKey = key;
        mFilename = filename;
    }

    /**
     * @return the stored file's key
     */
    public GuidKey getKey() {
        return mKey;
    }

    /**
     * @return the name the file is given
     */
    public String getFilename() {
        return mFilename;
    }
}
