package com.jalvinex.sf.server.services.group;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of user groups, as {@link GroupRow}s.
 *
 * @param <T> the row class
 */
public class GroupList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -8870278341226979058L;
}
