package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.ejb.common.domain.Repository;

/**
 * Report types are keyed by a type string. The boolean flags name the licenses and features a type
 * needs, and metadata filtering reads them.
 */
public interface ReportTypeRepository extends Repository {

    ReportType createReportType(String title, String type, String landingPage, String reportServiceClass, boolean datamartRequired, boolean eventsRequired, boolean almRequired, boolean devOpsRequired, boolean collabRequired, boolean scmRequired);

    Iterable<ReportType> findAllReportTypes();

    boolean reportTypeExists(String type);

    ReportType getReportTypeById(String type);
}
