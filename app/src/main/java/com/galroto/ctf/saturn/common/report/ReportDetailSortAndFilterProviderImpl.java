/*
 * Supplies sorting and filtering over report details for one session. findAll wraps a per-session
 * delegate in a SortAndFilterImpl. The delegate forwards batch loading and counting to the
 * injected report service together with its stored session key.
 */
package com.galroto.ctf.saturn.common.report;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.filter.SortAndFilterImpl;
import com.galroto.ctf.common.pagination.PaginatedDomainDataLoader;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.pagination.SortAndFilterType;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.common.SortAndFilterProvider;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Implementation of {@link SortAndFilterProvider} for ReportDetails, as produced by {@link ReportService}
 * 
 */
@Dependent
@SortAndFilterType(value = "ReportDetail")
public class ReportDetailSortAndFilterProviderImpl implements SortAndFilterProvider<Field, ReportDetail> {

    @Inject
    ReportService reportService;

    @Override
    public SortAndFilter<Field, ReportDetail> findAll(String sessionKey) {
        // The cast is needed because SortAndFilterImpl is created without type arguments. Each
        // call creates a new delegate bound to the given session key.
        return (SortAndFilter) new SortAndFilterImpl(new ReportDetailServiceDelegate(sessionKey));
    }

    /**
     * This is a non-static inner class so it can reach the enclosing bean's injected
     * reportService.
     */
    private class ReportDetailServiceDelegate implements PaginatedDomainDataLoader {

        private String mUserSessionKey;

        public ReportDetailServiceDelegate(String userSessionKey) {
            mUserSessionKey = userSessionKey;
        }

        public Iterable<ReportDetail> loadNextBatch(PaginationDetail paginationDetail) {
            return reportService.loadNextBatch(paginationDetail, mUserSessionKey);
        }

        public int count(PaginationDetail paginationDetail) {
            return reportService.count(paginationDetail, mUserSessionKey);
        }
    }

}
