/*
 * Maps the audit_change table: one property change per row, with name, type, old and new Clob
 * values and a flex field flag. Column accessors return field's String, and auditEntry() leads to
 * the entry row through audit_entry_id.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the audit_change table: the property changes of an audit entry.
 */
public class AuditChangeFields extends AbstractFields {

    private static final String TYPE = "SfMain.AuditChange";

    public AuditChangeFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public AuditChangeFields(String path) {
        super(path);
    }

    /**
     * Changes point to their entry, not the other way round, so a change reaches AuditEntryFields
     * through this link. AuditEntryFields declares no link back.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "audit_change")
            .column("id", "id", "GuidKey")
            .column("propertyName", "property_name", "String")
            .column("propertyType", "property_type", "String")
            .column("oldValue", "old_value", "Clob")
            .column("newValue", "new_value", "Clob")
            .column("flexField", "is_flex_field", "Boolean")
            .link("auditEntry", AuditEntryFields.class, "audit_entry_id");
    }

    public String id() {
        return field("id");
    }

    public String propertyName() {
        return field("propertyName");
    }

    public String propertyType() {
        return field("propertyType");
    }

    public String oldValue() {
        return field("oldValue");
    }

    public String newValue() {
        return field("newValue");
    }

    /**
     * The logical name flexField maps to the column is_flex_field.
     */
    public String flexField() {
        return field("flexField");
    }

    /**
     * Wraps the audit_entry_id link path in AuditEntryFields. From there userCreatedBy() leads on
     * to the user.
     */
    public AuditEntryFields auditEntry() {
        return new AuditEntryFields(link("auditEntry"));
    }
}
