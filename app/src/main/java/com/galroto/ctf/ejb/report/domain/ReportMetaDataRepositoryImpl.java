/*
 * Creates, updates, looks up and lists report type metadata through JPA. Lookups by type and
 * category use the named query "findByTypeAndCategory" and turn NoResultException into false or
 * null. findFilteredMetaData builds a criteria query that hides rows whose report type needs a
 * license or feature the caller lacks, always drops deleted rows, and sorts the rest by category
 * title, then type title, then newest surrogateId first.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.report.jpa.JPAReportTypeMetaData;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

@Dependent
public class ReportMetaDataRepositoryImpl extends JPARepository implements ReportMetaDataRepository {

    @Override
    public void createReportTypeMetaData(String category,String type, String formConfig, String chartConfig,Integer timeToLive) {
        JPAReportTypeMetaData newMetaData = new JPAReportTypeMetaData();
        newMetaData.setCategory(category);
        newMetaData.setType(type);
        newMetaData.setFormConfig(formConfig);
        newMetaData.setChartConfig(chartConfig);
        newMetaData.setTimeToLive(timeToLive);
        // The entity is fully populated before newJPAObject is called; nothing is returned, so a
        // caller that needs the new row must fetch it with getReportMetaDataByTypeAndCategory.
        this.newJPAObject(newMetaData);
    }

    @Override
    public void setReportMetaData(ReportTypeMetaData currentReportTypeMetaData, String formConfig, String chartConfig,Integer timeToLive) {
        // Only sets fields on the given object and makes no persistence call; the changes reach
        // the database only if the object is an entity managed by the current persistence context.
        currentReportTypeMetaData.setFormConfig(formConfig);
        currentReportTypeMetaData.setChartConfig(chartConfig);
        currentReportTypeMetaData.setTimeToLive(timeToLive);
    }
    
    @Override
    public Iterable<ReportTypeMetaData> findAllReportMetaDetails() {
        TypedQuery<JPAReportTypeMetaData> typedQuery = this.getEntityManager().createNamedQuery("findAll", JPAReportTypeMetaData.class);
        return new IterableAdapter<ReportTypeMetaData>(typedQuery.getResultList());
    }

    @Override
    public boolean reportMetaDataExists(String type, String category) {
        TypedQuery<JPAReportTypeMetaData> typedQuery = this.getEntityManager().createNamedQuery("findByTypeAndCategory", JPAReportTypeMetaData.class);
        typedQuery.setParameter("type", type);
        typedQuery.setParameter("category", category);
        JPAReportTypeMetaData reportTypeMetaData = null;
        try {
            // No match raises NoResultException, which maps to false below; if more than one row
            // matched the type and category, NonUniqueResultException would not be caught.
            reportTypeMetaData = typedQuery.getSingleResult();
            return reportTypeMetaData != null;
        } catch (NoResultException e) {
            return false;
        }
    }

    @Override
    public ReportTypeMetaData getReportMetaDataByTypeAndCategory(String type, String category) {
        TypedQuery<JPAReportTypeMetaData> typedQuery = this.getEntityManager().createNamedQuery("findByTypeAndCategory", JPAReportTypeMetaData.class);
        typedQuery.setParameter("type", type);
        typedQuery.setParameter("category", category);
        try {
            return typedQuery.getSingleResult();
        } catch(NoResultException nre) {
            // An unknown type and category pair gives null, so callers must check the result
            // before passing it to setReportMetaData.
            return null;
        }
    }

    @Override
    public Iterable<ReportTypeMetaData> findFilteredMetaData(List<LicenseType> licenseTypeList, boolean datamartEnabled, boolean eventsEnabled) {

        CriteriaBuilder criteriaBuilder = this.getEntityManager().getCriteriaBuilder();
        CriteriaQuery<JPAReportTypeMetaData> criteriaQuery = criteriaBuilder.createQuery(JPAReportTypeMetaData.class);
        Root<JPAReportTypeMetaData> root = criteriaQuery.from(JPAReportTypeMetaData.class);
        // All conditions collected here are later combined with AND, so each one can only narrow
        // the result.
        List<Predicate> predicateList = new ArrayList<>();

        // A null license list skips all four license checks, so license-gated types are not
        // excluded; an empty list fails every check and excludes all of them.
        if(licenseTypeList!=null) {
            // Each license check has the same shape: if none of the listed licenses is held, keep
            // only rows whose flag on the report type is null or false, so an unset flag counts as
            // not required. For example, a list holding only TRACKERS passes this check, so
            // ALM-required types stay visible.
            if(!(licenseTypeList.contains(LicenseType.ALM) || licenseTypeList.contains(LicenseType.TRACKERS))) {
                Predicate byAlmPredicate = criteriaBuilder.or(criteriaBuilder.isNull(root.get("reportType").get("almRequired")),
                        criteriaBuilder.equal(root.get("reportType").get("almRequired"), false));
                predicateList.add(byAlmPredicate);
            }
            // SCM-required types stay when the list holds SCM, VC or ALM, so ALM unlocks both
            // ALM-required and SCM-required types.
            if(!((licenseTypeList.contains(LicenseType.SCM)) ||
                    (licenseTypeList.contains(LicenseType.VC)) ||
                    (licenseTypeList.contains(LicenseType.ALM)))) {
                Predicate byScmPredicate = criteriaBuilder.or(criteriaBuilder.isNull(root.get("reportType").get("scmRequired")),
                        criteriaBuilder.equal(root.get("reportType").get("scmRequired"), false));
                predicateList.add(byScmPredicate);
            }
            // DEVOPS and COLLABORATION each unlock only their own flag.
            if(!(licenseTypeList.contains(LicenseType.DEVOPS))) {
                Predicate byDevopsPredicate = criteriaBuilder.or(criteriaBuilder.isNull(root.get("reportType").get("devOpsRequired")),
                        criteriaBuilder.equal(root.get("reportType").get("devOpsRequired"), false));
                predicateList.add(byDevopsPredicate);
            }
            if(!(licenseTypeList.contains(LicenseType.COLLABORATION))) {
                Predicate byCollabPredicate = criteriaBuilder.or(criteriaBuilder.isNull(root.get("reportType").get("collabRequired")),
                        criteriaBuilder.equal(root.get("reportType").get("collabRequired"), false));
                predicateList.add(byCollabPredicate);
            }
        }
        // The datamart and events checks depend on the boolean arguments, not on the license list,
        // and apply even when the list is null.
        if(!datamartEnabled) {
            Predicate byDatamartPredicate = criteriaBuilder.or(criteriaBuilder.isNull(root.get("reportType").get("datamartRequired")),
                    criteriaBuilder.equal(root.get("reportType").get("datamartRequired"), false));
            predicateList.add(byDatamartPredicate);
        }
        if(!eventsEnabled) {
            Predicate byEventsPredicate = criteriaBuilder.or(criteriaBuilder.isNull(root.get("reportType").get("eventsRequired")),
                    criteriaBuilder.equal(root.get("reportType").get("eventsRequired"), false));
            predicateList.add(byEventsPredicate);
        }

        // This predicate is added unconditionally, so the AND below always has at least one
        // predicate and deleted metadata is never returned.
        Predicate byDeletedPredicate = criteriaBuilder.equal(root.get("isDeleted"), false);
        predicateList.add(byDeletedPredicate);

        criteriaQuery.select(root);

        criteriaQuery.where(criteriaBuilder.and(predicateList.toArray(new Predicate[predicateList.size()])));

        // Sorts by category title, then type title, both ascending, then by surrogateId
        // descending; two rows with equal category and type titles and surrogate ids 4 and 9 come
        // out with 9 first.
        criteriaQuery.orderBy(new Order[]{criteriaBuilder.asc(root.get("reportCategory").get("title")),
                criteriaBuilder.asc(root.get("reportType").get("title")),
                criteriaBuilder.desc(root.get("surrogateId"))});

        TypedQuery<JPAReportTypeMetaData> typedQuery = this.getEntityManager().createQuery(criteriaQuery);

        return new IterableAdapter<ReportTypeMetaData>(typedQuery.getResultList());
    }
}
