package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.net.URL;
import java.util.HashMap;

/**
 * Deploys applications/services/etc. to the galroto server.  Clients should
 * use the singleton <CODE>DeploymentManager</CODE> instance (as returned by
 * <CODE>getDeploymentManager()</CODE>) in order to perform deployments.  To
 * deploy a component, simply call one of the <CODE>deploy</CODE> methods to
 * deploy it.  Different types of deployments are handled by the <CODE>Deployer</CODE>
 * interface as implemented by the various deployer classes.  Each deployer
 * class specifies what type of deployments it can handle.
 */
public class DeploymentManager {

    private static DeploymentManager smDeploymentManager;
    /**
     * Keyed by DeploymentType, so there is one deployer per type. A later put for the same type
     * replaces the earlier one.
     */
    private HashMap                  mDeployers = new HashMap();
    private static RegistryService   smRegService;

    static {
        // The singleton is built when the class loads. Its constructor also fills smRegService,
        // and every deploy call passes that field on.
        smDeploymentManager = new DeploymentManager();
    }

    /**
     * This constructor initializes the ever-important <code>mDeployers</code> member.
     */
    private DeploymentManager() {
        // Every type that package XML may name needs a deployer here. Otherwise getDeployer
        // returns null for it.
        addDeployer(new PackageDeployer());
        addDeployer(new ServiceDeployer());
        addDeployer(new ApplicationDeployer());
        addDeployer(new AdapterDeployer());
        addDeployer(new TransportDeployer());
        // The static field is set by the constructor. It is valid only once the singleton exists,
        // which the static block ensures.
        smRegService = ServiceUtil.getRegistryService();
    }

    /**
     * Adds a deployer to the internal <code>mDeployers</code> member.
     *
     * @param  deployer  the deployer to register under its deployment type
     */
    private void addDeployer(Deployer deployer) {
        mDeployers.put(deployer.getDeploymentType(), deployer);
    }

    /**
     * Gets the single instance of the <code>DeploymentManager</code>.
     *
     * @return  the singleton <code>DeploymentManager</code> instance as described.
     */
    public static DeploymentManager getDeploymentManager() {
        return smDeploymentManager;
    }

    /**
     * Deploys the deployable using the specified deployment descriptor.
     *
     * @param  deploymentType  the type of the deployable.
     * @param  xmlUrl          the dd for the deployment.
     * @throws  DeploymentException if an error occurs
     */
    public void deploy(DeploymentType deploymentType, URL xmlUrl)
        throws DeploymentException
    {
        Deployer           deployer;
        DeploymentDescriptor descriptor;

        // The descriptor is parsed by the deployer for this type, then handed back to that same
        // deployer.
        deployer = getDeployer(deploymentType);
        descriptor = deployer.getDeploymentDescriptor(xmlUrl);
        deployer.deploy(smRegService, descriptor);
    }

    /**
     * This is an overloaded <code>deploy</code> method that allows for
     * deploying using the concrete deployment descriptor object.
     *
     * @param  descriptor   the deployment descriptor to use during the deployment.
     * @throws  DeploymentException if an error occurs during deployment.
     *
     * @see #deploy(DeploymentType, URL)
     */
    public void deploy(DeploymentDescriptor descriptor)
        throws DeploymentException
    {
        Deployer deployer;

        // The deployer is chosen by the descriptor's own type, not by a separate argument.
        deployer = getDeployer(descriptor.getDeploymentType());
        deployer.deploy(smRegService, descriptor);
    }

    /**
     * Gets a descriptor for the given xml file.
     *
     * @param  deploymentType  the type of deployment that the descriptor is for.
     * @param  xmlUrl          the xml to base the descriptor off of.
     * @return  the <code>DeploymentDescriptor</code> for the given xml file.
     * @throws  DeploymentException if an error occurs.
     */
    public DeploymentDescriptor getDeploymentDescriptor(DeploymentType deploymentType, URL xmlUrl)
        throws DeploymentException
    {
        Deployer           deployer;
        DeploymentDescriptor descriptor;

        deployer = getDeployer(deploymentType);
        descriptor = deployer.getDeploymentDescriptor(xmlUrl);
        return descriptor;
    }

    /**
     * Gets the deployer associated with the specified deployment type.
     * (This is just a helper method)
     *
     * @param deploymentType the type for which to return the deployer
     * @return deployer
     */
    protected Deployer getDeployer(DeploymentType deploymentType) {
        // Returns null when no deployer is registered for the type.
        return (Deployer) mDeployers.get(deploymentType);
    }

}
