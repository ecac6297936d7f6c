/*
 * Maps the wiki_page table: one id column and two links, one to ItemFields joined on id at both
 * ends and one to WikiPageVersionFields through latest_version_id. Each link accessor wraps the
 * path from link in a new fields object so callers can chain across tables, and
 * WikiPageVersionFields links back here through wiki_page_id.
 */
package com.jalvinex.sf.server.fields.wiki;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * Fields of the wiki_page table: wiki pages.
 */
public class WikiPageFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "Wiki.WikiPage";

    public WikiPageFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public WikiPageFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "wiki_page")
            .column("id", "id", "WikiPageKey")
            .link("extensionItem", ItemFields.class, "id", "id")
            .link("latestVersion", WikiPageVersionFields.class, "latest_version_id");
    }

    public String id() {
        return field("id");
    }

    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }

    public WikiPageVersionFields latestVersion() {
        // The version reached here is the one named by latest_version_id.
        return new WikiPageVersionFields(link("latestVersion"));
    }
}
