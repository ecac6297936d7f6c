package com.jalvinex.sf.server.fields.tracker;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the artifact_multiselect table: the values of the multiselect and user fields of artifacts.
 */
public class ArtifactMultiselectFields extends AbstractFields {

    private static final String TYPE = "Tracker.ArtifactMultiselect";

    public ArtifactMultiselectFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ArtifactMultiselectFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "artifact_multiselect")
            .column("id", "id", "ArtifactMultiselectKey")
            .column("artifactId", "artifact_id", "ArtifactKey")
            .column("valueId", "value_id", "UserKey")
            .column("valueType", "value_type", "String")
            .column("userFieldId", "user_field_id", "FieldKey");
    }

    public String id() {
        return field("id");
    }

    public String artifactId() {
        return field("artifactId");
    }

    public String valueId() {
        return field("valueId");
    }

    public String valueType() {
        return field("valueType");
    }

    public String userFieldId() {
        return field("userFieldId");
    }
}
