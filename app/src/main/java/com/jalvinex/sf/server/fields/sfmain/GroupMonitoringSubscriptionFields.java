/*
 * Describes the group_mntr_subscription table under the SfMain.GroupMonitoringSubscription type.
 * describe maps ten columns and three links: one to GroupFields and two to UserFields. Column
 * accessors return field lookups by logical name, and link accessors wrap the path from link in a
 * new Fields object. The subscribing group can therefore be followed into its own columns and user
 * links.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the group_mntr_subscription table: monitoring subscriptions of user groups.
 */
public class GroupMonitoringSubscriptionFields extends AbstractFields {

    private static final String TYPE = "SfMain.GroupMonitoringSubscription";

    public GroupMonitoringSubscriptionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public GroupMonitoringSubscriptionFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // objectKey is an ObjectKey column, not a link, so the monitored object cannot be
        // navigated from here. subscriptionType is declared Integer, while eventOperation and
        // eventTargetType are Strings.
        schema.table(TYPE, "group_mntr_subscription")
            .column("id", "id", "GroupMonitoringSubscriptionKey")
            .column("objectKey", "object_key", "ObjectKey")
            .column("status", "status", "String")
            .column("subscriptionType", "subscription_type", "Integer")
            .column("eventOperation", "event_operation", "String")
            .column("eventTargetType", "event_target_type", "String")
            .column("version", "version", "Integer")
            .column("dateCreated", "date_created", "Date")
            .column("dateLastModified", "date_last_modified", "Date")
            .column("deleted", "is_deleted", "Boolean")
            .link("group", GroupFields.class, "group_id")
            .link("createdBy", UserFields.class, "created_by_id")
            .link("lastModifiedBy", UserFields.class, "last_modified_by_id");
    }

    public String id() {
        return field("id");
    }

    public String objectKey() {
        return field("objectKey");
    }

    public String status() {
        return field("status");
    }

    /**
     * Returns a String although the column is declared Integer.
     */
    public String subscriptionType() {
        return field("subscriptionType");
    }

    public String eventOperation() {
        return field("eventOperation");
    }

    public String eventTargetType() {
        return field("eventTargetType");
    }

    public String version() {
        return field("version");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    public String dateLastModified() {
        return field("dateLastModified");
    }

    public String deleted() {
        return field("deleted");
    }

    /**
     * Follows group_id into GroupFields. From there, group().createdBy() reaches the user who
     * created the group.
     */
    public GroupFields group() {
        return new GroupFields(link("group"));
    }

    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }

    public UserFields lastModifiedBy() {
        return new UserFields(link("lastModifiedBy"));
    }
}
