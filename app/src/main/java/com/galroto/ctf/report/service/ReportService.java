/*
 * Declares the local interface for reports: paged listing and counting through a PaginationDetail,
 * lookup by surrogate id or string id, report type metadata, and creating, updating and deleting
 * reports with a map of Serializable parameters. It also creates and lists report categories and
 * report types. Session keys are optional String varargs, not typed keys.
 */
package com.galroto.ctf.report.service;

import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the ReportServiceImpl session bean.
 */
public interface ReportService {

    /**
     * Takes the same PaginationDetail type as count, so one pagination detail can drive both a
     * page of results and the total.
     */
    Iterable<ReportDetail> loadNextBatch(PaginationDetail<Field, ReportDetail> paginationDetail,
            String... userSessionKey);

    int count(PaginationDetail<Field, ReportDetail> paginationDetail, String... userSessionKey);

    /**
     * Looks a report up by its int surrogate id, while getReportById below uses the String id;
     * both throw InvalidReportException.
     */
    Report getReportData(int reportSurrId, String... userSessionKey) throws InvalidReportException;

    Report getReportById(String reportId, String... userSessionKey) throws InvalidReportException;

    Iterable<ReportTypeMetaData> getReportMetaDetails(String... userSessionKey);

    /**
     * Narrows the metadata by the given license types and by whether a datamart and an events
     * store are configured.
     */
    Iterable<ReportTypeMetaData> getFilteredReportMetaDetails(List<LicenseType> licenseTypes,
            boolean datamartConfigured, boolean eventsStoreConfigured, String... userSessionKey);

    ReportTypeMetaData getReportTypeMetaData(String reportTypeId, String categoryTypeId, String... userSessionKey)
            throws NoSuchObjectException;

    Report create(String title, String description, String reportType, String category, String projectId,
            String accessLevel, Map<String, Serializable> parameters, String... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Addresses the report by surrogate id and takes the version the change is based on, hence
     * VersionMismatchException.
     */
    void update(int reportSurrId, String title, String description, String accessLevel,
            Map<String, Serializable> parameters, int version, String... userSessionKey) throws NoSuchObjectException,
            VersionMismatchException;

    ReportCategory createReportCategory(String id, String title, String description, String... userSessionKey);

    Iterable<ReportCategory> getAllReportCategories(String... userSessionKey);

    /**
     * Each boolean flag marks one facility the report type requires, to match against
     * configuration when filtering metadata.
     */
    ReportType createReportType(String id, String title, String imageUrl, String description, boolean almRequired,
            boolean datamartRequired, boolean eventsRequired, boolean devOpsRequired, boolean collabRequired,
            boolean scmRequired, String... userSessionKey);

    Iterable<ReportType> getAllReportTypes(String... userSessionKey);

    ReportType getReportType(String typeId, String... userSessionKey);

    /**
     * Deletes several reports in one call by surrogate id, with projectPathStr giving the project
     * path as a string.
     */
    void deleteReports(List<Integer> reportSurrIds, String projectPathStr, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;
}
