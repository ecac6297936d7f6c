/*
 * Declares report storage: create and update reports with their parameter maps, page and count
 * them, mark several as deleted for a user, and fetch one by surrogate id or by report id.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ReportRepository extends Repository {

    /**
     * surrogateId is the acting user's id, and the implementation records it as both creator and
     * last modifier.
     */
    Report create(String title, String description, String type, String category, String projectId, int surrogateId, String accessLevel, Map<String,Serializable> deserializedParameters);

    void update(Report currentReport, String title, String description, int surrogateId, String accessLevel, Map<String, Serializable> deserializedParameters);

    Iterable<Report> loadNextBatch(PaginationDetail<Field, Report> paginationDetail);

    int count(PaginationDetail<Field, Report> paginationDetail);

    /**
     * userSurrogateId is recorded as the last modifier on every report in the list.
     */
    void deleteReports(List<Report> reportList, int userSurrogateId);

    Report findReportBySurrogateId(int surrogateId);

    Report findReportById(String reportId);
}
