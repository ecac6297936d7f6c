/*
 * Maps the category_link table, whose rows extend item rows. extensionItem joins id to the item
 * id. project joins obj_id to the project id through the three-argument schema link, which sets
 * the child column to "id".
 */
package com.jalvinex.sf.server.fields.categorization;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;

/**
 * Fields of the category_link table: links of projects to categories.
 */
public class CategoryLinkFields extends AbstractFields implements ItemExtensionFields {

    private static final String TYPE = "Categorization.CategoryLink";

    public CategoryLinkFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public CategoryLinkFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "category_link")
            .column("id", "id", "CategoryLinkKey")
            .link("extensionItem", ItemFields.class, "id", "id")
            .link("project", ProjectFields.class, "obj_id");
    }

    public String id() {
        return field("id");
    }

    public ItemFields extensionItem() {
        return new ItemFields(link("extensionItem"));
    }

    /**
     * From a root instance this yields "Categorization.CategoryLink.project", and column calls on
     * the returned fields append to that path.
     */
    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }
}
