/*
 * Maps the artifact table under Tracker.Artifact: describe registers forty columns, thirty-five
 * links and one relationship, and the accessors fall into three groups. Scalar accessors return
 * the String from field; link accessors wrap the path from link in ItemFields or FieldValueFields;
 * relationshipUser(name) combines the declared user relationship with a caller-chosen type name.
 * For example, new ArtifactFields().status() reaches the field value row referenced by status_fv.
 */
package com.jalvinex.sf.server.fields.tracker;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * Fields of the artifact table: artifacts, the items of trackers; fv0 to fv29 and text0 to text29 hold the values of the flexible fields.
 */
public class ArtifactFields extends AbstractFields implements ItemExtensionFields {

    /**
     * Registered by describe and used as the path of the no-arg constructor; artifacts reached
     * from the tag mapping come through the path constructor instead.
     */
    private static final String TYPE = "Tracker.Artifact";

    public ArtifactFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ArtifactFields(String path) {
        // Used by TagArtifactMappingFields.artifact(), which passes the path of its artifact link.
        super(path);
    }

    protected void describe(TableSchema schema) {
        // The chain lists the forty columns, then the extensionItem link joining id to id with the
        // item table, then four named field value links and thirty numbered ones, and last the
        // user relationship. Every FieldValueFields link uses the three-argument form with a
        // column on this table: status_fv, category_fv, customer_fv, group_fv, then fv0 to fv29,
        // where the logical name equals the column name.
        schema.table(TYPE, "artifact")
            .column("id", "id", "ArtifactKey")
            .column("description", "description", "Clob")
            .column("priority", "priority", "Integer")
            .column("estimatedEffort", "estimated_effort", "Integer")
            .column("actualEffort", "actual_effort", "Integer")
            .column("remainingEffort", "remaining_effort", "Integer")
            .column("points", "points", "Integer")
            .column("autosumming", "autosumming", "Boolean")
            .column("autoSummingPoints", "autosumming_points", "Boolean")
            .column("closeDate", "close_date", "Date")
            .column("text0", "text0", "String")
            .column("text1", "text1", "String")
            .column("text2", "text2", "String")
            .column("text3", "text3", "String")
            .column("text4", "text4", "String")
            .column("text5", "text5", "String")
            .column("text6", "text6", "String")
            .column("text7", "text7", "String")
            .column("text8", "text8", "String")
            .column("text9", "text9", "String")
            .column("text10", "text10", "String")
            .column("text11", "text11", "String")
            .column("text12", "text12", "String")
            .column("text13", "text13", "String")
            .column("text14", "text14", "String")
            .column("text15", "text15", "String")
            .column("text16", "text16", "String")
            .column("text17", "text17", "String")
            .column("text18", "text18", "String")
            .column("text19", "text19", "String")
            .column("text20", "text20", "String")
            .column("text21", "text21", "String")
            .column("text22", "text22", "String")
            .column("text23", "text23", "String")
            .column("text24", "text24", "String")
            .column("text25", "text25", "String")
            .column("text26", "text26", "String")
            .column("text27", "text27", "String")
            .column("text28", "text28", "String")
            .column("text29", "text29", "String")
            .link("extensionItem", ItemFields.class, "id", "id")
            .link("status", FieldValueFields.class, "status_fv")
            .link("category", FieldValueFields.class, "category_fv")
            .link("customer", FieldValueFields.class, "customer_fv")
            .link("group", FieldValueFields.class, "group_fv")
            .link("fv0", FieldValueFields.class, "fv0")
            .link("fv1", FieldValueFields.class, "fv1")
            .link("fv2", FieldValueFields.class, "fv2")
            .link("fv3", FieldValueFields.class, "fv3")
            .link("fv4", FieldValueFields.class, "fv4")
            .link("fv5", FieldValueFields.class, "fv5")
            .link("fv6", FieldValueFields.class, "fv6")
            .link("fv7", FieldValueFields.class, "fv7")
            .link("fv8", FieldValueFields.class, "fv8")
            .link("fv9", FieldValueFields.class, "fv9")
            .link("fv10", FieldValueFields.class, "fv10")
            .link("fv11", FieldValueFields.class, "fv11")
            .link("fv12", FieldValueFields.class, "fv12")
            .link("fv13", FieldValueFields.class, "fv13")
            .link("fv14", FieldValueFields.class, "fv14")
            .link("fv15", FieldValueFields.class, "fv15")
            .link("fv16", FieldValueFields.class, "fv16")
            .link("fv17", FieldValueFields.class, "fv17")
            .link("fv18", FieldValueFields.class, "fv18")
            .link("fv19", FieldValueFields.class, "fv19")
            .link("fv20", FieldValueFields.class, "fv20")
            .link("fv21", FieldValueFields.class, "fv21")
            .link("fv22", FieldValueFields.class, "fv22")
            .link("fv23", FieldValueFields.class, "fv23")
            .link("fv24", FieldValueFields.class, "fv24")
            .link("fv25", FieldValueFields.class, "fv25")
            .link("fv26", FieldValueFields.class, "fv26")
            .link("fv27", FieldValueFields.class, "fv27")
            .link("fv28", FieldValueFields.class, "fv28")
            .link("fv29", FieldValueFields.class, "fv29")
            .relationship("relationshipUser", UserFields.class, false);
    }

