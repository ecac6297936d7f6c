/*
 * Converts between a GUID string and an ItemKey, resolving strings through the application
 * registry service.
 */
package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.ServiceUtil;

public class ItemKeyHandler implements TypeHandler {
    public Object convertFromString(String string)
    {
        ObjectKey objectKey = ServiceUtil.getApplicationRegistryService().getObjectKey(string);
        // Unlike FolderKeyHandler, a missing key fails too, since null is not an ItemKey.
        if ((Object) objectKey instanceof ItemKey)
        {
            return objectKey;
        }
        throw new InvalidConversionException();
    }

    public String convertToString(Object object)
    {
        if (object instanceof ItemKey)
        {
            return((ItemKey)object).getGuid();
        }
        throw new InvalidConversionException();
    }
}
