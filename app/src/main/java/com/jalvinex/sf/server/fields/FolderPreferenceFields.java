/*
 * Builds field paths over the folder_preference table for the query generator. Each column method
 * appends a field name to the path this instance was created with. The two link methods return
 * folder and user fields rooted one segment further. The schema that describe fills maps each
 * field name to its column and value type, so the generator can resolve a path such as
 * "SfMain.FolderPreference.userId" into a join.
 */
package com.jalvinex.sf.server.fields;

import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the folder_preference table: the list column preferences of users in folders.
 */
public class FolderPreferenceFields extends AbstractFields {

    /**
     * Roots every path built by the no-argument constructor and also names the table in describe,
     * so getFieldsClass can find this class by this type string, ignoring case.
     */
    private static final String TYPE = "SfMain.FolderPreference";

    public FolderPreferenceFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FolderPreferenceFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "folder_preference")
            .column("id", "id", "FolderPreferenceKey")
            .column("name", "name", "String")
            .column("visibleColumns", "visible_columns", "String")
            .column("defaultPreference", "default_preference", "Boolean")
            .column("sortColumns", "sort_columns", "String")
            .column("sortOrders", "sort_orders", "String")
            .link("folderId", FolderFields.class, "folder_id")
            .link("userId", UserFields.class, "user_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String visibleColumns() {
        return field("visibleColumns");
    }

    public String defaultPreference() {
        return field("defaultPreference");
    }

    public String sortColumns() {
        return field("sortColumns");
    }

    public String sortOrders() {
        return field("sortOrders");
    }

    public FolderFields folderId() {
        // The string passed to link must equal the link name registered in describe, since path
        // segments are resolved against the schema by that name.
        return new FolderFields(link("folderId"));
    }

    public UserFields userId() {
        return new UserFields(link("userId"));
    }
}
