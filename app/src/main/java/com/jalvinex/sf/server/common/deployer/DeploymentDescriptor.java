package com.jalvinex.sf.server.common.deployer;

import java.net.URL;

/**
 * The parsed form of one deployment XML file. A <code>Deployer</code> creates the descriptor,
 * initializes it from the file and later deploys it.
 */
public interface DeploymentDescriptor {

    /**
     * Reads the descriptor from the XML file.
     *
     * @param xmlUrl the XML file
     * @throws DeploymentException if the file cannot be read or is invalid
     */
    public void initialize(URL xmlUrl) throws DeploymentException;

    /**
     * @return the kind of component described
     */
    public DeploymentType getDeploymentType();

    /**
     * @return the name of the component; valid after initialize
     */
    public String getDeploymentName();

    /**
     * @return the version of the component; valid after initialize
     */
    public String getDeploymentVersion();

    /**
     * @return the XML file this descriptor was read from
     */
    public URL getXmlUrl();
}
