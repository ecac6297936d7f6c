/*
 * Test listener that accepts commits and counts them in static counters shared by every instance,
 * so counts persist across listeners until a reset method is called. createCommit rejects calls
 * lacking the user, system, path or message, and otherwise returns a fixed commit id.
 */
package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;

import java.rmi.RemoteException;

public class MockScmListener implements IntegrationListener {

    private ExternalSystemKey mSystemId;
    /**
     * Static, so two listeners add to the same totals; tests must reset both counters between
     * cases.
     */
    private static int smCallsToCreateCommit = 0;
    private static int smNumFilesAddedToCommits = 0;

    public void initialize(ExternalSystemKey systemId, NamedValue[] params) {
        mSystemId = systemId;
    }

    /**
     * @return "soap"
     */
    public String getProtocol() {
        return "soap";
    }

    public ExternalSystemKey getSystemId() {
        return mSystemId;
    }

    public String createCommit(String username, String systemName, String repositoryPath, String logmsg,
                               String[] files, String[] versions, String[] statuses, String[] refFilenames, String[] refVersions,
                               String unifiedDiff) throws RemoteException {

        if (username == null            ||
                systemName == null          ||
                repositoryPath == null      ||
                logmsg == null) {

            // Thrown before any counting, so rejected calls leave both counters unchanged.
            throw new RemoteException("invalid call to createCommit: " +
                    username +
                    " " + systemName +
                    " " + repositoryPath +
                    " " + logmsg);
        }
        // Keep track of how many times this was called with what.
        smCallsToCreateCommit++;
        // Adds each commit's file count: two commits with 3 and 2 files give 2 calls and 5 files.
        smNumFilesAddedToCommits += files.length;

        // Fixed id returned for every accepted commit.
        return "commit0000";
    }

    public Integer getCallsToCreateCommit() {
        return new Integer(smCallsToCreateCommit);
    }

    public void resetCallsToCreateCommit() {
        smCallsToCreateCommit = 0;
    }

    public Integer getNumFilesAddedToCommits() {
        return new Integer(smNumFilesAddedToCommits);
    }

    public void resetCallsToAddFilesToCommit() {
        smNumFilesAddedToCommits = 0;
    }

    public boolean isValidCommitMessage(String username, String systemIdString,
                                        String repositoryPath, String logmsg) throws RemoteException {
        // Every message is accepted regardless of its arguments.
        return true;
    }
}
