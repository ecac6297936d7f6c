/*
 * Declares paged access to report details: load the next batch that a PaginationDetail describes,
 * and count the rows that the same PaginationDetail matches.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.ejb.common.domain.Repository;

public interface ReportDetailRepository extends Repository {

    Iterable<ReportDetail> loadNextBatch(PaginationDetail<Field, ReportDetail> paginationDetail);

    int count(PaginationDetail<Field, ReportDetail> paginationDetail);
}
