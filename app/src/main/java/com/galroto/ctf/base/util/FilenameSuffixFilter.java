package com.galroto.ctf.base.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a given suffix, e.g. ".jar".
 */
public class FilenameSuffixFilter implements FilenameFilter {

    private final String mSuffix;

    /**
     * @param suffix the suffix the file names must end with (compared case sensitively)
     */
    public FilenameSuffixFilter(String suffix) {
        mSuffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(mSuffix);
    }
}
