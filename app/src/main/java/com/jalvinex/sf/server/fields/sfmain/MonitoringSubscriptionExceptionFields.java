/*
 * Describes the mntr_subscription_exception table under the SfMain.MonitoringSubscriptionException
 * type. describe maps three columns and three links: to UserFields, GroupFields and FolderFields.
 * Column accessors return field lookups by logical name. Each link accessor wraps its link path in
 * a new Fields object of the target table.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the mntr_subscription_exception table: objects excluded from a user's or group's monitoring.
 */
public class MonitoringSubscriptionExceptionFields extends AbstractFields {

    private static final String TYPE = "SfMain.MonitoringSubscriptionException";

    public MonitoringSubscriptionExceptionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public MonitoringSubscriptionExceptionFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // describe declares the user, group and folder links without conditions. objectKey is a
        // plain ObjectKey column, so the excluded object itself cannot be navigated.
        schema.table(TYPE, "mntr_subscription_exception")
            .column("id", "id", "MonitoringSubscriptionExceptionKey")
            .column("objectKey", "object_key", "ObjectKey")
            .column("eventOperation", "event_operation", "String")
            .link("user", UserFields.class, "user_id")
            .link("group", GroupFields.class, "group_id")
            .link("folder", FolderFields.class, "folder_id");
    }

    public String id() {
        return field("id");
    }

    public String objectKey() {
        return field("objectKey");
    }

    public String eventOperation() {
        return field("eventOperation");
    }

    public UserFields user() {
        return new UserFields(link("user"));
    }

    /**
     * Follows group_id into GroupFields, from which the group's own user links can be reached.
     */
    public GroupFields group() {
        return new GroupFields(link("group"));
    }

    public FolderFields folder() {
        return new FolderFields(link("folder"));
    }
}
