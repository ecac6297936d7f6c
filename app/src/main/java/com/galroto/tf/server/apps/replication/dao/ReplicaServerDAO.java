/*
 * Declares the local EJB contract for storing and finding replica servers by string id, adding a
 * create method and lookups by master id, with or without an approval filter, to the generic data
 * access operations.
 */
package com.galroto.tf.server.apps.replication.dao;

import com.galroto.sf.server.apps.sfmain.core.dao.DataAccessObject;
import com.galroto.tf.server.apps.replication.domain.ReplicaServer;

import java.util.Collection;

import javax.ejb.Local;

@Local
public interface ReplicaServerDAO extends DataAccessObject<String, ReplicaServer> {

    public ReplicaServer create(String name, String description,
            String hostname, int consolePort, int portNumber,
            boolean useSsl, String svnContextPath,
            String viewerContextPath, String managedById, String masterExternalSystemId);

    Collection<ReplicaServer> findByMaster(String masterId);

    Collection<ReplicaServer> findAllApproved();

    Collection<ReplicaServer> findApprovedByMaster(String masterId);

}
