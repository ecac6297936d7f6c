/*
 * Maps the search_or_filter table: saved searches and filters with a name, a type string, a folder
 * key and an owning user. Column accessors return field's String for each logical name, and
 * userId() wraps the link to the user table in UserFields.
 */
package com.jalvinex.sf.server.fields.search;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the search_or_filter table: saved searches and filters of users.
 */
public class SearchOrFilterFields extends AbstractFields {

    private static final String TYPE = "Search.SearchOrFilter";

    public SearchOrFilterFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public SearchOrFilterFields(String path) {
        super(path);
    }

    /**
     * folderId is registered only as a FolderKey column, with no link, so this class offers no
     * route to the folder row. userId is the only link, through user_id.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "search_or_filter")
            .column("id", "id", "SearchOrFilterKey")
            .column("name", "name", "String")
            .column("type", "type", "String")
            .column("folderId", "folder_id", "FolderKey")
            .link("userId", UserFields.class, "user_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String type() {
        return field("type");
    }

    public String folderId() {
        return field("folderId");
    }

    /**
     * Returns the user's fields rather than an id value.
     */
    public UserFields userId() {
        return new UserFields(link("userId"));
    }
}
