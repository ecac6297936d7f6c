/*
 * Maps the parent values of a field that was cloned from a source folder into a target folder, so
 * that a value of the clone resolves to parent values in the target folder. The cached GUID map
 * built for that folder pair translates parent value keys found in the inherited mAllRelations.
 * The parent field itself is loaded lazily through a CDI-managed FieldHelperBean.
 */
package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class FieldValueHierarchyHelperForClonedField extends FieldValueHierarchyHelper implements Serializable {

    /**
     * Generated SVUID
     */
    private static final long serialVersionUID = -4690933631769356481L;

    /**
     * Id used to load the parent field on demand; when it is null, getParentField returns only
     * whatever mParentField already holds.
     */
    private String mParentFieldId;

    private FolderKey mSourceFolderKey;

    private FolderKey mTargetFolderKey;

    /**
     * @param parentFieldId id of the parent field
     * @param sourceFolder the folder the field was cloned from
     * @param targetFolder the folder the field was cloned to
     */
    public FieldValueHierarchyHelperForClonedField(String parentFieldId, FolderKey sourceFolder, FolderKey targetFolder) {
        mParentFieldId = parentFieldId;
        mSourceFolderKey = sourceFolder;
        mTargetFolderKey = targetFolder;
    }

    @Override
    public List<FieldValueKey> getParentFieldValuesForValue(String value) {
        List<FieldValueKey> result = new ArrayList<FieldValueKey>();
        CacheService cacheService = ServiceUtil.getCacheService();
        // The cache key is the source folder GUID followed by the target folder GUID, so swapping
        // the two folders yields a different key; the map is looked up by the GUIDs of parent
        // values from mAllRelations, and its results become the returned keys.
        Map<String, String> guidMap = (Map) cacheService.getCachedObject("TemplatedObjectsCache",
                mSourceFolderKey.getGuid() + mTargetFolderKey.getGuid());
        // Each parent value whose child list contains the given value adds one translated key, so
        // a value under three parents yields three keys in map iteration order.
        for (Map.Entry<FieldValueKey, List<String>> entry : mAllRelations.entrySet()) {
            if (entry.getValue().contains(value)) {
                FieldValueKey valueKey = new FieldValueKey(guidMap.get(entry.getKey().getGuid()));
                result.add(valueKey);
            }
        }
        return result;
    }

    @Override
    public FieldDO getParentField() {
        // The field is fetched at most once per helper, because later calls find mParentField
        // already set.
        if (mParentField == null && mParentFieldId != null) {
            Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class);
            FieldHelperBean fieldHelperBean = instance.get();
            try {
                mParentField = fieldHelperBean.getFieldData(new FieldKey(mParentFieldId));
            } catch (NoSuchObjectException e) {
                // Convert this to a system exception.
                throw new SfSystemException(e);
            } finally {
                // Runs whether the lookup succeeds or throws, so the bean instance obtained from
                // CDI is always released.
                instance.destroy(fieldHelperBean);
            }
        }
        return mParentField;
    }
}
