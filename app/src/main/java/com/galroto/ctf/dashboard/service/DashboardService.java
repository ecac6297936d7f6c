/*
 * Declares the dashboard view: fetching a project summary list, filling a given list one page at a
 * time, and a status check that is given the service metadata.
 */
package com.galroto.ctf.dashboard.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.dashboard.DashboardSummaryList;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the DashboardServiceImpl session bean.
 */
public interface DashboardService {

    DashboardSummaryList getProjectSummaryData(UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    /**
     * Returns nothing, so the results are written into the summaryList passed in; like
     * getProjectSummaryData, it declares RBACPermissionDeniedException.
     */
    void populateProjectSummaryData(DashboardSummaryList summaryList, int pageNumber, int pageSize,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;
}
