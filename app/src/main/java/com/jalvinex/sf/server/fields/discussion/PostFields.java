/*
 * Maps discussion posts onto the discussion_post table. describe registers each column and link
 * under a logical name, and the accessors pass those same names to field or link. Link accessors
 * feed the returned path into the target class's path constructor, so navigation can go on from
 * the linked table. Because replyToPost returns this class, the chain
 * post.replyToPost().replyToPost() climbs a reply chain.
 */
package com.jalvinex.sf.server.fields.discussion;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * Fields of the discussion_post table: discussion posts.
 */
public class PostFields extends AbstractFields implements ItemExtensionFields {

    /**
     * Read by both describe and the no-argument constructor, so the root type and the table entry
     * always carry the same name.
     */
    private static final String TYPE = "Discussion.Post";

    public PostFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PostFields(String path) {
        super(path);
    }

    /**
     * Names used here must match the strings the accessors below pass to field and link; renaming
     * only one side leaves the accessor asking for a name never registered.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "discussion_post")
            .column("id", "id", "PostKey")
            .column("content", "content", "Clob")
            .column("status", "status", "String")
            .column("posterId", "poster_id", "String")
            .column("posterType", "poster_type", "String")
            .column("messageId", "message_id", "String")
            .column("replyPath", "reply_path", "String")
            .link("extensionItem", ItemFields.class, "id", "id")
            .link("replyToPost", PostFields.class, "reply_to_id");
    }

    public String id() {
        return field("id");
    }

    public String content() {
        return field("content");
    }

    public String status() {
        return field("status");
    }

    public String posterId() {
        return field("posterId");
    }

    public String posterType() {
        return field("posterType");
    }

    public String messageId() {
        return field("messageId");
    }

    public String replyPath() {
        return field("replyPath");
    }

    /**
     * The extensionItem link is given two column names, id and id, where replyToPost gives only
     * one.
     */
    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }

    /**
     * Each call wraps the replyToPost path, registered on reply_to_id, in a new PostFields.
     */
    public PostFields replyToPost() {
        return new PostFields(link("replyToPost"));
    }
}
