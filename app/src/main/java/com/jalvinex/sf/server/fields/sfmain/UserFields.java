/*
 * Maps the sfuser table under SfMain.User: describe registers twenty-one columns and one link to
 * user_license, and each scalar accessor returns the String that field gives for its logical name.
 * license() follows the link by wrapping the path from link in a UserLicenseFields, so a chain
 * such as new UserFields().license().licenseType() reaches a column of the linked table.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the sfuser table: users.
 */
public class UserFields extends AbstractFields {

    private static final String TYPE = "SfMain.User";

    /**
     * Starts from the type name rather than a link path, the same string describe registers.
     */
    public UserFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public UserFields(String path) {
        // Takes the string returned by link in another class, such as the user link of
        // UserLicenseFields, so users reached from there use the same accessors.
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The four-argument link names this table's column first and the target's second:
        // sfuser.surrogate_id is matched with user_license.user_surrogate_id, the reverse of the
        // pair UserLicenseFields gives for its user link. Logical names are camelCase and columns
        // snake_case, so alternateEmail1 becomes alternate_email_1.
        schema.table(TYPE, "sfuser")
            .column("id", "id", "UserKey")
            .column("surrogateId", "surrogate_id", "Integer")
            .column("username", "username", "String")
            .column("fullName", "full_name", "String")
            .column("email", "email", "String")
            .column("alternateEmail1", "alternate_email_1", "String")
            .column("alternateEmail2", "alternate_email_2", "String")
            .column("alternateEmail3", "alternate_email_3", "String")
            .column("companyName", "company_name", "String")
            .column("status", "status", "String")
            .column("isSuperUser", "is_super_user", "Boolean")
            .column("isRestrictedUser", "is_restricted_user", "Boolean")
            .column("isSpecialUser", "is_special_user", "Boolean")
            .column("isEulaAccepted", "is_eula_accepted", "Boolean")
            .column("locale", "locale", "String")
            .column("timeZone", "time_zone", "String")
            .column("detail", "detail", "String")
            .column("lastPasswordChange", "last_password_change", "Date")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .link("license", UserLicenseFields.class, "surrogate_id", "user_surrogate_id");
    }

    public String id() {
        return field("id");
    }

    /**
     * surrogateId is the Integer column the license link joins on, separate from id, which is
     * typed UserKey.
     */
    public String surrogateId() {
        return field("surrogateId");
    }

    public String username() {
        return field("username");
    }

    public String fullName() {
        return field("fullName");
    }

    public String email() {
        return field("email");
    }

    public String alternateEmail1() {
        return field("alternateEmail1");
    }

    public String alternateEmail2() {
        return field("alternateEmail2");
    }

    public String alternateEmail3() {
        return field("alternateEmail3");
    }

    public String companyName() {
        return field("companyName");
    }

    public String status() {
        return field("status");
    }

    public String isSuperUser() {
        return field("isSuperUser");
    }

    public String isRestrictedUser() {
        return field("isRestrictedUser");
    }

    public String isSpecialUser() {
        return field("isSpecialUser");
    }

    public String isEulaAccepted() {
        return field("isEulaAccepted");
    }

    public String locale() {
        return field("locale");
    }

    public String timeZone() {
        return field("timeZone");
    }

    public String detail() {
        return field("detail");
    }

    /**
     * lastPasswordChange and the two date accessors below are declared Date, but each returns the
     * String from field, not a date value.
     */
    public String lastPasswordChange() {
        return field("lastPasswordChange");
    }

    public String version() {
        return field("version");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    public String dateLastModified() {
        return field("dateLastModified");
    }

    /**
     * @return the licences of the user (one row per licence type)
     */
    public UserLicenseFields license() {
        // The name given to link must equal the link name in describe; the result addresses
        // user_license rows whose user_surrogate_id equals this user's surrogate_id.
        return new UserLicenseFields(link("license"));
    }
}
