package com.jalvinex.sf.server.fields.discussion;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the discussion_moderator table: moderators of forums.
 */
public class ModeratorFields extends AbstractFields {

    private static final String TYPE = "Discussion.Moderator";

    public ModeratorFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ModeratorFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "discussion_moderator")
            .column("id", "id", "GuidKey")
            .column("forumId", "forum_id", "ForumKey")
            .column("userId", "user_id", "String");
    }

    public String id() {
        return field("id");
    }

    public String forumId() {
        return field("forumId");
    }

    public String userId() {
        return field("userId");
    }
}
