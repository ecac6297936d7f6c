package com.jalvinex.sf.phoenix.search;

import com.jalvinex.sf.server.apps.search.SearchServerException;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the search index server, bound as "SearchIndexServer" in the RMI
 * registry of the configured search host and port. It keeps the search index up to date from
 * the index requests the application sends for changed objects.
 */
public interface SearchIndexServer extends Remote {

    /**
     * Answers when the server is up.
     *
     * @throws RemoteException if it cannot be reached
     */
    void ping() throws RemoteException;

    /**
     * Queues an index request.
     *
     * @param id the id of the object (or of the request) the request is about
     * @param indexRequest the request
     * @throws RemoteException if the server cannot be reached
     * @throws SearchServerException if the server cannot take the request
     */
    void processIndexRequest(String id, Serializable indexRequest) throws RemoteException, SearchServerException;

    /**
     * @return true if no index request is waiting to be processed
     * @throws RemoteException if the server cannot be reached
     */
    boolean isEmptySearchIndexQueue() throws RemoteException;
}
