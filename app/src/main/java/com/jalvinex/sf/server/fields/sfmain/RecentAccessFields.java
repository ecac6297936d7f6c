/*
 * Maps the recent_access table, which records an object, a user, an access type and a creation
 * date per row. No links are declared, so this class offers no accessor that leads to another
 * fields class.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the recent_access table: objects recently accessed by users.
 */
public class RecentAccessFields extends AbstractFields {

    private static final String TYPE = "SfMain.RecentAccess";

    public RecentAccessFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public RecentAccessFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // userId is a column declared UserKey, not a link to UserFields. The user is therefore
        // available only as a value, and a caller cannot navigate on to user properties from here.
        schema.table(TYPE, "recent_access")
            .column("id", "id", "RecentAccessKey")
            .column("objectId", "object_id", "ObjectKey")
            .column("userId", "user_id", "UserKey")
            .column("accessType", "access_type", "String")
            .column("dateCreated", "date_created", "Date");
    }

    public String id() {
        return field("id");
    }

    public String objectId() {
        return field("objectId");
    }

    /**
     * Returns the user_id column's field as a plain property; compare
     * MonitoringSubscriptionFields, where user_id is a link.
     */
    public String userId() {
        return field("userId");
    }

    public String accessType() {
        return field("accessType");
    }

    public String dateCreated() {
        return field("dateCreated");
    }
}
