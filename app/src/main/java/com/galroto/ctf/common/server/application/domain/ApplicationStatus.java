package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * A status applications of a project can have.
 */
public interface ApplicationStatus {

    String getId();

    /**
     * @return the id of the project the status belongs to
     */
    String getProjectId();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    int getVersion();

    Date getDateCreated();

    String getCreatedById();

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);

    void setIsDeleted(boolean isDeleted);
}
