package com.galroto.ctf.scm.replication;

import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;

/**
 * Strategy pattern for extracting adapter specific replication data from the
 * {@link com.jalvinex.sf.server.services.integration.ExternalSystemDO}
 */
public interface ReplicationStrategy
{

    /**
     * Returns true if replication is supported
     *
     * @return true if replication is supported
     */
    public boolean isReplicationSupported();

    /**
     * Returns the root url of the SCM, similar to the subversion master base url
     *
     * @return SCM base URL
     */
    public String getScmUrl();

    /**
     * Returns the url for the SCM Viewer application (WebSVN, GitWeb, etc.)
     *
     * @return URL to SCM Viewer
     */
    public String getScmViewerUrl();

    /**
     * Returns the port that should be used to access the SCM Viewer application
     *
     * @param replicaServer DO representing a replica server. The outbound ports may be different for every replica server.
     * @return Port to use to access SCM Viewer
     */
    public int getScmReplicaViewerPort(ReplicaServer replicaServer);

    /**
     * Appends to the given {@code StringBuilder} the url to the root of the replication config API context
     *
     * @param baseUrl StringBuilder to append the API context
     */
    public void appendApiContext(StringBuilder baseUrl);

    /**
     * Build the context path for this project. <br>
     * Example of a project configured on SVN-master http://svn.example/svn/project, the context path is /svn/project
     *
     * @return the context path
     * @throws ContextPathException if the context path cannot be determined
     */
    public String buildContextPath() throws ContextPathException;

    /**
     * @return replica type of the SCM (subversion, git, etc.)
     */
    public String getReplicaType();

    /**
     * The default strategy reads the RequireApproval param, and Git always returns false.
     */
    public boolean requireApproval();

    /**
     * The default strategy reads the isCSVN param, and Git always returns false.
     */
    public boolean isSvnEdge();

    /**
     * True for the default strategy and false for Git. The no-op strategy throws for this and the
     * two methods above.
     */
    public boolean supportsCommandQueue();

    /**
     * Factory interface
     */
    interface Factory
    {
        /**
         * Called with the system whose adapter name selected this factory. A new strategy is built
         * on every call.
         */
        ReplicationStrategy create(ExternalSystemDO systemDO);
    }

}
