/*
 * Stores and reads report categories through JPA, building JPAReportCategory entities and running
 * the named queries "findAllReportCategory" and "findReportCategoryById". The lookups by id turn
 * JPA's NoResultException into false or null rather than letting it escape, so callers test with a
 * boolean or a null check.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.report.jpa.JPAReportCategory;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class ReportCategoryRepositoryImpl extends JPARepository implements ReportCategoryRepository {

    @Override
    public ReportCategory createReportCategory(String id, String title, String description) {
        JPAReportCategory newReportCategory = new JPAReportCategory();
        newReportCategory.setId(id);
        newReportCategory.setTitle(title);
        newReportCategory.setDescription(description);
        // The entity is filled in before newJPAObject is called, and that same instance is
        // returned to the caller.
        this.newJPAObject(newReportCategory);
        return newReportCategory;
    }

    @Override
    public Iterable<ReportCategory> findAllReportCategories() {
        TypedQuery<JPAReportCategory> typedQuery = getEntityManager().createNamedQuery("findAllReportCategory", JPAReportCategory.class);
        // The JPAReportCategory result list is wrapped so it can be returned as
        // Iterable<ReportCategory>.
        return new IterableAdapter<>(typedQuery.getResultList());
    }

    @Override
    public boolean reportCategoryExists(String id) {
        TypedQuery<JPAReportCategory> typedQuery = getEntityManager().createNamedQuery("findReportCategoryById", JPAReportCategory.class);
        typedQuery.setParameter("id", id);
        JPAReportCategory reportCategory;
        try {
            // When no row matches, getSingleResult throws NoResultException, which maps to false
            // below; if more than one row matched, NonUniqueResultException is not caught.
            reportCategory = typedQuery.getSingleResult();
            return reportCategory != null;
        } catch (NoResultException e) {
            return false;
        }
    }

    @Override
    public ReportCategory getReportCategoryById(String id) {
        TypedQuery<JPAReportCategory> typedQuery = getEntityManager().createNamedQuery("findReportCategoryById", JPAReportCategory.class);
        typedQuery.setParameter("id", id);
        try {
            // An unknown id gives null rather than an exception, so callers must check the result
            // before using it.
            return typedQuery.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        }
    }
}
