/*
 * Maps the preference table, whose rows carry an object type, a name, and optional links to a user
 * and a folder. The link accessors wrap their paths in UserFields and FolderFields for further
 * navigation.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the preference table: preferences of users, folders and object types.
 */
public class PreferenceFields extends AbstractFields {

    private static final String TYPE = "SfMain.Preference";

    public PreferenceFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PreferenceFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The property preferenceName maps to the column name, not to a preference_name column, so
        // the property string and the column string differ here.
        schema.table(TYPE, "preference")
            .column("id", "id", "GuidKey")
            .column("objectType", "object_type", "String")
            .column("preferenceName", "name", "String")
            .link("associatedUser", UserFields.class, "user_id")
            .link("associatedFolder", FolderFields.class, "folder_id");
    }

    public String id() {
        return field("id");
    }

    public String objectType() {
        return field("objectType");
    }

    public String preferenceName() {
        return field("preferenceName");
    }

    /**
     * The link name associatedUser differs from its column user_id. Accessors look links up by the
     * first string, not by the column.
     */
    public UserFields associatedUser() {
        return new UserFields(link("associatedUser"));
    }

    public FolderFields associatedFolder() {
        return new FolderFields(link("associatedFolder"));
    }
}
