package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * A named attribute value of an application.
 */
public interface ApplicationAttribute {

    String getId();

    /**
     * @return the id of the application the attribute belongs to
     */
    String getApplicationId();

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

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
