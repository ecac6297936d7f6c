/*
 * Singleton entry point that resolves an adapter name or an SCM system to its replica strategy by
 * delegating to a ReplicaStrategyProvider. The single instance is created during class
 * initialization.
 */
package com.jalvinex.sf.server.services.scm.replication;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.integration.scm.ScmMockAdapter;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;

/**
 * Provides the adapter-specific replica strategies.
 */
public class ReplicaStrategyFactory {

    /**
     * Set by init from the static block, so it is already assigned by the time getInstance can be
     * called.
     */
    private static ReplicaStrategyFactory instance = null;

    private final ReplicaStrategyProvider provider;

    static {
        init();
    }

    public ReplicaStrategy get(final String adapterName) throws NoSuchObjectException {
        // Empty names are rejected here. Unknown non-empty names still receive a strategy from the
        // provider.
        if(StringUtil.isEmpty(adapterName)) throw new NoSuchObjectException("Cannot provide strategy for EMPTY adapter type");
        return provider.get(adapterName);
    }

    public ReplicaStrategy get(final ScmSystemDO system) throws NoSuchObjectException {
        if(system == null) throw new NoSuchObjectException("Cannot provide strategy for NULL system");
        // A mock adapter set to mimic Git gets the Git strategy. Any other mock setup falls
        // through to the MOCK_SCM entry.
        if("MOCK_SCM".equals(system.getAdapterName()) && ScmMockAdapter.System.GIT.getSystem().equals(system.getAdapterParams().get("MocksSystem"))) {
            return provider.get("Git");
        }
        return provider.get(system.getAdapterName());
    }

    public static ReplicaStrategyFactory getInstance() {
        return instance;
    }

    private synchronized static void init() {
        if(instance == null) {
            instance = new ReplicaStrategyFactory(new ReplicaStrategyProvider());
        }
    }

    /**
     * Package-private, so code in this package can supply its own provider.
     */
    ReplicaStrategyFactory(ReplicaStrategyProvider strategyProvider) {
        this.provider = strategyProvider;
    }
}
