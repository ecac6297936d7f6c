/*
 * Exposes dashboard project summaries as a singleton EJB with local and remote views, and hands
 * each call to an injected DashboardHelperBean. Because concurrency is bean-managed, the container
 * does not lock calls, so concurrent callers reach the helper at the same time.
 */
package com.galroto.ctf.dashboard.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.dashboard.ejb.impl.DashboardHelperBean;
import com.galroto.ctf.dashboard.service.DashboardService;
import com.galroto.ctf.dashboard.service.DashboardServiceRemote;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.dashboard.DashboardSummaryList;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Singleton session bean implementation of the dashboard report
 *
 */
@SuppressWarnings("rawtypes")
@Profiled
@Singleton
@Local(DashboardService.class)
@Remote(DashboardServiceRemote.class)
@Interceptors({
    SessionInterceptor.class,
})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class DashboardServiceImpl implements DashboardService {

	@Inject
	private DashboardHelperBean dashBoardHelper;

    // The session keys are not read here, and the helper is called without them.
    public DashboardSummaryList getProjectSummaryData(UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        return dashBoardHelper.getProjectSummaryData();
    }

    // Forwards the caller's list, page number and page size to the helper and returns nothing, so
    // any result reaches the caller through the list.
    public void populateProjectSummaryData(DashboardSummaryList summaryList, int pageNumber, int pageSize, UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        dashBoardHelper.populateProjectSummaryData(summaryList, pageNumber, pageSize);
    }

    // Returns a fixed message without consulting the helper or the service metadata.
    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        return "Dashboard Manager service is working normally.";
    }

}
