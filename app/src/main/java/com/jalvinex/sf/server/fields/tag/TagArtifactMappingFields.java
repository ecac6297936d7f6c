/*
 * Maps the tag_artifact_mapping table, whose rows pair a tag with an artifact, under
 * Tag.TagArtifactMapping. Two scalar accessors return the String from field, and tag() and
 * artifact() wrap linked paths in TagFields and ArtifactFields.
 */
package com.jalvinex.sf.server.fields.tag;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;

/**
 * Fields of the tag_artifact_mapping table: the tags of artifacts.
 */
public class TagArtifactMappingFields extends AbstractFields {

    private static final String TYPE = "Tag.TagArtifactMapping";

    public TagArtifactMappingFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public TagArtifactMappingFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Both links use the three-argument form, naming only tag_id and artifact_id on this
        // table; ArtifactFields declares no link back here.
        schema.table(TYPE, "tag_artifact_mapping")
            .column("surrogateId", "surrogate_id", "Integer")
            .column("dateCreated", "date_created", "Date")
            .link("tag", TagFields.class, "tag_id")
            .link("artifact", ArtifactFields.class, "artifact_id");
    }

    public String surrogateId() {
        return field("surrogateId");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    public TagFields tag() {
        return new TagFields(link("tag"));
    }

    public ArtifactFields artifact() {
        return new ArtifactFields(link("artifact"));
    }
}
