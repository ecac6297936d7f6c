/*
 * Persists and looks up report types through JPA. Creation copies the given fields onto a new
 * JPAReportType and hands it to the inherited newJPAObject. Listing runs the named query
 * findAllReportType and wraps its results in an IterableAdapter. Both lookups by id run the named
 * query findReportTypeById with its id parameter and turn a missing row into false or null instead
 * of an exception, which lets startup code check for a type before creating it.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.report.jpa.JPAReportType;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * Implementation of ReportTypeRepository
 */
@Dependent
public class ReportTypeRepositoryImpl extends JPARepository implements ReportTypeRepository {

    @Override
    public ReportType createReportType(String id, String title, String imageUrl,
                                          String description, boolean almRequired,
                                          boolean datamartRequired, boolean eventsRequired,
                                          boolean devOpsRequired, boolean collabRequired,
                                          boolean scmRequired)  {
        JPAReportType reportType = new JPAReportType();
        reportType.setId(id);
        reportType.setTitle(title);
        reportType.setImageUrl(imageUrl);
        reportType.setDescription(description);
        reportType.setAlmRequired(almRequired);
        reportType.setDatamartRequired(datamartRequired);
        reportType.setEventsRequired(eventsRequired);
        reportType.setDevOpsRequired(devOpsRequired);
        reportType.setCollabRequired(collabRequired);
        reportType.setScmRequired(scmRequired);
        // Hands the filled entity to the inherited newJPAObject, then returns that same instance
        // as the ReportType.
        newJPAObject(reportType);
        return reportType;
    }

    @Override
    public Iterable<ReportType> findAllReportTypes() {
        TypedQuery<JPAReportType> reportTypeTypedQuery = getEntityManager().createNamedQuery("findAllReportType", JPAReportType.class);
        return new IterableAdapter<ReportType>(reportTypeTypedQuery.getResultList());
    }

    @Override
    public boolean reportTypeExists(String reportTypeId) {
        JPAReportType reportType;
        TypedQuery<JPAReportType> query = getEntityManager().createNamedQuery("findReportTypeById",
                JPAReportType.class);
        try {
            query.setParameter("id", reportTypeId);
            // getSingleResult throws NoResultException when no row matches the id; the catch below
            // maps that to false.
            reportType = query.getSingleResult();
            return reportType != null;
        } catch(NoResultException e) {
            return false;
        }
    }

    @Override
    public ReportType getReportTypeById(String reportTypeId) {
        JPAReportType jpaReportType;
        TypedQuery<JPAReportType> query = getEntityManager().createNamedQuery("findReportTypeById",
                JPAReportType.class);
        try {
            query.setParameter("id", reportTypeId);
            jpaReportType = query.getSingleResult();
        } catch(NoResultException e) {
            // No match yields null instead of an exception, and ReportServiceImpl.getReportType
            // passes this null straight on to its caller.
            jpaReportType = null;
        }
        return jpaReportType;
    }
}
