package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the field_default_user table: default users of user fields.
 */
public class FieldDefaultUserFields extends AbstractFields {

    private static final String TYPE = "SfMain.FieldDefaultUser";

    public FieldDefaultUserFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FieldDefaultUserFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "field_default_user")
            .column("id", "id", "FieldDefaultUserKey")
            .link("field", FieldFields.class, "field_id")
            .link("user", UserFields.class, "user_id");
    }

    public String id() {
        return field("id");
    }

    public FieldFields field() {
        return new FieldFields(link("field"));
    }

    public UserFields user() {
        return new UserFields(link("user"));
    }
}
