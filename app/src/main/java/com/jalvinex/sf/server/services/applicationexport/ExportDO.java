package com.jalvinex.sf.server.services.applicationexport;

import java.io.Serializable;

/**
 * Exported data in a representation (e.g. "xml"), as it is handed to the search index server.
 */
public class ExportDO implements Serializable {

    private static final long serialVersionUID = -5576286935213021167L;

    private final String mFormat;

    private final String mContent;

    /**
     * @param format the name of the representation, e.g. "xml"
     * @param content the data in that representation
     */
    public ExportDO(String format, String content) {
        mFormat = format;
        mContent = content;
    }

    /**
     * @return the name of the representation
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * @return the data
     */
    public String getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        return mFormat + ": " + mContent;
    }
}
