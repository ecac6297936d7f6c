package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.ObjectType;

/**
 * Thrown when an item is put into a folder that holds items of another type.
 */
public class ItemTypeMismatchException extends SfSystemException {

    private static final long serialVersionUID = 3258498773874573141L;

    private static final String CODE_ITEM_TYPE_MISMATCH = "Item type mismatch: ";

    /**
     * @param itemType the type of the item
     * @param containedType the type of the items the folder holds
     */
    public ItemTypeMismatchException(ObjectType itemType, ObjectType containedType) {
        super(CODE_ITEM_TYPE_MISMATCH + itemType + " in a folder of " + containedType);
    }
}
