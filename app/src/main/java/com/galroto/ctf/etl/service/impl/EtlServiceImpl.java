package com.galroto.ctf.etl.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.datamart.service.DatamartService;
import com.galroto.ctf.etl.service.EtlService;
import com.galroto.ctf.etl.service.EtlServiceRemote;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.tracker.listeners.ArtifactHistoryListener;
import com.galroto.tf.server.apps.etl.domain.ArtifactHistory;
import com.jalvinex.sf.server.apps.etl.ArtifactHistoryCreationListener;
import com.jalvinex.sf.server.apps.etl.EtlHelperBean;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.etl.ArtifactHistoryDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * ETL Service
 */
@Profiled
@Singleton
@Local(EtlService.class)
@Remote(EtlServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({"events-impl.jar#EventServiceImpl", "events-impl.jar#Event2ServiceImpl", "datamart.jar#DatamartServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class EtlServiceImpl extends Service implements EtlService {
    @Inject
    private Logger smLogger;

    @Inject
    private EtlHelperBean mEtlHelperBean;

    private ArtifactHistoryListener mArtifactHistoryEventListener;

    private ArtifactHistoryCreationListener mArtifactHistoryCreationEventListener;

    @EJB
    private EventService eventService;

    @EJB
    private DatamartService datamartService;

    @EJB
    Event2Service event2Service;

    /**
     * Starts the ETL Service
     *
     * @throws SfApplicationException when something goes wrong
     */
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Delegates to the same start routine the container runs after construction. Each call
        // creates and registers a new pair of listeners, and the fields keep only the latest pair.
        start();
    }

    @PostConstruct
    private void start() {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Etl Service...");
        }
        // Create a new Artifact History Event Listener
        mArtifactHistoryEventListener = new ArtifactHistoryListener();
        // The synchronous listener only receives events that pass ArtifactHistoryEventFilter.
        eventService
                .registerEventListener(mArtifactHistoryEventListener,
                                       new ArtifactHistoryListener.ArtifactHistoryEventFilter());

        mArtifactHistoryCreationEventListener = new ArtifactHistoryCreationListener();
        // The creation listener is registered asynchronously. It receives only events whose names
        // match "object.item.*" and that pass its filter.
        event2Service.registerAsynchronousEventListener(mArtifactHistoryCreationEventListener,
                1000, new ArtifactHistoryCreationListener.ArtifactHistoryCreationEventFilter(),
                new String[] { "object.item.*" });
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Etl Service.");
        }
    }

    /**
     * Checks if the Service is working normally or not
     *
     * @return the status of the Service
     * @throws SfApplicationException when something goes wrong
     */
    @ExcludeClassInterceptors
    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Class interceptors are excluded, so this fixed status reply does not go through
        // SessionInterceptor.
        return "ETL service is working normally.";
    }

    /**
     * Stops the Service. It should perform the necessary cleanup during
     * shutdown.
     *
     * @throws SfApplicationException when something goes wrong
     */
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
        stop();
    }

    @PreDestroy
    private void stop() {
        // Both removals share one try block, so if the first throws, the second listener stays
        // registered. The exception is logged and not rethrown, so shutdown continues.
        try {
            // Remove all the listeners
            eventService
                    .removeEventListener(mArtifactHistoryEventListener);
            event2Service.unregisterAsynchronousEventListener(mArtifactHistoryCreationEventListener);
            smLogger.error("Etl Service Stopped...");
        } catch (Exception ex) {
            smLogger.error(
                    "Exception while stopping Etl Service..", ex);
        }
    }

    /**
     * Get all ArtifactHistory records from ETL tables for an artifact.
     *
     * @param artifactId Artifact Id
     * @param operation  Artifact Operation Type
     * @return Collection of artifact history records
     */
    public Collection<ArtifactHistoryDO> getArtifactHistory(String artifactId,
                                                            String operation,
                                                            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Lookup is passed straight to the helper bean. The session key is not used in this body.
        return mEtlHelperBean.getArtifactHistory(artifactId, operation);
    }

    /**
     * Delete artifact history records up to the given date
     *
     * @param deleteUpto date up to which records are deleted
     */
    public void deleteArtifactHistory(Date deleteUpto, UserSessionKey... sessionKey) {
        mEtlHelperBean.deleteArtifactHistory(deleteUpto);
    }

    /**
     * get all  ArtifactHistory from a given date
     */
    public Collection<ArtifactHistory> getAllArtifactHistoryFromGivenDate(Date dateFrom, UserSessionKey... sessionKey) {
        return mEtlHelperBean.getAllArtifactHistoryFromGivenDate(dateFrom);
    }


    /**
     * Creates the given artifact history record
     */
    public ArtifactHistory createArtifactHistory(ArtifactHistory artifactHistory, UserSessionKey... sessionKey) {
        return mEtlHelperBean.createArtifactHistory(artifactHistory);
    }

}
