/*
 * Serves report operations by delegating to the report, detail, meta data, category and type
 * repositories, adding only not-found checks, an optimistic version check and resolution of the
 * current user. Create, update and delete turn the transaction's current user key into a user
 * surrogate id through UserService. deleteReports also checks project admin permission with
 * AccessControlService and resolves the project guid with CoreService before filtering. The
 * userSessionKey varargs are never read here; each call passes through SessionContextInterceptor
 * and joins or starts a transaction.
 */
package com.galroto.ctf.ejb.report.services;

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
import com.galroto.ctf.common.server.types.ProjectPath;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.common.services.access.rbac.Operation;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.report.domain.ReportCategoryRepository;
import com.galroto.ctf.ejb.report.domain.ReportDetailRepository;
import com.galroto.ctf.ejb.report.domain.ReportMetaDataRepository;
import com.galroto.ctf.ejb.report.domain.ReportRepository;
import com.galroto.ctf.ejb.report.domain.ReportTypeRepository;
import com.galroto.ctf.report.service.ReportService;
import com.jalvinex.sf.server.types.ProjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Implementation of ReportService interface
 */
@Singleton
@Local(ReportService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionContextInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ReportServiceImpl implements ReportService {

    @Inject
    TransactionService transactionService;

    @Inject
    AccessControlService accessControlService;

    @Inject
    ReportRepository reportRepository;

    @Inject
    ReportDetailRepository reportDetailRepository;

    @Inject
    ReportMetaDataRepository reportMetaDataRepository;

    @Inject
    ReportCategoryRepository reportCategoryRepository;

    @Inject
    ReportTypeRepository reportTypeRepository;

    @Inject
    UserService userService;

    @Inject
    CoreService coreService;

    @Override
    public Iterable<ReportDetail> loadNextBatch(PaginationDetail<Field, ReportDetail> paginationDetail,
                                                String... userSessionKey) {
        // Paging, sorting and filtering happen entirely in the repository; paginationDetail is
        // passed on unchanged.
        return reportDetailRepository.loadNextBatch(paginationDetail);
    }

    @Override
    public int count(PaginationDetail<Field, ReportDetail> paginationDetail, String... userSessionKey) {
        // Takes the same PaginationDetail type as loadNextBatch, so a caller can pair a total
        // count with the batches it loads.
        return reportDetailRepository.count(paginationDetail);
    }

    @Override
    public Report getReportData(int reportSurrId, String... userSessionKey) throws InvalidReportException {
        Report report = reportRepository.findReportBySurrogateId(reportSurrId);
        // A missing report becomes InvalidReportException, with the id joined to the text without
        // a space; for example, surrogate id 42 gives the message Invalid Id42.
        if(report == null)
            throw new InvalidReportException("Invalid Id" + reportSurrId);
        return report;
    }

    @Override
    public Report getReportById(String reportId, String... userSessionKey) throws InvalidReportException {
        Report report = reportRepository.findReportById(reportId);
        // Same not-found rule as getReportData, but the lookup uses the string report id rather
        // than the surrogate id.
        if(report == null)
            throw new InvalidReportException("Invalid Id" + reportId);
        return report;
    }

    @Override
    public Iterable<ReportTypeMetaData> getReportMetaDetails(String... userSessionKey) {
        return reportMetaDataRepository.findAllReportMetaDetails();
    }

    @Override
    public Iterable<ReportTypeMetaData> getFilteredReportMetaDetails(List<LicenseType> licenseTypes, boolean datamartConfigured,
                                                                     boolean eventsStoreConfigured, String... userSessionKey) {
        // Filtering by license types and by whether the datamart and events store are configured
        // happens in the repository query.
        return reportMetaDataRepository.findFilteredMetaData(licenseTypes, datamartConfigured, eventsStoreConfigured);
    }

    @Override
    public ReportTypeMetaData getReportTypeMetaData(String reportTypeId, String categoryTypeId, String... userSessionKey) throws NoSuchObjectException {
        ReportTypeMetaData reportTypeMetaData;
        reportTypeMetaData = reportMetaDataRepository.getReportMetaDataByTypeAndCategory(reportTypeId,categoryTypeId);
        // Unlike getReportType, a missing row here raises NoSuchObjectException instead of
        // returning null.
        if (reportTypeMetaData == null) {
            throw new NoSuchObjectException("Report Meta data not found.");
        }
         else {
             return reportTypeMetaData;
        }
    }

    @Override
    public Report create(String title, String description, String reportType, String category, String projectId,
                                    String accessLevel, Map<String, Serializable> parameters, String... userSessionKey)
                                           throws NoSuchObjectException {
        // The creator comes from the current transaction's user rather than from a parameter, so
        // every report created here is attributed to the caller.
        int createdById = getCurrentUserSurrogateId();
        return reportRepository.create(title, description, reportType, category, projectId, createdById, accessLevel, parameters);
    }

    @Override
    public void update(int reportSurrId, String title, String description, String accessLevel,
                                               Map<String, Serializable> parameters,  int version,
                                           String... userSessionKey) throws NoSuchObjectException, VersionMismatchException {
        // Resolves the current user's surrogate id before looking up the report and passes it to
        // reportRepository.update along with the new values.
        int createdById = getCurrentUserSurrogateId();
        Report report = reportRepository.findReportBySurrogateId(reportSurrId);
        if(report == null)
            throw new NoSuchObjectException(String.valueOf(reportSurrId));
        // Optimistic concurrency check: the caller passes the version it read. If the report
        // changed since then, for example stored version 4 against passed version 3,
        // VersionMismatchException is thrown and no update is made.
        if (report.getVersion() != version) {
            throw new VersionMismatchException(String.valueOf(reportSurrId));
        }
        reportRepository.update(report, title, description, createdById, accessLevel, parameters);
    }

    /**
     * Maps the transaction's current user key to the User record and returns its surrogate id, the
     * integer that deleteReports compares with a report's createdById.
     */
    private int getCurrentUserSurrogateId() throws NoSuchObjectException {
        final String currentUserId = transactionService.getCurrentUserKey();
        User currentUser = userService.getUserDataById(currentUserId);
        return currentUser.getSurrogateId();
    }

    @Override
    public ReportCategory createReportCategory(String id, String title, String description, String... userSessionKey) {
        return reportCategoryRepository.createReportCategory(id,title,description);
    }

    @Override
    public Iterable<ReportCategory> getAllReportCategories(String... userSessionKey) {
        return reportCategoryRepository.findAllReportCategories();
    }

    @Override
    public ReportType createReportType(String id, String title, String imageUrl, String description,
                                       boolean almRequired, boolean datamartRequired, boolean eventsRequired,
                                       boolean devOpsRequired, boolean collabRequired, boolean scmRequired, String... userSessionKey) {
        return reportTypeRepository.createReportType(id, title, imageUrl, description, almRequired, datamartRequired, eventsRequired,
                        devOpsRequired, collabRequired, scmRequired);
    }

    @Override
    public Iterable<ReportType> getAllReportTypes(String... userSessionKey) {
        return reportTypeRepository.findAllReportTypes();
    }

    @Override
    public ReportType getReportType(String typeId, String... userSessionKey) {
        // With ReportTypeRepositoryImpl behind it, an unknown type id returns null here rather
        // than throwing.
        return reportTypeRepository.getReportTypeById(typeId);
    }

    @Override
    public void deleteReports(List<Integer> reportSurrIds, String projectPathStr, String... userSessionKey) throws
            NoSuchObjectException, PermissionDeniedException {
        // Admin status is checked once for the whole project path and applies to every id in the
        // list.
        boolean projectAdmin = false;
        ProjectPath projectPath = ProjectPath.fromSaturn(projectPathStr);
        if (accessControlService.hasGeneralPermission(projectPath, Operation.fromSaturn(ProjectType.CATEGORY_ADMIN.ADMIN.getOperationString()))) {
            projectAdmin = true;
        }
        // Turns the same path string into the project guid, which is compared with each report's
        // project id so that admin rights cover only this project's reports.
        String projectId = coreService.getProjectKey(
                com.jalvinex.sf.server.types.ProjectPath.fromMercury(projectPathStr)).getGuid();
        final String currentUserId = transactionService.getCurrentUserKey();
        User currentUser = userService.getUserDataById(currentUserId);
        // Permitted reports are collected first, and the delete runs only after every id has
        // passed the check, so one forbidden report aborts the whole batch before this method
        // deletes anything.
        List<Report> reports = new ArrayList<>(reportSurrIds.size());
        // Only admins of the given project may delete reports of that project created by other users
        for(Integer reportSurrId: reportSurrIds){
            Report report = reportRepository.findReportBySurrogateId(reportSurrId);
            // Unknown ids are skipped without an error, so a list of only unknown ids ends in
            // deleteReports with an empty list.
            if(report==null)
                continue;
            // The creator test needs no admin rights and ignores the project. For example, a
            // non-admin naming their own report from another project still has it deleted, while
            // an admin naming another user's report from a different project gets
            // PermissionDeniedException.
            if((projectAdmin&&projectId.equals(report.getProjectId()))||report.getCreatedById()==currentUser.getSurrogateId())
                reports.add(report);
            else
                throw new PermissionDeniedException("Permission denied");
        }
        // getCurrentUserSurrogateId looks up the current user a second time, giving the same
        // surrogate id as currentUser above, and passes it to the repository with the collected
        // reports.
        reportRepository.deleteReports(reports, getCurrentUserSurrogateId());
    }
}
