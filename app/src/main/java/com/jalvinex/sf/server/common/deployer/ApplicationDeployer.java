/*
 * Handles application deployments for DeploymentManager under DeploymentType.APPLICATION: it
 * parses an XML URL into an ApplicationDescriptor and hands that descriptor to the
 * ApplicationRegistry singleton for deployment.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.applicationregistry.ApplicationRegistry;
import com.galroto.ctf.registry.service.RegistryService;

import java.net.URL;

public class ApplicationDeployer
    implements Deployer
{
    public DeploymentType getDeploymentType() {
        return DeploymentType.APPLICATION;
    }

    public DeploymentDescriptor getDeploymentDescriptor(URL xmlUrl)
        throws DeploymentException
    {
        DeploymentDescriptor descriptor = new ApplicationDescriptor();
        descriptor.initialize(xmlUrl);
        return descriptor;
    }

    public void deploy(RegistryService regService, DeploymentDescriptor descriptor)
        throws DeploymentException
    {
        // A descriptor that is not an ApplicationDescriptor fails this cast with
        // ClassCastException rather than a DeploymentException; the second argument is passed as
        // true on every call.
        getApplicationRegistry().deployApplication((ApplicationDescriptor)descriptor, true);
    }

    /**
     * Returns the singleton ApplicationRegistry instance.
     *
     * @return the singleton ApplicationRegistry instance
     */
    private ApplicationRegistry getApplicationRegistry() {
        return ApplicationRegistry.getInstance();
    }
}
