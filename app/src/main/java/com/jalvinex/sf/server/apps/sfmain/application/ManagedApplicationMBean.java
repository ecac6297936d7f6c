package com.jalvinex.sf.server.apps.sfmain.application;

/**
 * The management view (JMX) of an application deployed to the site.
 */
public interface ManagedApplicationMBean {

    /**
     * @return the name of the application
     */
    String getName();

    String getTitle();

    String getDescription();

    String getVersion();

    String getVendor();

    String getCopyright();
}
