package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AuditChangeFields;
import com.jalvinex.sf.server.services.core.DataList;

/**
 * Changed properties of audit entries ({@link AuditChangeRow} elements).
 */
public class AuditChangeList<T> extends DataList<T> {

    private static final long serialVersionUID = -5097417240307311522L;

    /**
     * The query of the changes: the selected members "id", "auditEntryId", "propertyName",
     * "propertyType", "oldValue", "newValue" and "flexField", and the members "objectId" and
     * "changeStatus" of the audit entry, for conditions.
     *
     * @param fields the fields of the changes
     * @return the query, without conditions
     */
    public static Query getBaseQuery(AuditChangeFields fields) {
        Query query = new Query();
        FieldElement id = query.addMember(fields.id(), "id");
        FieldElement auditEntryId = query.addMember(fields.auditEntry().id(), "auditEntryId");
        query.addMember(fields.auditEntry().objectId(), "objectId");
        query.addMember(fields.auditEntry().changeStatus(), "changeStatus");
        FieldElement propertyName = query.addMember(fields.propertyName(), "propertyName");
        FieldElement propertyType = query.addMember(fields.propertyType(), "propertyType");
        FieldElement oldValue = query.addMember(fields.oldValue(), "oldValue");
        FieldElement newValue = query.addMember(fields.newValue(), "newValue");
        FieldElement flexField = query.addMember(fields.flexField(), "flexField");
        query.addSelect(id);
        query.addSelect(auditEntryId);
        query.addSelect(propertyName);
        query.addSelect(propertyType);
        query.addSelect(oldValue);
        query.addSelect(newValue);
        query.addSelect(flexField);
        return query;
    }
}
