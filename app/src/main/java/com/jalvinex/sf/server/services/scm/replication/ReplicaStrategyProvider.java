/*
 * Looks up a replica strategy by exact, case-sensitive adapter name in a fixed table built once at
 * class load. Any other non-empty name falls back to a GeneralReplicaStrategy.
 */
package com.jalvinex.sf.server.services.scm.replication;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;

import java.util.HashMap;
import java.util.Map;

class ReplicaStrategyProvider {

    private static final Map<String, ReplicaStrategy> STRATEGIES;

    static {
        STRATEGIES = new HashMap<>(3);

        // One shared instance serves both the Subversion and mock adapters.
        final SubversionReplicaStrategy subversionAndMockStrategy = new SubversionReplicaStrategy();

        STRATEGIES.put("Subversion", subversionAndMockStrategy);
        STRATEGIES.put("MOCK_SCM", subversionAndMockStrategy); // for testing only
        STRATEGIES.put("Git", new GitReplicaStrategy());
    }

    public ReplicaStrategy get(final String adapterName) throws NoSuchObjectException {
        if(StringUtil.isEmpty(adapterName)) throw new NoSuchObjectException("Empty system type was provided!");
        ReplicaStrategy strategy = STRATEGIES.get(adapterName);

        // Each unknown name gets a new GeneralReplicaStrategy on every call. Because the lookup is
        // exact, "git" in lower case does not reach the Git strategy.
        if(strategy == null) return new GeneralReplicaStrategy(adapterName);

        return strategy;
    }

}
