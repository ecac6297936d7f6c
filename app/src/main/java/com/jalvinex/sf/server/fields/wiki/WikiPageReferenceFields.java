package com.jalvinex.sf.server.fields.wiki;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the wiki_page_reference table: links from wiki pages to other pages, by page name.
 */
public class WikiPageReferenceFields extends AbstractFields {

    private static final String TYPE = "Wiki.WikiPageReference";

    public WikiPageReferenceFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public WikiPageReferenceFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "wiki_page_reference")
            .column("id", "id", "GuidKey")
            .column("wikiPageId", "wiki_page_id", "WikiPageKey")
            .column("targetPageName", "target_page_name", "String");
    }

    public String id() {
        return field("id");
    }

    public String wikiPageId() {
        return field("wikiPageId");
    }

    public String targetPageName() {
        return field("targetPageName");
    }
}
