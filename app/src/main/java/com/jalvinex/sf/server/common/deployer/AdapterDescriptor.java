/*
 * Reads an adapter's deployment descriptor by passing the XML URL to a new AdapterDef, then takes
 * the deployment name and version from that definition. initialize must run before
 * getDeploymentName and getDeploymentVersion, because both read the AdapterDef it creates.
 */
package com.jalvinex.sf.server.common.deployer;

import com.jalvinex.sf.server.apps.sfmain.integration.AdapterDef;

import java.net.URL;

/**
 * Descriptor backed by an AdapterDef read from the XML at the given URL.
 */
public class AdapterDescriptor
    implements DeploymentDescriptor
{
    private URL        mXmlUrl;
    private AdapterDef mAdapterDef;

    public void initialize(URL xmlUrl)
        throws DeploymentException
    {
        mXmlUrl = xmlUrl;
        mAdapterDef = new AdapterDef();
        try {
            mAdapterDef.readFromDescriptor(xmlUrl);
        }
        catch (Exception e) {
            // Any failure while reading becomes a DeploymentException of type ADAPTER, with the
            // message "Deployment failed: ADAPTER <url>" and the original failure as its cause.
            throw new DeploymentException(DeploymentType.ADAPTER, xmlUrl, e);
        }
    }

    public DeploymentType getDeploymentType() {
        return DeploymentType.ADAPTER;
    }

    public String getDeploymentName() {
        return mAdapterDef.getAdapterName();
    }

    public String getDeploymentVersion() {
        return mAdapterDef.getAdapterVersion();
    }

    public URL getXmlUrl() {
        return mXmlUrl;
    }

    public AdapterDef getAdapterDef() {
        return mAdapterDef;
    }
}
