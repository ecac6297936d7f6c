/*
 * Maps discussion topics onto discussion_topic, with links to the folder table of FolderFields and
 * to the topic's last post. Each link accessor starts a new FolderFields or PostFields on the path
 * that link returns, so callers can read the linked table's fields from there.
 */
package com.jalvinex.sf.server.fields.discussion;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the discussion_topic table: discussion topics, the folders holding posts.
 */
public class TopicFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "Discussion.Topic";

    public TopicFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TopicFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "discussion_topic")
            .column("id", "id", "TopicKey")
            .column("viewCount", "view_count", "Integer")
            .link("extensionFolder", FolderFields.class, "id", "id")
            .link("lastPost", PostFields.class, "last_post_id");
    }

    public String id() {
        return field("id");
    }

    /**
     * describe registers view_count as Integer, yet this returns the String that field yields, so
     * any numeric use needs a conversion by the caller.
     */
    public String viewCount() {
        return field("viewCount");
    }

    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }

    public PostFields lastPost() {
        // Goes through the last_post_id link; the result can be followed further, for example
        // lastPost().replyToPost().
        return new PostFields(link("lastPost"));
    }
}
