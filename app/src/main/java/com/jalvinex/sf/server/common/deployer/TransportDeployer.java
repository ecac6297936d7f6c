/*
 * Handles transport deployments for DeploymentManager under DeploymentType.TRANSPORT: it parses an
 * XML URL into a TransportDescriptor and deploys the TransportDef it holds.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.apps.sfmain.messaging.TransportDef;

import java.net.URL;

public class TransportDeployer
    implements Deployer
{
    public DeploymentType getDeploymentType() {
        return DeploymentType.TRANSPORT;
    }

    public DeploymentDescriptor getDeploymentDescriptor(URL xmlUrl)
        throws DeploymentException
    {
        DeploymentDescriptor adapterDescriptor = new TransportDescriptor();
        adapterDescriptor.initialize(xmlUrl);
        return adapterDescriptor;
    }

    public void deploy(RegistryService regService, DeploymentDescriptor descriptor)
        throws DeploymentException
    {
        // The TransportDef deploys itself into the registry service that DeploymentManager passes
        // in; a descriptor that is not a TransportDescriptor fails the cast.
        TransportDef transportDef = ((TransportDescriptor) descriptor).getTransportDef();
        transportDef.deployToRegistry(regService);
    }
}
