package com.jalvinex.sf.server.fields.scm;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the authorized_keys table: the SSH keys of users.
 */
public class AuthorizedKeysFields extends AbstractFields {

    private static final String TYPE = "Scm.AuthorizedKeys";

    public AuthorizedKeysFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public AuthorizedKeysFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "authorized_keys")
            .column("id", "id", "AuthorizedKeysKey")
            .column("authorizedKeys", "authorized_keys", "Clob")
            .link("user", UserFields.class, "user_id");
    }

    public String id() {
        return field("id");
    }

    public String authorizedKeys() {
        return field("authorizedKeys");
    }

    public UserFields user() {
        return new UserFields(link("user"));
    }
}
