/*
 * Maps scm_file_version, whose rows join a file to a commit with a version and a status string.
 * describe registers three columns and two links. fileId() and commitId() pass the link paths to
 * the path constructors of ScmFileFields and CommitFields, so a caller can move from a version row
 * to either side.
 */
package com.jalvinex.sf.server.fields.scm;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the scm_file_version table: the file versions commits changed.
 */
public class ScmFileVersionFields extends AbstractFields {

    private static final String TYPE = "Scm.ScmFileVersion";

    public ScmFileVersionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ScmFileVersionFields(String path) {
        super(path);
    }

    /**
     * The logical link names fileId and commitId go through the columns file_id and commit_id.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "scm_file_version")
            .column("id", "id", "GuidKey")
            .column("version", "version", "String")
            .column("status", "status", "String")
            .link("fileId", ScmFileFields.class, "file_id")
            .link("commitId", CommitFields.class, "commit_id");
    }

    public String id() {
        return field("id");
    }

    public String version() {
        return field("version");
    }

    public String status() {
        return field("status");
    }

    /**
     * Returns the linked file's fields rather than an id. ScmFileFields can then follow its own
     * link to the repository.
     */
    public ScmFileFields fileId() {
        return new ScmFileFields(link("fileId"));
    }

    public CommitFields commitId() {
        return new CommitFields(link("commitId"));
    }
}
