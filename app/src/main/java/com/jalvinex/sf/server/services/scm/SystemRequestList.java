package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of pending requests on external systems.
 *
 * @param <T> the row class, {@link SystemRequestRow}
 */
public class SystemRequestList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -2855423888721363586L;
}
