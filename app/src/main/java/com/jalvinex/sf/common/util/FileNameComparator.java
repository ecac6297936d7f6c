/*
 * Orders files by their last name part alone, ignoring case, such as for sorted file listings.
 */
package com.jalvinex.sf.common.util;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders files by name, without regard to case.
 */
public class FileNameComparator implements Comparator<File>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(File file1, File file2) {
        // Directories are ignored, so "a/Log.txt" and "b/log.TXT" compare equal (0); a null file
        // throws NullPointerException.
        return file1.getName().compareToIgnoreCase(file2.getName());
    }
}
