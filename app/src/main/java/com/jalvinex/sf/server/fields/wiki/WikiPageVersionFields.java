/*
 * Maps the wiki_page_version table: four columns and three links, each read back by the logical
 * name given in describe. The links reach the page, the stored file and the creating user, each
 * through a single column. Each link accessor wraps the path from link in the matching fields
 * class.
 */
package com.jalvinex.sf.server.fields.wiki;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the wiki_page_version table: versions of wiki pages.
 */
public class WikiPageVersionFields extends AbstractFields {

    private static final String TYPE = "Wiki.WikiPageVersion";

    public WikiPageVersionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public WikiPageVersionFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Several logical names differ from their columns, such as versionNumber for version and
        // dateVersionCreated for date_created, so the accessors must pass the first name, not the
        // column name.
        schema.table(TYPE, "wiki_page_version")
            .column("id", "id", "WikiPageVersionKey")
            .column("versionNumber", "version", "Integer")
            .column("versionComment", "version_comment", "String")
            .column("dateVersionCreated", "date_created", "Date")
            .link("wikiPage", WikiPageFields.class, "wiki_page_id")
            .link("storedFileId", StoredFileFields.class, "stored_file_id")
            .link("versionCreatedBy", UserFields.class, "created_by_id");
    }

    public String id() {
        return field("id");
    }

    public String versionNumber() {
        return field("versionNumber");
    }

    public String versionComment() {
        return field("versionComment");
    }

    public String dateVersionCreated() {
        return field("dateVersionCreated");
    }

    public WikiPageFields wikiPage() {
        return new WikiPageFields(link("wikiPage"));
    }

    public StoredFileFields storedFileId() {
        // Despite its name, this returns StoredFileFields for the linked file, not a key string.
        return new StoredFileFields(link("storedFileId"));
    }

    public UserFields versionCreatedBy() {
        return new UserFields(link("versionCreatedBy"));
    }
}
