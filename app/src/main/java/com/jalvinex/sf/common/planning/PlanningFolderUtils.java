package com.jalvinex.sf.common.planning;

import com.jalvinex.sf.server.services.field.FieldDO;

/**
 * Helpers for the fields of the planning folder application.
 */
public class PlanningFolderUtils {

    /** Name of the status field. */
    private static final String STATUS_FIELD_NAME = "Status";

    private PlanningFolderUtils() {
    }

    /**
     * @param fields the fields of the planning folder application, may be null
     * @return the first field named "status", or null when there is none
     */
    public static FieldDO getStatusField(FieldDO[] fields) {
        if (fields == null) {
            return null;
        }
        for (FieldDO field : fields) {
            if (STATUS_FIELD_NAME.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }
}
