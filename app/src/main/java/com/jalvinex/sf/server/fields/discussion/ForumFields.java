/*
 * Maps the discussion_forum table, whose rows extend folder rows, for the query generator.
 * describe registers twelve own columns plus the extensionFolder link, which joins id to the
 * folder id. Each accessor appends its field name to this instance's path, so a forum reached
 * through a link yields paths under that link rather than under "Discussion.Forum".
 */
package com.jalvinex.sf.server.fields.discussion;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the discussion_forum table: discussion forums.
 */
public class ForumFields extends AbstractFields implements FolderExtensionFields {

    /**
     * Roots the paths of a no-argument instance and is the key getFieldsClass matches, case
     * ignored.
     */
    private static final String TYPE = "Discussion.Forum";

    public ForumFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ForumFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Field names and column names differ in places, e.g. lastPostedUser is stored as
        // last_post_user. Paths carry the field name, so each accessor's string must match the
        // first argument given here, not the column.
        schema.table(TYPE, "discussion_forum")
            .column("id", "id", "ForumKey")
            .column("forumType", "forum_type", "String")
            .column("privateForum", "private_forum", "Boolean")
            .column("topicCount", "topic_count", "Integer")
            .column("postCount", "post_count", "Integer")
            .column("lastPostedUser", "last_post_user", "String")
            .column("lastPostedDate", "last_post_date", "Date")
            .column("listEnabled", "list_enabled", "Boolean")
            .column("listName", "list_name", "String")
            .column("prefix", "prefix", "String")
            .column("replyTo", "reply_to", "String")
            .column("captcha", "captcha", "String")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String forumType() {
        return field("forumType");
    }

    public String privateForum() {
        return field("privateForum");
    }

    public String topicCount() {
        return field("topicCount");
    }

    public String postCount() {
        return field("postCount");
    }

    public String lastPostedUser() {
        return field("lastPostedUser");
    }

    public String lastPostedDate() {
        return field("lastPostedDate");
    }

    public String listEnabled() {
        return field("listEnabled");
    }

    public String listName() {
        return field("listName");
    }

    public String prefix() {
        return field("prefix");
    }

    public String replyTo() {
        return field("replyTo");
    }

    public String captcha() {
        return field("captcha");
    }

    /**
     * Lets callers reach folder columns, e.g. "Discussion.Forum.extensionFolder" followed by a
     * folder field name.
     */
    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
