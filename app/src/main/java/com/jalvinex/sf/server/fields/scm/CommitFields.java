/*
 * Maps the scm_commit table: an id, a Clob commit message, and a link to the item row. The
 * accessors pass the same logical names registered in describe, and extensionItem() wraps the link
 * in ItemFields.
 */
package com.jalvinex.sf.server.fields.scm;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * Fields of the scm_commit table: SCM commits.
 */
public class CommitFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "Scm.Commit";

    public CommitFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public CommitFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // extensionItem names id as both columns, where other tables' links name one column.
        schema.table(TYPE, "scm_commit")
            .column("id", "id", "CommitKey")
            .column("commitMessage", "commit_message", "Clob")
            .link("extensionItem", ItemFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    /**
     * Registered as Clob, yet returned as a String from field like the other columns.
     */
    public String commitMessage() {
        return field("commitMessage");
    }

    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }
}
