/*
 * Declares storage for each report's stored result: serialized bytes plus a last run time, keyed
 * by the report's surrogate id, which can be created, overwritten, removed and fetched.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.Date;

public interface ReportStoreRepository extends Repository {

    void createReportStoreData(int surrogateId, byte[] serializedData, Date lastRunTime);

    void setReportStoreData(ReportStore reportStore, byte[] serializedData, Date lastRunTime);

    void clearReportStoreData(ReportStore reportStore);

    ReportStore getReportStoreById(int surrogateId);
}
