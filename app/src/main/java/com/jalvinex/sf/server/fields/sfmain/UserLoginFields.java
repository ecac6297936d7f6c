/*
 * Maps the user_login table under SfMain.UserLogin with five columns and no links, each accessor
 * returning the String that field gives for its logical name.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the user_login table: login times of users.
 */
public class UserLoginFields extends AbstractFields {

    private static final String TYPE = "SfMain.UserLogin";

    public UserLoginFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public UserLoginFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // userSurrogateId is declared as a plain Integer column, not a link, so no accessor here
        // navigates from a login row to UserFields; it matches the user table's surrogate_id only
        // by value.
        schema.table(TYPE, "user_login")
            .column("id", "id", "Integer")
            .column("userSurrogateId", "user_surrogate_id", "Integer")
            .column("lastLogin", "last_login", "Date")
            .column("previousLastLogin", "previous_last_login", "Date")
            .column("failedLoginCount", "failed_login_count", "Integer");
    }

    public String id() {
        return field("id");
    }

    public String userSurrogateId() {
        return field("userSurrogateId");
    }

    public String lastLogin() {
        return field("lastLogin");
    }

    public String previousLastLogin() {
        return field("previousLastLogin");
    }

    public String failedLoginCount() {
        return field("failedLoginCount");
    }
}
