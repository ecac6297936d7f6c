package com.jalvinex.sf.server.fields;

import com.jalvinex.sf.server.fields.sfmain.FolderFields;

/**
 * Fields of a table that extends the folder table: its rows share their id with a folder row.
 */
public interface FolderExtensionFields {

    /**
     * @return the fields of the folder row this row extends
     */
    FolderFields extensionFolder();
}
