package com.jalvinex.sf.server.services.application;

/**
 * What an application descriptor tells about an application. The application registry hands it to
 * the application's manager when the manager is initialized.
 */
public interface ApplicationMetaData {

    /**
     * @return the name of the application, e.g. "Tracker"
     */
    String getApplicationName();

    /**
     * @return the version of the application
     */
    String getApplicationVersion();

    /**
     * @return the title of the application
     */
    String getTitle();

    /**
     * @return the name of the application's root folder in each project
     */
    String getFolder();

    /**
     * @return the description of the application
     */
    String getDescription();

    /**
     * @return the vendor of the application
     */
    String getVendor();

    /**
     * @return the copyright of the application
     */
    String getCopyright();
}
