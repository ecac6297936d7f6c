/*
 * Maps the integrated_application table to logical field names and accessors. describe registers
 * nine columns and one link to the category table. Each column accessor passes its logical name to
 * field and returns a String. category() wraps link's result in IntegratedAppCategoryFields, whose
 * path constructor starts navigation from this table.
 */
package com.jalvinex.sf.server.fields.pluggable;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the integrated_application table: integrated applications.
 */
public class PluggableComponentFields extends AbstractFields {

    /**
     * Shared by the no-argument constructor and schema.table, so both name the same type.
     */
    private static final String TYPE = "Pluggable.PluggableComponent";

    public PluggableComponentFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PluggableComponentFields(String path) {
        super(path);
    }

    /**
     * category_id is registered twice: once as the plain column categoryId and once as the link
     * category. A caller can read the raw value or follow it to the category row, and dropping
     * either registration breaks the matching accessor's lookup.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "integrated_application")
            .column("id", "id", "PluggableComponentKey")
            .column("name", "name", "String")
            .column("description", "description", "String")
            .column("prefix", "prefix", "String")
            .column("baseUrl", "base_url", "String")
            .column("isEnabled", "is_enabled", "Boolean")
            .column("isBaseApp", "is_base_app", "Boolean")
            .column("categoryId", "category_id", "String")
            .column("searchEnabled", "search_enabled", "Boolean")
            .link("category", IntegratedAppCategoryFields.class, "category_id");
    }

    public String id() {
        return field("id");
    }

    public String name() {
        return field("name");
    }

    public String description() {
        return field("description");
    }

    public String prefix() {
        return field("prefix");
    }

    public String baseUrl() {
        return field("baseUrl");
    }

    /**
     * Boolean columns such as is_enabled still come back as a String from field, as in each column
     * accessor here.
     */
    public String isEnabled() {
        return field("isEnabled");
    }

    public String isBaseApp() {
        return field("isBaseApp");
    }

    public String categoryId() {
        return field("categoryId");
    }

    public String searchEnabled() {
        return field("searchEnabled");
    }

    /**
     * Passes the link's path to IntegratedAppCategoryFields(String), so fields read through the
     * result belong to the category reached through category_id.
     */
    public IntegratedAppCategoryFields category() {
        return new IntegratedAppCategoryFields(link("category"));
    }
}
