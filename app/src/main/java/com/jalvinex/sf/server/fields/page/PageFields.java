/*
 * Maps project pages onto page: id, visible and freeform flags, and the extensionFolder link to
 * the folder table, whose path extensionFolder() wraps in FolderFields.
 */
package com.jalvinex.sf.server.fields.page;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the page table: project pages.
 */
public class PageFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "Page.Page";

    public PageFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PageFields(String path) {
        super(path);
    }

    /**
     * freeForm maps to the freeform column. Accessors must use the camel-case name registered
     * first, not the column name.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "page")
            .column("id", "id", "PageKey")
            .column("visible", "visible", "Boolean")
            .column("freeForm", "freeform", "Boolean")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String visible() {
        return field("visible");
    }

    /**
     * Returns a String, although freeform is registered as Boolean.
     */
    public String freeForm() {
        return field("freeForm");
    }

    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
