package com.jalvinex.sf.server.services.core;

/**
 * A list of requests for user accounts, as {@link UserRequestRow}s.
 *
 * @param <T> the row class
 */
public class UserRequestList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3193541458133262105L;
}
