/*
 * Maps the discussion_mime_part table for the query generator. It links each part to its post, its
 * stored file and a parent part in the same table. Each link method wraps the extended path in the
 * target fields class, so chains such as parentMimeId().parentMimeId() walk up nested parts, one
 * join per segment.
 */
package com.jalvinex.sf.server.fields.discussion;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;

/**
 * Fields of the discussion_mime_part table: the MIME parts of posts.
 */
public class MimePartFields extends AbstractFields {

    private static final String TYPE = "Discussion.MimePart";

    public MimePartFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public MimePartFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "discussion_mime_part")
            .column("id", "id", "MimePartKey")
            .column("isMultipart", "ismultipart", "Boolean")
            .column("isPrimary", "isprimary", "Boolean")
            .column("header", "header", "String")
            .column("mimeType", "mime_type", "String")
            .link("parentMimeId", MimePartFields.class, "parent_mime_id")
            .link("postId", PostFields.class, "post_id")
            .link("fileId", StoredFileFields.class, "file_id");
    }

    public String id() {
        return field("id");
    }

    /**
     * The field name is camel case while the column is all lower case ("ismultipart"), so paths
     * must use the field name.
     */
    public String isMultipart() {
        return field("isMultipart");
    }

    public String isPrimary() {
        return field("isPrimary");
    }

    public String header() {
        return field("header");
    }

    public String mimeType() {
        return field("mimeType");
    }

    /**
     * This link leads back to this table: parent_mime_id joins to its id, so the returned instance
     * shares this schema but has a longer path, e.g. "Discussion.MimePart.parentMimeId".
     */
    public MimePartFields parentMimeId() {
        return new MimePartFields(link("parentMimeId"));
    }

    public PostFields postId() {
        return new PostFields(link("postId"));
    }

    public StoredFileFields fileId() {
        return new StoredFileFields(link("fileId"));
    }
}
