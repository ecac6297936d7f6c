package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AuditEntryFields;
import com.jalvinex.sf.server.services.core.DataList;

/**
 * The audit entries of an object ({@link AuditRow} elements), each with its changed properties.
 */
public class AuditList<T> extends DataList<T> {

    private static final long serialVersionUID = 2935862815474317744L;

    /**
     * The query of the audit entries: the members "id", "objectId", "operation", "transactionId",
     * "dateCreated", "changeStatus" and "createdBy" (the username of the creator), all selected.
     *
     * @param fields the fields of the audit entries
     * @return the query, without conditions
     */
    public static Query getBaseQuery(AuditEntryFields fields) {
        Query query = new Query();
        FieldElement id = query.addMember(fields.id(), "id");
        FieldElement objectId = query.addMember(fields.objectId(), "objectId");
        FieldElement operation = query.addMember(fields.operation(), "operation");
        FieldElement transactionId = query.addMember(fields.transactionId(), "transactionId");
        FieldElement dateCreated = query.addMember(fields.dateCreated(), "dateCreated");
        FieldElement changeStatus = query.addMember(fields.changeStatus(), "changeStatus");
        FieldElement createdBy = query.addMember(fields.userCreatedBy().username(), "createdBy");
        query.addSelect(id);
        query.addSelect(objectId);
        query.addSelect(operation);
        query.addSelect(transactionId);
        query.addSelect(dateCreated);
        query.addSelect(changeStatus);
        query.addSelect(createdBy);
        return query;
    }
}
