package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of pending requests to create repositories.
 *
 * @param <T> the row class, {@link RepositoryRequestRow}
 */
public class RepositoryRequestList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2808441325024575672L;
}
