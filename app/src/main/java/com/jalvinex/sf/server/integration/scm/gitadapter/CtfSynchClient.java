package com.jalvinex.sf.server.integration.scm.gitadapter;

import com.galroto.ctf.base.logging.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

/**
 * Sends refresh requests to the CTF backend directly over HTTP GET.
 * <p>
 * The refresh requests are executed asynchronously through the given
 * executor service; each one maps to an HTTP GET method on the CTF backend.
 */
public class CtfSynchClient {

    private final String mBaseUrl;
    private static final Logger smLogger = Logger.getLogger(CtfSynchClient.class);
    /**
     * This is supplied by the caller. Each refresh or reload call submits exactly one task to it.
     */
    private ExecutorService mExecutorService;

    public CtfSynchClient(String baseUrl, ExecutorService executorService) {
        mBaseUrl = baseUrl;
        mExecutorService = executorService;
    }

    /**
     * Asks the CTF backend to do a complete refresh of the SCM state.
     */
    public void refresh() {
        // Returns as soon as the task is queued. The GET is sent about a second later, on an
        // executor thread.
        executeMethodAsynchronously("refresh");
        smLogger.debug("Refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of the repository REPO_ID.
     * @param repoId The id of the repository (could be a ProjectId)
     */
    public void synchRepo(String repoId) {
        // Ids and names are concatenated into the path without escaping.
        executeMethodAsynchronously("refresh/repositories/" + repoId);
        smLogger.debug("Repo '" + repoId + "' refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of a particular project role.
     *
     * @param roleId The id of the role (could be a RoleId or UserProfileId)
     */
    public void synchRole(String roleId) {
        executeMethodAsynchronously("refresh/roles/" + roleId);
        smLogger.debug("Role '" + roleId + "' refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of the project with id PROJECT_ID.
     * @param projectId The id of the project
     */
    public void synchProject(String projectId) {
        executeMethodAsynchronously("refresh/projects/" + projectId);
        smLogger.debug("Project '" + projectId + "' refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of a user with username
     * USERNAME.
     * @param userName The username (not UserProfileId or RoleId) to refresh
     */
    public void synchUser(String userName) {
        executeMethodAsynchronously("refresh/users/" + userName);
        smLogger.debug("User '" + userName + "' refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of a group with groupname
     * GROUPNAME.
     * @param groupName The groupname (not UserProfileId or RoleId)to refresh
     */
    public void synchGroup(String groupName) {
        executeMethodAsynchronously("refresh/groups/" + groupName);
        smLogger.debug("Group '" + groupName + "' refresh requested to backend");
    }


    /**
     * Asks the CTF backend to refresh the state of replica REPLICA_ID.
     * @param replicaId The ID of the slave
     */
    public void synchReplica(String replicaId) {
        // Replica refreshes use the "slaves" path segment.
        executeMethodAsynchronously("refresh/slaves/" + replicaId);
        smLogger.debug("Replica '" + replicaId + "' refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of replica REPLICA_ID
     * relative to repository REPOSITORY_ID.
     * @param replicaId Id of the slave
     * @param repoId Id of the repo (could be a ProjectId)
     */
    public void synchReplicaRepo(String replicaId, String repoId) {
        // For example, replicaId "r1" and repoId "p5" give "refresh/slaves/r1/p5".
        executeMethodAsynchronously("refresh/slaves/" + replicaId + "/" + repoId);
        smLogger.debug("Replica/repo '" + replicaId + "/" + repoId + "' requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of the team TEAM_ID
     * for all replicas.
     * @param teamId Id of the team (a scoping for an argument)
     */
    public void synchTeam(String teamId) {
        executeMethodAsynchronously("refresh/teams/" + teamId);
        smLogger.debug("Team '" + teamId + "' refresh requested to backend");
    }

    /**
     * Asks the CTF backend to refresh the state of the system.
     */
    public void synchExternalSystemUpdate() {
        executeMethodAsynchronously("refresh/system");
        smLogger.debug("External system refresh requested to backend");
    }

    /**
     * Asks the CTF backend to reload the corresponding user's SSH keys.
     */
    public void reloadSshKeys(String username) {
        // This is the only request outside the "refresh/" prefix.
        executeMethodAsynchronously("gerrit/users/" + username + "/sshkeys");
        smLogger.debug("SSH keys reload for " + username + " requested to backend");
    }

    /**
     * Executes an HTTP method through the executor service.
     * @param path The path relative to baseUrl.
     */
    private void executeMethodAsynchronously(String path) {
        // A new task is created per call, holding the relative path and this client for
        // executeMethod.
        CtfAsynchMethodExecutor exec = new CtfAsynchMethodExecutor(path,this);
        mExecutorService.execute(exec);
    }

    /**
     *
     * @param path This is appended to baseUrl, with a "/" if necessary.
     * @return 200 if the request succeeded, 404 if the resource was not found.
     * @throws IOException IO exception from the transport
     */
    public int executeMethod(String path) throws IOException {
        URL url = new URL(urlOf(path));
        // The disconnect in the finally block casts to HttpURLConnection, so mBaseUrl must be an
        // http or https URL.
        URLConnection conn = url.openConnection();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            // The body is read to the end and discarded. Only whether it could be read matters.
            while (in.readLine() != null) {
                ;
            }
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException for a 404 or 410 response. Both are
            // reported as 404.
            return 404;
        } finally {
            // Closing the reader and disconnecting happen on success, on 404, and on any other
            // IOException.
            if (in != null) {
                in.close();
            }
            ((HttpURLConnection)conn).disconnect();
        }
        // Any response whose body could be read is reported as 200. Other error statuses leave as
        // IOException from getInputStream.
        return 200;
    }

    /**
     * Checks if a project with the given project name exists on the server.
     *
     * @param projectName name of the project, e.g., "whatever"
     * @return true if the project exists, false otherwise
     * @throws IOException if the HTTP status was unknown.
     */
    public boolean projectExists(String projectName) throws IOException {
        String request = "project/" + projectName;
        int status = executeMethod(request);
        // executeMethod only returns 200 or 404. Other HTTP errors arrive as an IOException from
        // that call, not from the throw below.
        switch (status) {
            case 200:
                return true;
            case 404:
                return false;
        }
        throw new IOException("HTTP Error Code " + status
                + " while trying to execute GET " + request);
    }

    /**
     * Appends the path to the baseUrl, being careful about "/"s.
     */
    private String urlOf(String path) {
        String finalUrl;
        if (mBaseUrl.endsWith("/")) {
            finalUrl = mBaseUrl + path;
        } else {
            finalUrl = mBaseUrl + "/" + path;
        }
        return finalUrl;
    }

}
