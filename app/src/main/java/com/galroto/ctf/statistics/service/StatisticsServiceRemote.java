package com.galroto.ctf.statistics.service;

/**
 * Remote business interface of the StatisticsServiceImpl session bean; it offers the same methods as the
 * local view {@link StatisticsService}.
 */
public interface StatisticsServiceRemote extends StatisticsService {
}
