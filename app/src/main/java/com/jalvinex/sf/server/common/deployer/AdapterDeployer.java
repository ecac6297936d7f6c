/*
 * Handles adapter deployments for DeploymentManager, which registers it under
 * DeploymentType.ADAPTER: it parses an XML URL into an AdapterDescriptor and hands that descriptor
 * to the AdapterManager singleton.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.apps.sfmain.integration.AdapterManager;

import java.net.URL;

public class AdapterDeployer
    implements Deployer
{
    public DeploymentType getDeploymentType() {
        return DeploymentType.ADAPTER;
    }

    public DeploymentDescriptor getDeploymentDescriptor(URL xmlUrl)
        throws DeploymentException
    {
        DeploymentDescriptor adapterDescriptor = new AdapterDescriptor();
        adapterDescriptor.initialize(xmlUrl);
        return adapterDescriptor;
    }

    public void deploy(RegistryService regService, DeploymentDescriptor descriptor)
        throws DeploymentException
    {
        // The cast expects an AdapterDescriptor like the one getDeploymentDescriptor builds; any
        // other descriptor type throws ClassCastException.
        AdapterManager.getInstance().deployAdapter((AdapterDescriptor)descriptor);
    }
}
