package com.jalvinex.sf.server.fields.docman;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the document_multiselect table: the values of the multiselect and user fields of documents.
 */
public class DocumentMultiSelectFields extends AbstractFields {

    private static final String TYPE = "DocMan.DocumentMultiSelect";

    public DocumentMultiSelectFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public DocumentMultiSelectFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "document_multiselect")
            .column("id", "id", "DocumentMultiSelectKey")
            .column("documentId", "document_id", "DocumentKey")
            .column("valueId", "value_id", "UserKey")
            .column("valueType", "value_type", "String")
            .column("userFieldId", "user_field_id", "FieldKey");
    }

    public String id() {
        return field("id");
    }

    public String documentId() {
        return field("documentId");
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
