package com.jalvinex.sf.server.fields.scm;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the scm_file table: files of SCM repositories.
 */
public class ScmFileFields extends AbstractFields {

    private static final String TYPE = "Scm.ScmFile";

    public ScmFileFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ScmFileFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "scm_file")
            .column("id", "id", "ScmFileKey")
            .column("filename", "filename", "String")
            .link("repositoryId", RepositoryFields.class, "repository_id");
    }

    public String id() {
        return field("id");
    }

    public String filename() {
        return field("filename");
    }

    public RepositoryFields repositoryId() {
        return new RepositoryFields(link("repositoryId"));
    }
}
