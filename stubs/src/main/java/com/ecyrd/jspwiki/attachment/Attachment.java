// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.attachment;

import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;

/**
 * A file attached to a wiki page. Its name is "parent page/file name".
 */
public class Attachment extends WikiPage {

    private final String mParentName;
    private String mFileName;

    public Attachment(WikiEngine engine, String parentName, String fileName) {
        super(engine, parentName + "/" + fileName);
        mParentName = parentName;
        mFileName = fileName;
    }

    public String getParentName() {
        return mParentName;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }
}
