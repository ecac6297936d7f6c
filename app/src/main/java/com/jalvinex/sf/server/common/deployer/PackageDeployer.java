/*
 * Handles package deployments for DeploymentManager under DeploymentType.PACKAGE: it parses an XML
 * URL into a PackageDescriptor and asks the platform DeploymentService to deploy it with the
 * registry service it receives.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.deployment.service.DeploymentService;
import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.net.URL;

public class PackageDeployer
    implements Deployer
{
    public DeploymentType getDeploymentType() {
        return DeploymentType.PACKAGE;
    }

    public DeploymentDescriptor getDeploymentDescriptor(URL xmlUrl)
        throws DeploymentException
    {
        DeploymentDescriptor packageDescriptor = new PackageDescriptor();
        packageDescriptor.initialize(xmlUrl);
        return packageDescriptor;
    }

    public void deploy(RegistryService regService, DeploymentDescriptor descriptor)
        throws DeploymentException
    {
        try {
            DeploymentService deploymentService = ServiceUtil.getDeploymentService();
            deploymentService.deployPackage(regService, descriptor);
        }
        catch (DeploymentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DeploymentException(descriptor.getDeploymentType(), descriptor.getXmlUrl(), e);
        }
    }

}
