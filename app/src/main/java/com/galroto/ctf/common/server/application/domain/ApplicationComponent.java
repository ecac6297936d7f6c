package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * A component of an application, with the source it is built from.
 */
public interface ApplicationComponent {

    String getId();

    /**
     * @return the id of the application the component belongs to
     */
    String getApplicationId();

    String getComponentName();

    void setComponentName(String componentName);

    /**
     * @return the source the component is built from
     */
    String getComponentSource();

    void setComponentSource(String componentSource);

    String getDescription();

    void setDescription(String description);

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
