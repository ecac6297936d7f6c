/*
 * Maps news posts onto news_post, which registers only an id and a Clob body, plus the
 * extensionItem link to the item table that extensionItem() wraps in ItemFields.
 */
package com.jalvinex.sf.server.fields.news;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * Fields of the news_post table: news posts.
 */
public class NewsPostFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "News.NewsPost";

    public NewsPostFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public NewsPostFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "news_post")
            .column("id", "id", "NewsPostKey")
            .column("body", "body", "Clob")
            .link("extensionItem", ItemFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    /**
     * The body column is registered as Clob, but the accessor returns the String that field
     * produces for the name body.
     */
    public String body() {
        return field("body");
    }

    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }
}
