/*
 * Maps document folders onto document_folder, which registers only an id and the extensionFolder
 * link to the folder table of FolderFields. Folder data beyond the id is reached through
 * extensionFolder().
 */
package com.jalvinex.sf.server.fields.docman;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of the document_folder table: document folders.
 */
public class DocumentFolderFields extends AbstractFields implements FolderExtensionFields {

    private static final String TYPE = "DocMan.DocumentFolder";

    public DocumentFolderFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public DocumentFolderFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "document_folder")
            .column("id", "id", "DocumentFolderKey")
            .link("extensionFolder", FolderFields.class, "id", "id");
    }

    public String id() {
        return field("id");
    }

    /**
     * Hands the path of the extensionFolder link to FolderFields, so calls on the result refer to
     * the folder row linked from this one.
     */
    public FolderFields extensionFolder() {
        return new FolderFields(link("extensionFolder"));
    }
}
