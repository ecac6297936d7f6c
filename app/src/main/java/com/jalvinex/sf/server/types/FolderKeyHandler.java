/*
 * Converts between a GUID string and a FolderKey, resolving strings through the application
 * registry service.
 */
package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.ServiceUtil;

public class FolderKeyHandler implements TypeHandler {
    public Object convertFromString(String string)
    {
        Object key = ServiceUtil.getApplicationRegistryService().getObjectKey(string);
        // A lookup that finds nothing returns null, while a key of any other kind is rejected.
        if (key != null && !(key instanceof FolderKey))
        {
            throw new InvalidConversionException();
        }
        return (FolderKey) key;
    }

    public String convertToString(Object object)
    {
        if (object instanceof FolderKey)
        {
            return((FolderKey)object).getGuid();
        }
        throw new InvalidConversionException();
    }
}
