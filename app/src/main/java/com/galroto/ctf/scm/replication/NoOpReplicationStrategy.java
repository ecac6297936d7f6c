/*
 * Serves adapters that have no replication support. isReplicationSupported returns false, and
 * every other strategy method throws NotImplementedException with a message that names the
 * adapter, so callers must check isReplicationSupported first.
 */
package com.galroto.ctf.scm.replication;

import com.galroto.tf.server.apps.replication.domain.ReplicaServer;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;

import org.apache.commons.lang.NotImplementedException;

public class NoOpReplicationStrategy implements ReplicationStrategy
{
    /**
     * Package-private, so code outside this package cannot create it directly;
     * ReplicationStrategyProvider falls back to it for adapter names it has not mapped.
     */
    static class Factory implements ReplicationStrategy.Factory
    {

        @Override
        public ReplicationStrategy create(ExternalSystemDO systemDO)
        {
            return new NoOpReplicationStrategy(systemDO);
        }
    }

    private final String adapterName;
    private NoOpReplicationStrategy(ExternalSystemDO systemDO)
    {
        // Only the adapter name is kept, for use in error messages; a null system object is
        // accepted and reported as '<unknown>'.
        adapterName = systemDO == null ? "<unknown>" : systemDO.getAdapterName();
    }

    @Override
    public boolean isReplicationSupported()
    {
        return false;
    }

    @Override
    public String getScmUrl()
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public String buildContextPath() throws ContextPathException
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public String getReplicaType()
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public String getScmViewerUrl()
    {
        throw new NotImplementedException(getErrorMsg());
    }


    @Override
    public int getScmReplicaViewerPort(ReplicaServer replicaServer)
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public void appendApiContext(StringBuilder baseUrl)
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public boolean requireApproval()
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public boolean isSvnEdge()
    {
        throw new NotImplementedException(getErrorMsg());
    }

    @Override
    public boolean supportsCommandQueue()
    {
        throw new NotImplementedException(getErrorMsg());
    }

    private String getErrorMsg() {
        // For an adapter named Foo, this reads 'Replication is not supported for Foo adapter'.
        return String.format("Replication is not supported for %s adapter", adapterName);
    }
}
