/*
 * Declares storage for report type metadata, which is keyed by type and category and holds form
 * and chart configuration and a time to live, plus a listing filtered by licenses and enabled
 * features.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.List;

public interface ReportMetaDataRepository extends Repository {

    void createReportTypeMetaData(String category, String type, String formConfig, String chartConfig, Integer timeToLive);

    Iterable<ReportTypeMetaData> findAllReportMetaDetails();

    /**
     * Takes type before category, while createReportTypeMetaData takes category first, so check
     * argument order against each signature.
     */
    boolean reportMetaDataExists(String type, String category);

    void setReportMetaData(ReportTypeMetaData currentReportTypeMetaData, String formConfig, String chartConfig, Integer timeToLive);

    ReportTypeMetaData getReportMetaDataByTypeAndCategory(String type, String category);

    Iterable<ReportTypeMetaData> findFilteredMetaData(List<LicenseType> licenseTypeList, boolean datamartEnabled, boolean eventsEnabled);
}
