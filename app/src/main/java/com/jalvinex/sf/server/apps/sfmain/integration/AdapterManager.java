/*
 * Holds dynamically deployed adapter definitions, keyed by adapter name, in one eagerly created
 * shared instance. Deployment registers each name once, and lookup by name and iteration read the
 * same map.
 */
package com.jalvinex.sf.server.apps.sfmain.integration;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.common.deployer.AdapterDescriptor;
import com.jalvinex.sf.server.common.deployer.DeploymentException;
import com.jalvinex.sf.server.common.deployer.DeploymentType;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Manager for dynamically deployed CodeStation Adapters.
 *
 */
public class AdapterManager {
    private static AdapterManager smInstance = new AdapterManager();

    /**
     * Because this is a TreeMap, getAdapters yields definitions sorted by adapter name.
     */
    private SortedMap mAdapters = new TreeMap();

    private AdapterManager() {
    }

    public void deployAdapter(AdapterDescriptor aDescriptor) throws DeploymentException {
        AdapterDef adapter = aDescriptor.getAdapterDef();
        // A second descriptor with a name that is already registered is rejected, and the first
        // definition stays in place.
        if (mAdapters.get(adapter.getAdapterName()) != null) {
            throw new DeploymentException("Component already deployed: ",
                DeploymentType.ADAPTER, aDescriptor.getXmlUrl());
        }
        mAdapters.put(adapter.getAdapterName(), adapter);
    }

    public Iterator getAdapters() {
        return mAdapters.values().iterator();
    }

    public static AdapterManager getInstance() {
        return smInstance;
    }

    public AdapterDef getAdapter(String aName) throws NoSuchObjectException {
        AdapterDef adapter = (AdapterDef) mAdapters.get(aName);
        if (adapter == null) {
            // Unknown names raise NoSuchObjectException rather than returning null.
            throw new NoSuchObjectException(aName);
        }
        return adapter;
    }

}
