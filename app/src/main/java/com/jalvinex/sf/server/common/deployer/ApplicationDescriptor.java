/*
 * Holds the parsed form of an application's XML deployment descriptor: initialize keeps the URL
 * and reads an ApplicationDef from it, and the getters report the name, version and definition
 * taken from that ApplicationDef.
 */
package com.jalvinex.sf.server.common.deployer;

import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDef;

import java.net.URL;

public class ApplicationDescriptor
    implements DeploymentDescriptor
{
    private URL  mXmlUrl;
    private ApplicationDef mApplicationDef;

    /**
     * Must run first, because getDeploymentName and getDeploymentVersion dereference
     * mApplicationDef and would throw NullPointerException before it is set.
     */
    public void initialize(URL xmlUrl)
        throws DeploymentException
    {
        mXmlUrl = xmlUrl;
        mApplicationDef = new ApplicationDef();
        try {
            mApplicationDef.readFromDescriptor(xmlUrl);
        }
        catch (Exception e) {
            throw new DeploymentException(DeploymentType.APPLICATION, xmlUrl, e);
        }
    }

    public DeploymentType getDeploymentType() {
        return DeploymentType.APPLICATION;
    }

    public String getDeploymentName() {
        return mApplicationDef.getApplicationName();
    }

    public String getDeploymentVersion() {
        return mApplicationDef.getApplicationVersion();
    }

    public URL getXmlUrl() {
        return mXmlUrl;
    }

    public ApplicationDef getApplicationDef() {
        return mApplicationDef;
    }
}
