package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * An environment of a project that application packages are deployed to.
 */
public interface Environment {

    String getEnvironmentId();

    /**
     * @return the id of the project the environment belongs to
     */
    String getProjectId();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    int getDisplayOrder();

    void setDisplayOrder(int displayOrder);

    /**
     * @return the id of the environment's type
     */
    String getEnvrTypeId();

    void setEnvrTypeId(String envrTypeId);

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
