package com.jalvinex.sf.server.services.comment;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The comments on an object, oldest first.
 *
 * @param <T> the row class
 */
public class CommentList<T extends CommentRow> extends CustomDataList<T> {

    private static final long serialVersionUID = 1353436702006612433L;
}
