package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * An application component included in an application package, with its package data. The
 * component name is filled in for display.
 */
public interface ApplPackageComponent extends java.io.Serializable {

    String getId();

    /**
     * @return the id of the package
     */
    String getApplPackageId();

    void setApplPackageId(String applPackageId);

    /**
     * @return the id of the application component
     */
    String getApplCompId();

    void setApplCompId(String applCompId);

    /**
     * @return the data of the component in the package, e.g. its build
     */
    String getApplPackageData();

    void setApplPackageData(String applPackageData);

    String getComponentName();

    int getVersion();

    void setVersion(int version);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    String getCreatedById();

    void setCreatedById(String createdById);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);

    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);
}
