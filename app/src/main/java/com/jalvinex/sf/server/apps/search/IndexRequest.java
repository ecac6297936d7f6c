package com.jalvinex.sf.server.apps.search;

import com.jalvinex.sf.server.services.applicationexport.ExportDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;
import java.util.Map;

/**
 * A request to the search indexing server to add, update or delete the index entries of an
 * object. Requests other than deletes carry the object's exported data.
 */
public class IndexRequest implements Serializable {

    private static final long serialVersionUID = -5304913316937046470L;

    private final ObjectKey mObjectKey;

    private final int mObjectVersion;

    private final String mKeyFieldName;

    private final ObjectType mObjectType;

    private final String mIndexAction;

    private final Map<String, String> mAdditionalIndexParameters;

    private ExportDO mObjectData;

    /**
     * @param objectKey the object
     * @param objectVersion the version of the object to index, -1 for its current one
     * @param keyFieldName the name of the index field holding the object's key
     * @param objectType the type of the object
     * @param indexAction "add", "update" or "delete"
     * @param additionalIndexParameters further parameters of the export, or null
     */
    public IndexRequest(ObjectKey objectKey, int objectVersion, String keyFieldName, ObjectType objectType,
            String indexAction, Map<String, String> additionalIndexParameters) {
        mObjectKey = objectKey;
        mObjectVersion = objectVersion;
        mKeyFieldName = keyFieldName;
        mObjectType = objectType;
        mIndexAction = indexAction;
        mAdditionalIndexParameters = additionalIndexParameters;
    }

    /**
     * @return the object
     */
    public ObjectKey getObjectKey() {
        return mObjectKey;
    }

    /**
     * @return the type of the object
     */
    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * @return "add", "update" or "delete"
     */
    public String getIndexAction() {
        return mIndexAction;
    }

    /**
     * @return further parameters of the export, or null
     */
    public Map<String, String> getAdditionalIndexParameters() {
        return mAdditionalIndexParameters;
    }

    /**
     * @return the name of the index field holding the object's key
     */
    public String getKeyFieldName() {
        return mKeyFieldName;
    }

    /**
     * @return the exported data of the object, null for a delete
     */
    public ExportDO getObjectData() {
        return mObjectData;
    }

    /**
     * @param objectData the exported data of the object, to be indexed
     */
    public void setObjectData(ExportDO objectData) {
        mObjectData = objectData;
    }

    @Override
    public String toString() {
        return "IndexRequest[" + mIndexAction + " " + mObjectType + " " + (mObjectKey == null ? null
                : mObjectKey.getGuid()) + " version " + mObjectVersion + " key field " + mKeyFieldName + "]";
    }
}
