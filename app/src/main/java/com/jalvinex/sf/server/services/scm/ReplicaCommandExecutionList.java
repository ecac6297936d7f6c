package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of commands queued for replica servers.
 *
 * @param <T> the row class, {@link ReplicaCommandExecutionRow}
 */
public class ReplicaCommandExecutionList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -2108705576153017972L;
}
