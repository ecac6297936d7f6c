/*
 * Stores serialized report data per report surrogate id through ReportStoreRepository and stamps
 * each write with the current time. storeReportData creates an entry without looking first.
 * refreshReportData creates or overwrites depending on whether an entry exists. getReportData
 * turns a missing entry into NoSuchObjectException, and clearReportData does nothing when no entry
 * is stored. The userSessionKey varargs are accepted by every method but read by none.
 */
package com.galroto.ctf.ejb.report.services;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.report.domain.ReportStoreRepository;
import com.galroto.ctf.report.service.ReportCacheService;

import java.util.Date;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Implementation of ReportCacheService interface
 */
@Singleton
@Local(ReportCacheService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionContextInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ReportCacheServiceImpl implements ReportCacheService {

    @Inject
    TransactionService transactionService;

    @Inject
    ReportStoreRepository reportStoreRepository;

    @Override
    public void storeReportData(int reportSurrId, byte[] dataJson, String... userSessionKey) {
        // Unlike refreshReportData, no lookup happens first, so what a second call for the same id
        // does depends on createReportStoreData.
        reportStoreRepository.createReportStoreData(reportSurrId, dataJson, new Date());
    }

    @Override
    public ReportStore getReportData(int reportSurrId, String... userSessionKey) throws NoSuchObjectException{
        ReportStore reportData;
        reportData = reportStoreRepository.getReportStoreById(reportSurrId);
        if(reportData == null)
            throw new NoSuchObjectException("Report store data not found.");
        return reportData;
    }

    @Override
    public void refreshReportData(int reportSurrId, byte[] dataJson, String... userSessionKey) {
        ReportStore reportData;
        reportData = reportStoreRepository.getReportStoreById(reportSurrId);
        // Works as an upsert: a missing entry is created, and an existing one gets new data and a
        // new timestamp in place.
        if(reportData == null)
            reportStoreRepository.createReportStoreData(reportSurrId, dataJson, new Date());
        else
            reportStoreRepository.setReportStoreData(reportData, dataJson, new Date());
    }

    @Override
    public void clearReportData(int reportSurrId, String... userSessionKey) {
        ReportStore reportData;
        reportData = reportStoreRepository.getReportStoreById(reportSurrId);
        // Clearing an id that has no stored entry is a silent no-op rather than an error.
        if(reportData != null)
            reportStoreRepository.clearReportStoreData(reportData);
    }
}
