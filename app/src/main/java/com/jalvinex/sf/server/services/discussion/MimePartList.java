package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of MIME parts of a post made by mail, one {@link MimePartRow} per part.
 *
 * @param <T> the row class
 */
public class MimePartList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 1885900450337874816L;
}
