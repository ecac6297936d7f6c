/*
 * Appends one extra value to each exported artifact row. The value is built from the artifact's
 * field values and the multi-select field names of the artifact's folder. protectedProcessRow
 * reads the artifact key from column 0 and the folder key from column 1. It fetches a folder's
 * multi-select field names once, through doFolderFieldsQuery, keeps them in mFolderFieldsMap for
 * later rows, then appends the result of getMultiSelectValues. The helper beans are looked up
 * through CDI on every call and destroyed in finally blocks.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class ArtifactExportListPostProcessor extends AbstractPostProcessor {
    /**
     * Cache keyed by folder GUID, holding each folder's set of multi-select field names; it lives
     * as long as this processor instance.
     */
    private Map mFolderFieldsMap = new HashMap();

    public ArtifactExportListPostProcessor() {
    }

    private void doFolderFieldsQuery(FolderKey folderId) {
        Instance<FieldHelperBean> helperInstance = CDI.current().select(FieldHelperBean.class, new Annotation[0]);
        FieldHelperBean fieldHelper = helperInstance.get();
        try {
            Set multiSelectFields = fieldHelper.getFieldNamesByFolderIdAndDisplayType(folderId, FieldDisplayType.MULTISELECT.getValue());
            mFolderFieldsMap.put(folderId.getGuid(), multiSelectFields);
        } finally {
            // Destroying the bean in finally releases it even when the field-name lookup throws.
            helperInstance.destroy(fieldHelper);
        }
    }


    public boolean protectedProcessRow(DataRow dataRow) {
        GenericDataRow gdr = (GenericDataRow) dataRow;

        ArtifactKey artifactId = (ArtifactKey) gdr.get(0);
        FolderKey folderId = (FolderKey) gdr.get(1);

        Instance<FieldValueHelperBean> beanInstance = CDI.current().select(FieldValueHelperBean.class, new Annotation[0]);
        FieldValueHelperBean fieldValueHelper = beanInstance.get();
        try {
            Map fieldOptionsMap = new HashMap();
            Set multiSelectFields = null;
            // Only the first row of a folder triggers the field-name query; later rows from the
            // same folder read the cache.
            if (mFolderFieldsMap.containsKey(folderId.getGuid())) {
                multiSelectFields = (Set) mFolderFieldsMap.get(folderId.getGuid());
            } else {
                doFolderFieldsQuery(folderId);
                multiSelectFields = (Set) mFolderFieldsMap.get(folderId.getGuid());
            }

            List<FieldValueData> fieldValues = fieldValueHelper.getByArtifactIdAndValueType(artifactId, "field_value");
            gdr.add(getMultiSelectValues(fieldValues, fieldOptionsMap, multiSelectFields));
        } catch (NoSuchObjectException nfe) {
            // A missing object still yields one appended value, null, so this row keeps the same
            // column count as the other rows.
            gdr.add(null);
            return true;
        } finally {
            beanInstance.destroy(fieldValueHelper);
        }


        return true;
    }
}
