/*
 * Loads a transport definition from an XML descriptor URL and presents it to deployment code as a
 * TRANSPORT deployment, with the name and version taken from the parsed definition. initialize
 * must run first, because the name and version getters read a field it sets.
 */
package com.jalvinex.sf.server.common.deployer;

import com.jalvinex.sf.server.apps.sfmain.messaging.TransportDef;

import java.net.URL;

public class TransportDescriptor implements DeploymentDescriptor {

  private URL mXmlUrl;
  private TransportDef mTransportDef;

  public void initialize(URL xmlUrl) throws DeploymentException {
    mXmlUrl = xmlUrl;
    mTransportDef = new TransportDef();

    try {
      mTransportDef.readFromDescriptor(xmlUrl);
    } catch (Exception e) {
      // Any failure while reading, checked or unchecked, is wrapped together with the deployment
      // type and the URL.
      throw new DeploymentException(DeploymentType.TRANSPORT, xmlUrl, e);
    }
  }

  public DeploymentType getDeploymentType() {
    return DeploymentType.TRANSPORT;
  }

  public String getDeploymentName() {
    return mTransportDef.getName();
  }

  public String getDeploymentVersion() {
    return mTransportDef.getVersion();
  }

  public URL getXmlUrl() {
    return mXmlUrl;
  }

  public TransportDef getTransportDef() {
    return mTransportDef;
  }
}
