package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of SCM external systems.
 *
 * @param <T> the row class, {@link ScmExternalSystemRow}
 */
public class ScmExternalSystemList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -360291499244972391L;
}
