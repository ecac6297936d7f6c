/*
 * Handles service deployments for DeploymentManager under DeploymentType.SERVICE: it parses an XML
 * URL into a ServiceDescriptor and hands that descriptor to the ServiceManager singleton.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.services.ServiceManager;

import java.net.URL;

public class ServiceDeployer
    implements Deployer
{
    public DeploymentType getDeploymentType() {
        return DeploymentType.SERVICE;
    }

    public DeploymentDescriptor getDeploymentDescriptor(URL xmlUrl)
        throws DeploymentException
    {
        DeploymentDescriptor serviceDescriptor = new ServiceDescriptor();
        serviceDescriptor.initialize(xmlUrl);
        return serviceDescriptor;
    }

    public void deploy(RegistryService regService, DeploymentDescriptor descriptor)
        throws DeploymentException
    {
        // Unlike a bare cast, this check turns a mismatched descriptor into a SERVICE
        // DeploymentException that carries its XML URL.
        if (!(descriptor instanceof ServiceDescriptor)) {
            throw new DeploymentException(
                "Deployment descriptor is of wrong type: ", DeploymentType.SERVICE, descriptor.getXmlUrl());
        }

        ServiceManager.getInstance().deployService((ServiceDescriptor) descriptor);
    }
}
