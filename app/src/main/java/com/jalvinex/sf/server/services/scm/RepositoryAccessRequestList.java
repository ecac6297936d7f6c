package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of pending requests to change the access to repositories.
 *
 * @param <T> the row class, {@link RepositoryAccessRequestRow}
 */
public class RepositoryAccessRequestList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2576695913081017051L;
}