    /**
     * id is typed ArtifactKey; the extensionItem link joins on this same column.
     */
    public String id() {
        return field("id");
    }

    /**
     * description is the only Clob column of this table, while task descriptions are plain String;
     * the accessor still returns the String from field like the others.
     */
    public String description() {
        return field("description");
    }

    public String priority() {
        return field("priority");
    }

    /**
     * The three effort values and points are Integer columns; each effort name maps to the
     * snake_case column of the same words.
     */
    public String estimatedEffort() {
        return field("estimatedEffort");
    }

    public String actualEffort() {
        return field("actualEffort");
    }

    public String remainingEffort() {
        return field("remainingEffort");
    }

    public String points() {
        return field("points");
    }

    /**
     * autosumming maps to column autosumming, all lower case, while autoSummingPoints maps to
     * autosumming_points, so the logical names differ in capitals though their columns share a
     * prefix.
     */
    public String autosumming() {
        return field("autosumming");
    }

    public String autoSummingPoints() {
        return field("autoSummingPoints");
    }

    /**
     * closeDate is the only Date column of the artifact table.
     */
    public String closeDate() {
        return field("closeDate");
    }

    /**
     * text0 through text29 are thirty String columns whose logical and column names are identical;
     * adding text30 needs one column entry in describe and one accessor here.
     */
    public String text0() {
        return field("text0");
    }

    public String text1() {
        return field("text1");
    }

    public String text2() {
        return field("text2");
    }

    public String text3() {
        return field("text3");
    }

    public String text4() {
        return field("text4");
    }

    public String text5() {
        return field("text5");
    }

    public String text6() {
        return field("text6");
    }

    public String text7() {
        return field("text7");
    }

    public String text8() {
        return field("text8");
    }

    public String text9() {
        return field("text9");
    }

    public String text10() {
        return field("text10");
    }

    public String text11() {
        return field("text11");
    }

    public String text12() {
        return field("text12");
    }

    public String text13() {
        return field("text13");
    }

    public String text14() {
        return field("text14");
    }

    public String text15() {
        return field("text15");
    }

    public String text16() {
        return field("text16");
    }

    public String text17() {
        return field("text17");
    }

    public String text18() {
        return field("text18");
    }

    public String text19() {
        return field("text19");
    }

    public String text20() {
        return field("text20");
    }

    public String text21() {
        return field("text21");
    }

    public String text22() {
        return field("text22");
    }

    public String text23() {
        return field("text23");
    }

    public String text24() {
        return field("text24");
    }

    public String text25() {
        return field("text25");
    }

    public String text26() {
        return field("text26");
    }

    public String text27() {
        return field("text27");
    }

    public String text28() {
        return field("text28");
    }

    public String text29() {
        return field("text29");
    }

