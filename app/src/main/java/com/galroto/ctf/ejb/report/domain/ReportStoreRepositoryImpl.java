/*
 * Keeps JPAReportStore rows keyed by report id, each holding serialized result bytes and a last
 * run time. Create, update and remove go through the JPARepository helpers, and lookup runs the
 * named query "findByReportId". The update and clear methods cast the given ReportStore to
 * JPAReportStore, so any other implementation throws ClassCastException.
 */
package com.galroto.ctf.ejb.report.domain;

import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.report.jpa.JPAReportStore;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class ReportStoreRepositoryImpl extends JPARepository implements ReportStoreRepository {

    @Override
    public void createReportStoreData(int reportId, byte[] serializedData, Date lastRunTime) {
        JPAReportStore newReportStore = new JPAReportStore();
        newReportStore.setReportId(reportId);
        newReportStore.setData(serializedData);
        newReportStore.setLastRunTime(lastRunTime);
        this.newJPAObject(newReportStore);
    }

    @Override
    public void setReportStoreData(ReportStore reportStore, byte[] serializedData, Date lastRunTime) {
        reportStore.setData(serializedData);
        reportStore.setLastRunTime(lastRunTime);
        this.updateJPAObject((JPAReportStore) reportStore);
    }

    @Override
    public void clearReportStoreData(ReportStore reportStore) {
        // Removes the whole row rather than emptying its data, so getReportStoreById returns null
        // for that report until createReportStoreData runs again.
        this.removeJPAObject((JPAReportStore) reportStore);
    }

    @Override
    public ReportStore getReportStoreById(int surrogateId) {
        // A report with no stored data raises NoResultException, which is returned as null below.
        TypedQuery<JPAReportStore> typedQuery= this.getEntityManager().createNamedQuery("findByReportId", JPAReportStore.class);
        typedQuery.setParameter("reportId", surrogateId);
        try {
            return typedQuery.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        }
    }
}
