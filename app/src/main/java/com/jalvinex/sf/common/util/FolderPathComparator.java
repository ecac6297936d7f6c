package com.jalvinex.sf.common.util;

import com.jalvinex.sf.server.types.FolderPath;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders folder paths by their path text (project, then folders), so that a folder comes right
 * before its sub folders.
 */
public class FolderPathComparator implements Comparator<FolderPath>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(FolderPath path1, FolderPath path2) {
        return path1.getPathString().compareTo(path2.getPathString());
    }
}
