package com.jalvinex.sf.server.fields.frs;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;

/**
 * Fields of the frs_release table: releases of packages.
 */
public class ReleaseFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "Frs.Release";

    public ReleaseFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ReleaseFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "frs_release")
            .column("id", "id", "ReleaseKey")
            .column("status", "status", "String")
            .column("downloaded", "downloaded", "Integer")
            .link("extensionFolder", FolderFields.class, "id", "id")
            .link("maturity", FieldValueFields.class, "maturity_fv")
            .relationship("relationshipArtifact", ArtifactFields.class, true);
    }

    public String id() {
        return field("id");
    }

    public String status() {
        return field("status");
    }

    public String downloaded() {
        return field("downloaded");
    }

    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }

    public FieldValueFields maturity() {
        return new FieldValueFields(link("maturity"));
    }

    /**
     * @param relationshipName the name of the relationship type
     * @return the fields of the object at the other end of such a relationship
     */
    public ArtifactFields relationshipArtifact(String relationshipName) {
        return new ArtifactFields(link("relationshipArtifact", relationshipName));
    }
}
