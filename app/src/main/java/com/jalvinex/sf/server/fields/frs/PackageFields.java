/*
 * Maps release packages onto frs_package: id, status, a published flag and a download count, plus
 * the extensionFolder link to the folder table. Every column accessor returns the String that
 * field yields, including the Boolean isPublished and the Integer downloaded.
 */
package com.jalvinex.sf.server.fields.frs;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the frs_package table: file release packages.
 */
public class PackageFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "Frs.Package";

    public PackageFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PackageFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "frs_package")
            .column("id", "id", "PackageKey")
            .column("status", "status", "String")
            .column("isPublished", "is_published", "Boolean")
            .column("downloaded", "downloaded", "Integer")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String status() {
        return field("status");
    }

    /**
     * The column is registered as Boolean, yet a String comes back, so callers compare or convert
     * it themselves.
     */
    public String isPublished() {
        return field("isPublished");
    }

    public String downloaded() {
        return field("downloaded");
    }

    /**
     * Wraps the extensionFolder path, a link given id and id, in a new FolderFields.
     */
    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
