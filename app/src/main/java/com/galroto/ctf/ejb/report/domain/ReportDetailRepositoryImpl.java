/*
 * Pages and counts report details by passing a PaginationDetail to the injected
 * PaginationDetailProcessor, along with the JPAReportDetail class, a fixed list of source entities
 * and a callback that supplies the conditions linking them. The constructor builds the source list
 * once, and loadNextBatch and count both use it, so they share the same sources and conditions.
 * The callback looks up the aliases "User", "ReportType" and "Report" from that list as keys, so
 * the list and the callback must change together.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.base.util.Triple;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.ejb.processor.CriteriaCallBack;
import com.galroto.ctf.ejb.processor.PaginationDetailProcessor;
import com.galroto.ctf.server.report.jpa.JPAReport;
import com.galroto.ctf.server.report.jpa.JPAReportDetail;
import com.galroto.ctf.server.report.jpa.JPAReportType;
import com.galroto.ctf.server.user.jpa.JPAObject;
import com.galroto.ctf.server.user.jpa.JPAUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

@Dependent
public class ReportDetailRepositoryImpl extends JPARepository implements ReportDetailRepository {

    @Inject
    private PaginationDetailProcessor<Field, ReportDetail> paginationDetailProcessor;
    /**
     * Each Triple holds an alias, a JPA entity class and a map of string names; the constructor
     * fills the list and it is not changed afterwards.
     */
    private List<Triple<String, Class<? extends JPAObject>, Map<String, String>>> mCriteriaList;

    public ReportDetailRepositoryImpl() {
        mCriteriaList = new ArrayList<>();

        Map<String, String> userMapping = new HashMap<>();
        Map<String, String> reportTypeMapping = new HashMap<>();
        // Unlike the other two maps, the report map is a LinkedHashMap, so its entries iterate in
        // the order they are put below, starting with surrogateId.
        Map<String, String> reportMapping = new LinkedHashMap<>();

        // The one user entry maps fullName to createdBy; every other entry below maps a name to
        // itself.
        userMapping.put("fullName", "createdBy");

        reportTypeMapping.put("almRequired", "almRequired");
        reportTypeMapping.put("datamartRequired", "datamartRequired");
        reportTypeMapping.put("eventsRequired", "eventsRequired");
        reportTypeMapping.put("devOpsRequired", "devOpsRequired");
        reportTypeMapping.put("collabRequired", "collabRequired");
        reportTypeMapping.put("scmRequired", "scmRequired");

        reportMapping.put("surrogateId", "surrogateId");
        reportMapping.put("id", "id");
        reportMapping.put("title", "title");
        reportMapping.put("description", "description");
        reportMapping.put("projectId", "projectId");
        reportMapping.put("type", "type");
        reportMapping.put("category", "category");
        reportMapping.put("accessLevel", "accessLevel");
        reportMapping.put("dateCreated", "dateCreated");
        reportMapping.put("dateLastModified", "dateLastModified");
        reportMapping.put("isDeleted", "isDeleted");

        // The list order is User, ReportType, Report; these alias strings must match the keys read
        // in CriteriaPredicates.
        mCriteriaList.add(new Triple<String, Class<? extends JPAObject>, Map<String, String>>("User", JPAUser.class, userMapping));
        mCriteriaList.add(new Triple<String, Class<? extends JPAObject>, Map<String, String>>("ReportType", JPAReportType.class, reportTypeMapping));
        mCriteriaList.add(new Triple<String, Class<? extends JPAObject>, Map<String, String>>("Report", JPAReport.class, reportMapping));

    }

    @Override
    public Iterable<ReportDetail> loadNextBatch(PaginationDetail<Field, ReportDetail> paginationDetail) {
        // The processor gets the entity manager, the pagination detail, the result class, the
        // source list and a new callback, and returns a ready query whose results are wrapped for
        // return.
        TypedQuery<? extends ReportDetail> typedQuery = paginationDetailProcessor.processPaginationDetail(getEntityManager(), paginationDetail, JPAReportDetail.class, mCriteriaList, new CriteriaPredicates());
        return new IterableAdapter<>(typedQuery.getResultList());
    }

    @Override
    public int count(PaginationDetail<Field, ReportDetail> paginationDetail) {
        int count = 0;
        // Uses the same source list and callback as loadNextBatch, so the count covers the same
        // sources and conditions as the batches it counts.
        count = paginationDetailProcessor.processPaginationDetailReturnCount(getEntityManager(), paginationDetail, JPAReportDetail.class, mCriteriaList, new CriteriaPredicates());
        return count;
    }

    /**
     * Holds no state; it only builds predicates from the builder and the alias-to-root map it is
     * given.
     */
    private static class CriteriaPredicates implements CriteriaCallBack {

        @Override
        public Predicate[] getCriteriaPredicates(CriteriaBuilder criteriaBuilder, Map<String, Root> aliasToSourceMap) {
            // Returns exactly two predicates; if an alias is missing from aliasToSourceMap, get
            // returns null and the lines below throw NullPointerException.
            Predicate[] predicates = new Predicate[2];
            // A user and a report match when the user's surrogateId equals the report's
            // createdById.
            predicates[0] = criteriaBuilder.equal(
                    aliasToSourceMap.get("User").get("surrogateId"),
                    aliasToSourceMap.get("Report").get(
                            "createdById"));
            // A report type and a report match when the type's id equals the report's type value.
            predicates[1] = criteriaBuilder.equal(
                    aliasToSourceMap.get("ReportType").get("id"),
                    aliasToSourceMap.get("Report").get(
                            "type"));
            return predicates;
        }
    }
}
