/*
 * Maps release files onto frs_file, with a two-column link to the item table and a link to the
 * stored file on content_id. Each accessor passes the name registered in describe to field or
 * link, and link accessors wrap the path in the target class.
 */
package com.jalvinex.sf.server.fields.frs;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;

/**
 * Fields of the frs_file table: the files of releases.
 */
public class FrsFileFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "Frs.FrsFile";

    public FrsFileFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public FrsFileFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "frs_file")
            .column("id", "id", "FrsFileKey")
            .column("description", "description", "String")
            .column("status", "status", "String")
            .link("extensionItem", ItemFields.class, "id", "id")
            .link("contentId", StoredFileFields.class, "content_id");
    }

    public String id() {
        return field("id");
    }

    public String description() {
        return field("description");
    }

    /**
     * Returns the status column as the String that field yields.
     */
    public String status() {
        return field("status");
    }

    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }

    /**
     * Named contentId, but this returns a StoredFileFields built on the content_id link, so
     * callers get the stored file's fields rather than the key.
     */
    public StoredFileFields contentId() {
        return new StoredFileFields(link("contentId"));
    }
}
