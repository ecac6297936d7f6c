package com.jalvinex.sf.server.integration.codesearch;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The results of a code search: the files of SCM repositories whose code matched.
 *
 * @param <T> the row class, {@link CodeSearchDataRow}
 */
public class CodeSearchDataList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2637125496014470533L;
}
