package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of posts, one {@link PostRow} per post.
 *
 * @param <T> the row class
 */
public class PostList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -1909714030331870081L;
}
