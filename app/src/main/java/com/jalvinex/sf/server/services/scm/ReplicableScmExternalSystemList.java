package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of SCM external systems that replica servers can copy.
 *
 * @param <T> the row class, {@link ReplicableScmExternalSystemRow}
 */
public class ReplicableScmExternalSystemList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 3653714010534127988L;
}
