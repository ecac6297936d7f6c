package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.registry.service.RegistryService;

import java.net.URL;

/**
 * Interface for deployers.  A Deployer is capable of dealing with
 * one particular type of deployment, as specified by the
 * <code>getDeploymentType</code> method.
 */
public interface Deployer {

    /**
     * Gets type of deployments that this <code>Deployer</code> can handle.
     *
     * @return  the <code>DeploymentType</code> that this <code>Deployer</code> can handle
     */
    public DeploymentType getDeploymentType();

    /**
     * Gets a descriptor for the given xml file.
     *
     * @param  xmlUrl  XML deployment descriptor for this service and parser
     * @return  a <code>DeploymentDescriptor</code> for the given xml file
     * @throws  DeploymentException  if an error occurs while reading the file's contents
     */
    public DeploymentDescriptor getDeploymentDescriptor(URL xmlUrl)
        throws DeploymentException;

    /**
     * Deploys the deployable using the specified deployment descriptor.
     *
     * @param  regService  the registry services object to carry out the changes
     * with.
     * @param  descriptor  the deployment descriptor to use during the deployment process.
     * @throws  DeploymentException if an error occurs during deployment
     */
    public void deploy(RegistryService regService, DeploymentDescriptor descriptor) throws DeploymentException;
}
