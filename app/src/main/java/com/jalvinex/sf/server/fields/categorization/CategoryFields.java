/*
 * Maps the category table, whose rows extend folder rows. Its only own column is id, and
 * extensionFolder joins id to the folder table's id, so folder columns can be reached from a
 * category path.
 */
package com.jalvinex.sf.server.fields.categorization;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the category table: project categories.
 */
public class CategoryFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "Categorization.Category";

    public CategoryFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public CategoryFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "category")
            .column("id", "id", "CategoryKey")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    /**
     * From a root instance this yields "Categorization.Category.extensionFolder".
     */
    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
