package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.common.report.ReportStoreData;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.saturn.client.apps.reports.GetViewReportResponse;
import com.jalvinex.sf.common.util.DateUtil;

import java.util.Date;

import org.apache.commons.lang.SerializationUtils;

/**
 * Helper for working with cached report result from report store
 *
 */
public class ReportCacheHelper {
    
    /**
     * Converts report result to byte array to store it in report store entity
     * @param reportResponse 
     * @return serialized report data
     */
    public static byte[] prepareCacheData(GetViewReportResponse reportResponse) {
        // Only the chart config, grid config and chart HTML are cached. No other response field is
        // restored from the cache.
        ReportStoreData storeData = new ReportStoreData();
        storeData.setChartConfig(reportResponse.getChartConfig());
        storeData.setGridConfig(reportResponse.getGridConfig());
        storeData.setChartHtml(reportResponse.getChartHtml());
        return SerializationUtils.serialize(storeData);
    }
    
    /**
     * Convert report cache byte array to report result object
     * @param reportResponse 
     * @param bytes
     */
    public static void processCacheData(GetViewReportResponse reportResponse,
            byte[] bytes) {
        // The bytes must come from prepareCacheData, otherwise the cast to ReportStoreData fails.
        ReportStoreData storeData = (ReportStoreData) SerializationUtils.deserialize(bytes);
        reportResponse.setChartHtml(storeData.getChartHtml());
        reportResponse.setChartConfig(storeData.getChartConfig());
        reportResponse.setGridConfig(storeData.getGridConfig());
    }
    
    /**
     * Cached data is valid while its age in hours is below the report type's time to live.
     *
     */
    public static boolean isCacheDataValid(Report report, ReportStore cacheData) {
        boolean isValid = false;
        // Data counts as invalid when there is no stored result or the report type has no time to
        // live.
        if (cacheData != null && report.getReportTypeMetaData() != null &&
                report.getReportTypeMetaData().getTimeToLive() != null) {
            int timeToLive = report.getReportTypeMetaData().getTimeToLive();
            int actualCacheLiveTime = DateUtil.calcDifferenceInHours(cacheData.getLastRunTime(), new Date());
            // A strict comparison: with a time to live of 24, a result 23 hours old is valid and
            // one 24 hours old is not.
            isValid = actualCacheLiveTime < timeToLive;
        }
        return isValid;
    }
}
