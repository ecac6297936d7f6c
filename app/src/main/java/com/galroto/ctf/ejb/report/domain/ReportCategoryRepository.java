/*
 * Declares the storage contract for report categories: create one from an id, title and
 * description, list all of them, and check for or fetch one by id.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.ejb.common.domain.Repository;

public interface ReportCategoryRepository extends Repository {

    ReportCategory createReportCategory(String id, String title, String description);

    Iterable<ReportCategory> findAllReportCategories();

    boolean reportCategoryExists(String id);

    ReportCategory getReportCategoryById(String id);

}
