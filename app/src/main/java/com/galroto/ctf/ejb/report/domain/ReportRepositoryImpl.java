/*
 * Creates, updates, pages and fetches reports as JPAReport entities. create and update both call
 * setReportParameters, which turns each entry of a name-to-value map into a JPAReportParameter
 * holding the value serialized to bytes. Deletion only flags reports and records who deleted them
 * and when. Paging and counting go through the injected PaginationDetailProcessor with JPAReport
 * as the entity class, and the single-report lookups load the lazy parameter collection before
 * returning.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.ejb.processor.PaginationDetailProcessor;
import com.galroto.ctf.server.report.jpa.JPAReport;
import com.galroto.ctf.server.report.jpa.JPAReportParameter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.SerializationUtils;

@Dependent
public class ReportRepositoryImpl extends JPARepository implements ReportRepository {

    /**
     * The container injects this field, so it stays null if the class is created directly with
     * new.
     */
    @Inject
    private PaginationDetailProcessor<Field, Report> paginationDetailProcessor;

    @Override
    public Report create(String title, String description, String type, String category, String projectId, int surrogateId,
                         String accessLevel, Map<String, Serializable> deserializedParameters) {
        JPAReport newReport = new JPAReport();

        newReport.setTitle(title);
        newReport.setDescription(description);
        newReport.setType(type);
        newReport.setCategory(category);
        newReport.setProjectId(projectId);
        // The acting user's surrogateId is recorded as both creator and last modifier of a new
        // report.
        newReport.setCreatedById(surrogateId);
        newReport.setLastModifiedById(surrogateId);
        // One Date instance sets both timestamps, so a new report's created and last-modified
        // times are equal.
        Date currentDate = new Date();
        newReport.setDateCreated(currentDate);
        newReport.setDateLastModified(currentDate);
        newReport.setAccessLevel(accessLevel);
        newReport.setIsDeleted(false);
        // A new set is filled by setReportParameters and attached to the report; an empty map
        // leaves the report with an empty parameter set.
        Set<JPAReportParameter> reportParameterSet = new HashSet<>();
        setReportParameters(deserializedParameters, newReport, reportParameterSet);
        newReport.setVersion(99);
        // All fields and parameters are set before newJPAObject is called, and the same entity is
        // returned.
        this.newJPAObject(newReport);

        return newReport;
    }

    @Override
    public void update(Report currentReport, String title, String description,int surrogateId, String accessLevel, Map<String, Serializable> deserializedParameters) {

        currentReport.setTitle(title);
        currentReport.setDescription(description);
        // The creator and creation date stay unchanged; only the last-modified user and time
        // change.
        currentReport.setLastModifiedById(surrogateId);
        currentReport.setAccessLevel(accessLevel);
        Date currentDate = new Date();
        currentReport.setDateLastModified(currentDate);
        // The existing parameter set is cleared in place and refilled, so the entity keeps the
        // same collection instance, and every old parameter is dropped even when its name appears
        // again in the new map.
        Set<JPAReportParameter> reportParameterSet = currentReport.getParameters();
        reportParameterSet.clear();
        // The cast needs currentReport to be a JPAReport; any other Report implementation throws
        // ClassCastException here, after the fields above have already changed.
        JPAReport jpaReport = (JPAReport) currentReport;
        setReportParameters(deserializedParameters, jpaReport, reportParameterSet);
        this.updateJPAObject(jpaReport);
    }

    /**
     * Each map entry becomes one parameter linked back to the report, named by the key, with the
     * value serialized by SerializationUtils; a two-entry map adds two parameters, and a null map
     * throws NullPointerException at the loop.
     */
    private void setReportParameters(Map<String, Serializable> deserializedParameters, JPAReport newReport, Set<JPAReportParameter> reportParameterSet) {
        for(Map.Entry<String, Serializable> entry: deserializedParameters.entrySet()) {
            JPAReportParameter newReportParameter = new JPAReportParameter();
            newReportParameter.setReport(newReport);
            newReportParameter.setParameterName(entry.getKey());
            newReportParameter.setParameterValue(SerializationUtils.serialize(entry.getValue()));
            reportParameterSet.add(newReportParameter);
        }

        newReport.setParameters(reportParameterSet);
    }
    @Override
    public void deleteReports(List<Report> reportList, int userSurrogateId) {
        for(Report report:reportList) {
            report.setIsDeleted(true);
            report.setLastModifiedById(userSurrogateId);
            report.setDateLastModified(new Date());
        }
    }

    @Override
    public Iterable<Report> loadNextBatch(PaginationDetail<Field, Report> paginationDetail) {
        TypedQuery<? extends Report> typedQuery = paginationDetailProcessor.processPaginationDetail(getEntityManager(), paginationDetail, JPAReport.class);

        return new IterableAdapter<Report>(typedQuery.getResultList());
    }

    @Override
    public int count(PaginationDetail<Field, Report> paginationDetail) {
        TypedQuery<Long> typedQuery = paginationDetailProcessor.processPaginationDetailReturnCountQuery(getEntityManager(), paginationDetail, JPAReport.class);
        // The count arrives as a Long and is narrowed with intValue, so a count above
        // Integer.MAX_VALUE would wrap.
        return typedQuery.getSingleResult().intValue();
    }

    @Override
    public Report findReportBySurrogateId(int surrogateId) {
        TypedQuery<JPAReport> typedQuery = getEntityManager().createNamedQuery("findReportBySurrogateId", JPAReport.class);
        typedQuery.setParameter("surrogateId", surrogateId);
        try {
            // An unknown surrogateId raises NoResultException, which is returned as null below.
            JPAReport jpaReport = typedQuery.getSingleResult();
            // touch the parameters so the lazy collection is loaded
            jpaReport.getParameters().iterator();
            return jpaReport;
        } catch (NoResultException nre) {
            return null;
        }
    }

    @Override
    public Report findReportById(String reportId) {
        TypedQuery<JPAReport> typedQuery = getEntityManager().createNamedQuery("findReportById", JPAReport.class);
        // The named query binds the report id string under the name reportId, not the surrogate
        // id.
        typedQuery.setParameter("reportId", reportId);
        try {
            JPAReport jpaReport = typedQuery.getSingleResult();
            // touch the parameters so the lazy collection is loaded
            jpaReport.getParameters().iterator();
            return jpaReport;
        } catch (NoResultException nre) {
            return null;
        }
    }
}
