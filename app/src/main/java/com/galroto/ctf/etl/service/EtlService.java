package com.galroto.ctf.etl.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.tf.server.apps.etl.domain.ArtifactHistory;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.etl.ArtifactHistoryDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Date;

/**
 * Local business interface of the EtlServiceImpl session bean.
 */
public interface EtlService {

    /**
     * Starts the ETL Service
     *
     * @throws SfApplicationException when something goes wrong
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Checks if the Service is working normally or not
     *
     * @return the status of the Service
     * @throws SfApplicationException when something goes wrong
     */
    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Stops the Service. It should perform the necessary cleanup during
     * shutdown.
     *
     * @throws SfApplicationException when something goes wrong
     */
    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Get all ArtifactHistory records from ETL tables for an artifact.
     *
     * @param artifactId Artifact Id
     * @param operation  Artifact Operation Type
     * @return Collection of artifact history records
     */
    Collection<ArtifactHistoryDO> getArtifactHistory(String artifactId, String operation, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Delete artifact history records up to the given date
     *
     * @param deleteUpto date up to which records are deleted
     */
    void deleteArtifactHistory(Date deleteUpto, UserSessionKey... sessionKey);

    /**
     * get all  ArtifactHistory from a given date
     */
    Collection<ArtifactHistory> getAllArtifactHistoryFromGivenDate(Date dateFrom, UserSessionKey... sessionKey);

    /**
     * Creates the given artifact history record
     */
    ArtifactHistory createArtifactHistory(ArtifactHistory artifactHistory, UserSessionKey... sessionKey);
}
