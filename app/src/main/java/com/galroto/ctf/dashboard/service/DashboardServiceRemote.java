package com.galroto.ctf.dashboard.service;

/**
 * Remote business interface of the DashboardServiceImpl session bean; it offers the same methods as the
 * local view {@link DashboardService}.
 */
public interface DashboardServiceRemote extends DashboardService {
}
