package com.galroto.ctf.common.server.application.domain;

import java.util.Date;

/**
 * An attribute value of an application package. The field name and value are filled in for
 * display from the attribute type.
 */
public interface ApplPackageAttribute extends java.io.Serializable {

    String getId();

    /**
     * @return the id of the package the attribute belongs to
     */
    String getApplPackageId();

    /**
     * @return the id of the attribute type
     */
    String getAttrTypeId();

    String getAttrValue();

    void setAttrValue(String attrValue);

    String getFieldName();

    void setFieldName(String fieldName);

    String getFieldValue();

    void setFieldValue(String fieldValue);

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
