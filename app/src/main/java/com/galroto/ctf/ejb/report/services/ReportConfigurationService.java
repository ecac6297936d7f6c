/*
 * Runs once at deployment, because a Startup singleton calls its PostConstruct method
 * insertReportMetaData, and syncs the database with the ReportType enum. For each enum constant it
 * creates the category and the report type only when their id is not yet stored, so existing rows
 * stay as they are. The meta data row keyed by type and category is created, or on every later
 * start has its form config, chart config and time to live overwritten from the enum.
 */
package com.galroto.ctf.ejb.report.services;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.ReportType;
import com.galroto.ctf.ejb.report.domain.ReportCategoryRepository;
import com.galroto.ctf.ejb.report.domain.ReportMetaDataRepository;
import com.galroto.ctf.ejb.report.domain.ReportTypeRepository;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;

/**
 * Startup Service which runs when deployed and gets all the report meta data from ReportType Enum
 * and persists the details in Db.
 */
@Singleton
@Startup
public class ReportConfigurationService {

    // Injecting repositories through CDI
    @Inject private ReportMetaDataRepository reportMetaDataRepository;
    @Inject ReportCategoryRepository reportCategoryRepository;
    @Inject ReportTypeRepository reportTypeRepository;
    // Initializing logger
    private static final Logger smLogger = Logger.getLogger(ReportConfigurationService.class);

    @PostConstruct
    public void insertReportMetaData(){
        smLogger.info("Starting Report Service...");
        // Walks the enum in declaration order. When several types share one category, that
        // category is created on the first of them only, because later iterations find it already
        // exists.
        ReportType[] reportTypeArray = ReportType.values();
        for(ReportType reportType: reportTypeArray) {
            //Inserting Report Category data
            if(!reportCategoryRepository.reportCategoryExists(reportType.getCategory().getValue()))
                reportCategoryRepository.createReportCategory(reportType.getCategory().getValue(),
                        reportType.getCategory().getTitle(), reportType.getCategory().getDescription());
            //Inserting Report Type data
            if(!reportTypeRepository.reportTypeExists(reportType.getValue()))
                reportTypeRepository.createReportType(reportType.getValue(), reportType.getTitle(),
                        reportType.getImageUrl(), reportType.getDescription(), reportType.isAlmRequired(),
                        reportType.isDatamartRequired(), reportType.isEventsRequired(), reportType.isDevOpsRequired(),
                        reportType.isCollabRequired(), reportType.isScmRequired());
            //Inserting or updating Report meta data
            ReportTypeMetaData reportTypeMetaData = reportMetaDataRepository
                    .getReportMetaDataByTypeAndCategory(reportType.getValue(),
                            reportType.getCategory().getValue());
            // Edits to form config, chart config or time to live in the enum replace the stored
            // values at the next start. A changed title or description of an already stored type
            // or category is not written back.
            if (reportTypeMetaData == null) {
                reportMetaDataRepository.createReportTypeMetaData(reportType.getCategory().getValue(),
                        reportType.getValue(),
                        reportType.getFormConfig(), reportType.getChartConfig(),
                        reportType.getTimeToLive()
                );
            } else {
                reportMetaDataRepository.setReportMetaData(reportTypeMetaData, reportType.getFormConfig(),
                        reportType.getChartConfig(), reportType.getTimeToLive());
            }
        }
        smLogger.info("Report Service Started!...");
    }
}
