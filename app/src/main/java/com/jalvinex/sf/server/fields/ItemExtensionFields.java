package com.jalvinex.sf.server.fields;

import com.jalvinex.sf.server.fields.sfmain.ItemFields;

/**
 * Fields of a table that extends the item table: its rows share their id with an item row.
 */
public interface ItemExtensionFields {

    /**
     * @return the fields of the item row this row extends
     */
    ItemFields extensionItem();
}
