/*
 * Maps applications linked into projects onto linked_application: application type and URL,
 * display order, icon file, single sign-on and visibility flags, and tool type. It also carries
 * the extensionItem link to the item table. describe registers the logical names, and the
 * accessors pass the same names to field or link.
 */
package com.jalvinex.sf.server.fields.linkedapplication;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * Fields of the linked_application table: applications linked into projects.
 */
public class LinkedApplicationFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "LinkedApplication.LinkedApplication";

    public LinkedApplicationFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public LinkedApplicationFields(String path) {
        super(path);
    }

    /**
     * toolType maps to the tooltype column, with no underscore, unlike the other two-word names
     * here. The accessor still uses the logical name toolType.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "linked_application")
            .column("id", "id", "LinkedApplicationKey")
            .column("applicationType", "application_type", "String")
            .column("applicationUrl", "application_url", "String")
            .column("displayOrder", "display_order", "Integer")
            .column("iconFileId", "icon_file_id", "String")
            .column("singleSignonEnabled", "single_signon_enabled", "Boolean")
            .column("visible", "visible", "Boolean")
            .column("toolType", "tooltype", "String")
            .link("extensionItem", ItemFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    public String applicationType() {
        return field("applicationType");
    }

    public String applicationUrl() {
        return field("applicationUrl");
    }

    /**
     * Yields a String although display_order is registered as Integer, so sorting by it
     * numerically needs a conversion first.
     */
    public String displayOrder() {
        return field("displayOrder");
    }

    /**
     * iconFileId is a plain String column here, not a link, so no accessor in this class reaches
     * the icon's stored file.
     */
    public String iconFileId() {
        return field("iconFileId");
    }

    public String singleSignonEnabled() {
        return field("singleSignonEnabled");
    }

    public String visible() {
        return field("visible");
    }

    public String toolType() {
        return field("toolType");
    }

    /**
     * The extensionItem link pairs id with id, as in the other item extensions.
     */
    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }
}
