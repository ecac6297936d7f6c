package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the user_license table: licence types of users.
 */
public class UserLicenseFields extends AbstractFields {

    private static final String TYPE = "SfMain.UserLicense";

    public UserLicenseFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public UserLicenseFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "user_license")
            .column("surrogateId", "surrogate_id", "Integer")
            .column("licenseType", "license_type", "String")
            .link("user", UserFields.class, "user_surrogate_id", "surrogate_id");
    }

    public String surrogateId() {
        return field("surrogateId");
    }

    public String licenseType() {
        return field("licenseType");
    }

    public UserFields user() {
        return new UserFields(link("user"));
    }
}
