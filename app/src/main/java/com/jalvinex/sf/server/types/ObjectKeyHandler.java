/*
 * Maps a string to whatever key the application registry returns for it, and a key back to its
 * GUID; any non-ObjectKey, including null, is rejected.
 */
package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.ServiceUtil;

public class ObjectKeyHandler implements TypeHandler {
    public Object convertFromString(String string)
    {
        return ServiceUtil.getApplicationRegistryService().getObjectKey(string);
    }

    public String convertToString(Object object)
    {
        if (object instanceof ObjectKey)
        {
            return((ObjectKey)object).getGuid();
        }
        throw new InvalidConversionException();
    }
}
