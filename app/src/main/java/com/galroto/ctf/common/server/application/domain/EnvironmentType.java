package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * A type of environment of a project, with its class and icon.
 */
public interface EnvironmentType {

    String getEnvrTypeId();

    /**
     * @return the id of the project the type belongs to
     */
    String getProjectId();

    String getEnvrTypeName();

    void setEnvrTypeName(String envrTypeName);

    /**
     * @return the class of the type, e.g. development or production
     */
    String getEnvrTypeClass();

    void setEnvrTypeClass(String envrTypeClass);

    /**
     * @return the id of the stored icon file
     */
    String getIconFileId();

    void setIconFileId(String iconFileId);

    int getDisplayOrder();

    void setDisplayOrder(int displayOrder);

    int getVersion();

    Date getDateCreated();

    String getCreatedById();

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);

    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);
}
