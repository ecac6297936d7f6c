package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.ServiceUtil;

public class FolderKeyHandler implements TypeHandler {
    public Object convertFromString(String string)
    {
        return (FolderKey) (Object) ServiceUtil.getApplicationRegistryService().getObjectKey(string);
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
