/*
 * Declares storage for report types: create one with a title, image URL, description and six
 * requirement flags, list all of them, and check for or fetch one by id.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.ejb.common.domain.Repository;

public interface ReportTypeRepository extends Repository {

    /**
     * The six flags have the same names as the report type properties checked in
     * ReportMetaDataRepositoryImpl, where a true value hides metadata from callers who lack that
     * license or feature.
     */
    ReportType createReportType(String id, String title, String imageUrl, String description, boolean almRequired, boolean datamartRequired, boolean eventsRequired, boolean devOpsRequired, boolean collabRequired, boolean scmRequired);

    Iterable<ReportType> findAllReportTypes();

    boolean reportTypeExists(String reportTypeId);

    ReportType getReportTypeById(String reportTypeId);
}
