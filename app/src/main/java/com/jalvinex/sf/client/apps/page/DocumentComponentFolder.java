package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.server.services.docman.DocumentFolderRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DocumentComponentFolder {
    /**
     * Joined as project path string, "/", folder path string.
     */
    private String mSystemFolder;      //Actual path used in function calls
    private String mDisplayFolder; //Title with a "|- " and &nbsp; indent prefix to show the hierarchy in the client
    private List<DocumentComponentFolder> mChildren;

    public DocumentComponentFolder(DocumentFolderRow row) {
        mChildren = new ArrayList<DocumentComponentFolder>();
        setSystemFolder(row.getProjectPathString() + "/" + row.getPathString());
        // Depth is the number of "." in the path string; depth 0 or 1 gets no prefix, 2 gets "|-
        // ", 3 gets "&nbsp;&nbsp;&nbsp;|- ", and each further level adds one more
        // "&nbsp;&nbsp;&nbsp;".
        int depth = StringUtils.countMatches(row.getPathString(), ".");
        String prefix = "";
        if ( depth > 1 ) {
            prefix = "|- ";
            int i = 2;
            while ( i < depth ) {
                prefix = "&nbsp;&nbsp;&nbsp;" + prefix;
                i++;
            }
        }
        setDisplayFolder(prefix + row.getTitle());
    }

    public void addChild(DocumentComponentFolder aChild) {
        mChildren.add(aChild);
    }

    /**
     * Returns the live list, so callers can change this folder's children through it.
     */
    public List<DocumentComponentFolder> getChildren() {
        return mChildren;
    }

    /**
     * Depth-first pre-order: each child comes right before all of its own descendants.
     */
    public List<DocumentComponentFolder> getAllChildren() {
        List<DocumentComponentFolder> allChildren;
        allChildren = new ArrayList<DocumentComponentFolder>();
        Iterator it = mChildren.iterator();
        while ( it.hasNext() ) {
            DocumentComponentFolder aChild = (DocumentComponentFolder)it.next();
            allChildren.add(aChild);
            allChildren.addAll(aChild.getAllChildren());
        }
        return allChildren;
    }

    public String getSystemFolder() {
        return mSystemFolder;
    }

    public void setSystemFolder(String systemFolder) {
        mSystemFolder = systemFolder;
    }

    public String getDisplayFolder() {
        return mDisplayFolder;
    }

    public void setDisplayFolder(String displayFolder) {
        mDisplayFolder = displayFolder;
    }
}
