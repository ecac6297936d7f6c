/*
 * Chooses a replication strategy by the external system's adapter name and builds a new instance
 * on every call. The name must match a key exactly, including letter case, in the map filled once
 * at class load, and any unmapped name falls back to the no-op strategy. The system object must be
 * non-null.
 */
package com.galroto.ctf.scm.replication;

import com.jalvinex.sf.server.services.integration.ExternalSystemDO;

import java.util.HashMap;
import java.util.Map;

public class ReplicationStrategyProvider
{

    static private Map<String, ReplicationStrategy.Factory> replicationMap = new HashMap<String, ReplicationStrategy.Factory>();
    static
    {
        replicationMap.put("Subversion", new DefaultReplicationStrategy.Factory());
        replicationMap.put("MOCK_SCM", new DefaultReplicationStrategy.Factory());
        replicationMap.put("Git", new GitReplicationStrategy.Factory());
    }

    static public ReplicationStrategy get(ExternalSystemDO systemDo)
    {
        final String adapterName = systemDo.getAdapterName();
        ReplicationStrategy.Factory strategyFactory = replicationMap.get(adapterName);
        if (strategyFactory == null)
        {
            strategyFactory = new NoOpReplicationStrategy.Factory();
        }
        return strategyFactory.create(systemDo);
    }
}
