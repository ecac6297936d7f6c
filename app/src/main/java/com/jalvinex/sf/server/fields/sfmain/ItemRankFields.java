/*
 * Describes the item_rank table under the SfMain.ItemRank type. describe maps two columns and four
 * links to ItemFields, FolderFields and ProjectFields. The rank and id accessors return field
 * lookups. The link accessors wrap the link paths in new Fields objects, so a rank row can lead to
 * its item and folders.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the item_rank table: ranks of items in planning folders.
 */
public class ItemRankFields extends AbstractFields {

    private static final String TYPE = "SfMain.ItemRank";

    public ItemRankFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ItemRankFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // planningFolder uses pf_id and assignedPlanningFolder uses assigned_pf_id. Both target
        // FolderFields but stay separate joins. rank is declared Long yet read as a String.
        schema.table(TYPE, "item_rank")
            .column("id", "id", "ItemRankKey")
            .column("rank", "rank", "Long")
            .link("item", ItemFields.class, "item_id")
            .link("planningFolder", FolderFields.class, "pf_id")
            .link("assignedPlanningFolder", FolderFields.class, "assigned_pf_id")
            .link("project", ProjectFields.class, "project_id");
    }

    public String id() {
        return field("id");
    }

    public String rank() {
        return field("rank");
    }

    public ItemFields item() {
        return new ItemFields(link("item"));
    }

    public FolderFields planningFolder() {
        return new FolderFields(link("planningFolder"));
    }

    public FolderFields assignedPlanningFolder() {
        return new FolderFields(link("assignedPlanningFolder"));
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
