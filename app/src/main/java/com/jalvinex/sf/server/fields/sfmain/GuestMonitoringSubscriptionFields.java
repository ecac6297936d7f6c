/*
 * Describes the guest_mntr_subscription table under the SfMain.GuestMonitoringSubscription type.
 * describe maps eight columns and one link to UserFields. Each column accessor returns a field
 * lookup by logical name. createdBy wraps the link path in a new UserFields.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the guest_mntr_subscription table: monitoring subscriptions of guests, by e-mail address.
 */
public class GuestMonitoringSubscriptionFields extends AbstractFields {

    private static final String TYPE = "SfMain.GuestMonitoringSubscription";

    public GuestMonitoringSubscriptionFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public GuestMonitoringSubscriptionFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // This table has no version, last-modified date, deleted flag or group link, unlike the
        // group subscription table. The subscriber appears only through the email column, and
        // objectKey is a column, not a link.
        schema.table(TYPE, "guest_mntr_subscription")
            .column("id", "id", "GuestMonitoringSubscriptionKey")
            .column("email", "email", "String")
            .column("objectKey", "object_key", "ObjectKey")
            .column("status", "status", "String")
            .column("subscriptionType", "subscription_type", "Integer")
            .column("eventOperation", "event_operation", "String")
            .column("eventTargetType", "event_target_type", "String")
            .column("dateCreated", "date_created", "Date")
            .link("createdBy", UserFields.class, "created_by_id");
    }

    public String id() {
        return field("id");
    }

    public String email() {
        return field("email");
    }

    public String objectKey() {
        return field("objectKey");
    }

    public String status() {
        return field("status");
    }

    public String subscriptionType() {
        return field("subscriptionType");
    }

    public String eventOperation() {
        return field("eventOperation");
    }

    public String eventTargetType() {
        return field("eventTargetType");
    }

    public String dateCreated() {
        return field("dateCreated");
    }

    /**
     * createdBy is the only link, going over created_by_id.
     */
    public UserFields createdBy() {
        return new UserFields(link("createdBy"));
    }
}
