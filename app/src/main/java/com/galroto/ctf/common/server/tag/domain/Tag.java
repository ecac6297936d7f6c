package com.galroto.ctf.common.server.tag.domain;

import java.util.Date;

/**
 * A tag of a project, attached to artifacts and documents.
 */
public interface Tag {

    String getId();

    /**
     * @return the id of the project the tag belongs to
     */
    String getProjectId();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    int getVersion();

    Date getDateCreated();

    String getCreatedById();

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);

    /**
     * @return when the tag was deleted, null while it exists
     */
    Date getDateDeleted();

    void setDateDeleted(Date dateDeleted);
}
