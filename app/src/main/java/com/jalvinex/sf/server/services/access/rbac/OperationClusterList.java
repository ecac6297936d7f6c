package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.services.core.GenericDataList;

/**
 * The operation clusters of roles, one generic row per cluster.
 */
public class OperationClusterList extends GenericDataList {

    private static final long serialVersionUID = -4634530216295824521L;
}
