package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.CustomEventHandlerFields;
import com.jalvinex.sf.server.services.core.DataList;

/**
 * The custom event handlers ({@link CustomEventHandlerRow} elements).
 */
public class CustomEventHandlerList<T> extends DataList<T> {

    private static final long serialVersionUID = -8702380016212860522L;

    /**
     * The query of the handlers: the members "id", "name", "description", "customizationName",
     * "priority" and "enabled", all selected.
     *
     * @param fields the fields of the handlers
     * @return the query, without conditions or order
     */
    public static Query getBaseQuery(CustomEventHandlerFields fields) {
        Query query = new Query();
        FieldElement id = query.addMember(fields.id(), "id");
        FieldElement name = query.addMember(fields.name(), "name");
        FieldElement description = query.addMember(fields.description(), "description");
        FieldElement customizationName = query.addMember(fields.customizationName(), "customizationName");
        FieldElement priority = query.addMember(fields.priority(), "priority");
        FieldElement enabled = query.addMember(fields.enabled(), "enabled");
        query.addSelect(id);
        query.addSelect(name);
        query.addSelect(description);
        query.addSelect(customizationName);
        query.addSelect(priority);
        query.addSelect(enabled);
        return query;
    }
}