    /**
     * Follows the id-to-id link to the item table, as TaskFields does for tasks; both classes
     * implement ItemExtensionFields.
     */
    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }

    /**
     * Returns a FieldValueFields, not a String: the artifact stores its status as a reference in
     * status_fv, so any column of the status value is read through the returned object, unlike
     * TaskFields where status is a String column.
     */
    public FieldValueFields status() {
        return new FieldValueFields(link("status"));
    }

    /**
     * category, customer and group follow the same pattern through category_fv, customer_fv and
     * group_fv; their logical names drop the _fv suffix the columns carry.
     */
    public FieldValueFields category() {
        return new FieldValueFields(link("category"));
    }

    public FieldValueFields customer() {
        return new FieldValueFields(link("customer"));
    }

    public FieldValueFields group() {
        return new FieldValueFields(link("group"));
    }

    /**
     * fv0 through fv29 each wrap the path of the link with the same name, and that name is also
     * the column, so fv0() reaches the field value referenced by column fv0.
     */
    public FieldValueFields fv0() {
        return new FieldValueFields(link("fv0"));
    }

    public FieldValueFields fv1() {
        return new FieldValueFields(link("fv1"));
    }

    public FieldValueFields fv2() {
        return new FieldValueFields(link("fv2"));
    }

    public FieldValueFields fv3() {
        return new FieldValueFields(link("fv3"));
    }

    public FieldValueFields fv4() {
        return new FieldValueFields(link("fv4"));
    }

    public FieldValueFields fv5() {
        return new FieldValueFields(link("fv5"));
    }

    public FieldValueFields fv6() {
        return new FieldValueFields(link("fv6"));
    }

    public FieldValueFields fv7() {
        return new FieldValueFields(link("fv7"));
    }

    public FieldValueFields fv8() {
        return new FieldValueFields(link("fv8"));
    }

    public FieldValueFields fv9() {
        return new FieldValueFields(link("fv9"));
    }

    /**
     * Each call creates a new FieldValueFields from link's result, so two calls return distinct
     * objects.
     */
    public FieldValueFields fv10() {
        return new FieldValueFields(link("fv10"));
    }

    public FieldValueFields fv11() {
        return new FieldValueFields(link("fv11"));
    }

    public FieldValueFields fv12() {
        return new FieldValueFields(link("fv12"));
    }

    public FieldValueFields fv13() {
        return new FieldValueFields(link("fv13"));
    }

    public FieldValueFields fv14() {
        return new FieldValueFields(link("fv14"));
    }

    public FieldValueFields fv15() {
        return new FieldValueFields(link("fv15"));
    }

    public FieldValueFields fv16() {
        return new FieldValueFields(link("fv16"));
    }

    public FieldValueFields fv17() {
        return new FieldValueFields(link("fv17"));
    }

    public FieldValueFields fv18() {
        return new FieldValueFields(link("fv18"));
    }

    public FieldValueFields fv19() {
        return new FieldValueFields(link("fv19"));
    }

    public FieldValueFields fv20() {
        return new FieldValueFields(link("fv20"));
    }

    public FieldValueFields fv21() {
        return new FieldValueFields(link("fv21"));
    }

    public FieldValueFields fv22() {
        return new FieldValueFields(link("fv22"));
    }

    public FieldValueFields fv23() {
        return new FieldValueFields(link("fv23"));
    }

    public FieldValueFields fv24() {
        return new FieldValueFields(link("fv24"));
    }

    public FieldValueFields fv25() {
        return new FieldValueFields(link("fv25"));
    }

    public FieldValueFields fv26() {
        return new FieldValueFields(link("fv26"));
    }

    public FieldValueFields fv27() {
        return new FieldValueFields(link("fv27"));
    }

    public FieldValueFields fv28() {
        return new FieldValueFields(link("fv28"));
    }

    /**
     * The last numbered link; an fv30 would need a link entry with its column in describe and an
     * accessor after this one.
     */
    public FieldValueFields fv29() {
        return new FieldValueFields(link("fv29"));
    }

    /**
     * @param relationshipName the name of the relationship type
     * @return the fields of the object at the other end of such a relationship
     */
    public UserFields relationshipUser(String relationshipName) {
        // Passes the caller's relationship type name with the single declared relationshipUser, so
        // one declaration covers every user relationship type; TaskFields uses the same pattern.
        return new UserFields(link("relationshipUser", relationshipName));
    }
}
