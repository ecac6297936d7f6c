/*
 * Maps the scm_repository table to logical names and accessors. describe registers six columns and
 * a link to the folder row; each column accessor passes its logical name to field, and
 * extensionFolder() wraps the link in FolderFields. ScmFileFields reaches this class through its
 * repository_id link.
 */
package com.jalvinex.sf.server.fields.scm;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the scm_repository table: SCM repositories.
 */
public class RepositoryFields extends AbstractFields implements FolderExtensionFields {

    /**
     * Used by both the no-argument constructor and schema.table, so they carry the same type name.
     */
    private static final String TYPE = "Scm.Repository";

    public RepositoryFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RepositoryFields(String path) {
        super(path);
    }

    /**
     * Three of the columns are Boolean flags, but field returns each one as a String. The link
     * names id twice, like the folder links of the other folder extension tables.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "scm_repository")
            .column("id", "id", "RepositoryKey")
            .column("systemId", "system_id", "String")
            .column("repositoryPath", "repository_path", "String")
            .column("idRequiredOnCommit", "id_required_on_commit", "Boolean")
            .column("hideMonitoringDetails", "hide_monitoring_details", "Boolean")
            .column("searchEnabled", "search_enabled", "Boolean")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    /**
     * Logical name systemId, column system_id.
     */
    public String systemId() {
        return field("systemId");
    }

    public String repositoryPath() {
        return field("repositoryPath");
    }

    public String idRequiredOnCommit() {
        return field("idRequiredOnCommit");
    }

    public String hideMonitoringDetails() {
        return field("hideMonitoringDetails");
    }

    public String searchEnabled() {
        return field("searchEnabled");
    }

    /**
     * Passes link's result to FolderFields, so a caller reaches the folder row that this row's id
     * is linked to.
     */
    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
