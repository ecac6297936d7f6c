package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.docman.DocumentRow;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Post processor that turns each row's version status key into its display string.
 */
public class DocumentVersionsPostProcessor extends AbstractPostProcessor
{
    /**
     * Replaces the version status key of the row with its display value.
     */
    public boolean protectedProcessRow(DataRow dataRow)
    {
        // Downcast to appropriate type
        DocumentRow documentRow = (DocumentRow)dataRow;

        // Get the desired versionStatus value using the field service
        try
        {
            // Before this call the row holds a field value key; after it, the display string. A
            // row must pass through only once.
            String versionStatus =
                ServiceUtil.getFieldService().getFieldValueString(new FieldValueKey(documentRow.getVersionStatus()), new UserSessionKey[0]);
            documentRow.setVersionStatus(versionStatus);
        }
        catch (NoSuchObjectException e)
        {
            // An unresolvable status key fails the whole run instead of leaving the raw key in the
            // row.
            throw new SfSystemException(e);
        }

        return true;
    }
}
