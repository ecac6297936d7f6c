/*
 * Declares a cache of report data keyed by a report's int surrogate id, holding the data as a byte
 * array of JSON that can be stored, fetched, refreshed and cleared.
 */
package com.galroto.ctf.report.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.ReportStore;

/**
 * Local business interface of the ReportCacheServiceImpl session bean.
 */
public interface ReportCacheService {

    void storeReportData(int reportSurrId, byte[] dataJson, String... userSessionKey);

    ReportStore getReportData(int reportSurrId, String... userSessionKey) throws NoSuchObjectException;

    void refreshReportData(int reportSurrId, byte[] dataJson, String... userSessionKey);

    void clearReportData(int reportSurrId, String... userSessionKey);
}
