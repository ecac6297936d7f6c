package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.util.SfTypeXmlHelper;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An object type of an application, read from the "item-type" element of its descriptor: its
 * name and id prefix, the handle that exports its objects for searching, its operation
 * categories (with their operations and resources) and its auto-monitoring. The object types of
 * integrated applications get their operations from the permissions kept in the database.
 */
public class ObjectTypeDef implements Serializable {

    private static final long serialVersionUID = -8416930512718512591L;

    private ApplicationDefIF mApplicationDef;

    private String mObjectTypeName;

    private String mObjectTypePrefix;

    private String mSearchExportHandleName;

    /** The operation categories by name, in descriptor order. */
    private final Map<String, OperationCategoryDef> mOperationCategoryDefs = new LinkedHashMap<String, OperationCategoryDef>();

    private AutoMonitoringDef mAutoMonitoringDef;

    public class Tag {
        public static final String OBJECT_TYPE_NAME = "object-type-name";
        public static final String OBJECT_TYPE_PREFIX = "object-type-prefix";
        public static final String SEARCH_EXPORT_HANDLE = "search-export-handle";
        public static final String OPERATION_CATEGORIES = "operation-categories";
        public static final String OPERATION_CATEGORY = "operation-category";
        public static final String AUTO_MONITORING = "auto-monitoring";
    }

    /**
     * Reads the object type from its element of the application's descriptor.
     *
     * @param applicationDef the application
     * @param elObjectType the "item-type" element
     */
    public void readFromDescriptor(ApplicationDef applicationDef, Element elObjectType) {
        mApplicationDef = applicationDef;
        mObjectTypeName = SfTypeXmlHelper.getChildElementText(elObjectType, Tag.OBJECT_TYPE_NAME, "SfName");
        mObjectTypePrefix = XmlHelper.getChildElementText(elObjectType, Tag.OBJECT_TYPE_PREFIX);
        mSearchExportHandleName = XmlHelper.getChildElementText(elObjectType, Tag.SEARCH_EXPORT_HANDLE);
        Element elCategories = XmlHelper.getFirstChildOfType(elObjectType, Tag.OPERATION_CATEGORIES);
        if (elCategories != null) {
            for (Element elCategory = XmlHelper.getFirstChildOfType(elCategories, Tag.OPERATION_CATEGORY); elCategory != null; elCategory = XmlHelper.getNextChildOfType(elCategory, Tag.OPERATION_CATEGORY)) {
                OperationCategoryDef categoryDef = new OperationCategoryDef();
                categoryDef.readFromDescriptor(elCategory);
                mOperationCategoryDefs.put(categoryDef.getCategoryName(), categoryDef);
            }
        }
        Element elAutoMonitoring = XmlHelper.getFirstChildOfType(elObjectType, Tag.AUTO_MONITORING);
        if (elAutoMonitoring != null) {
            mAutoMonitoringDef = new AutoMonitoringDef();
            mAutoMonitoringDef.readFromDescriptor(elAutoMonitoring);
        }
    }

    /**
     * Adds an operation of an integrated application, kept in the database as a permission: the
     * permission is both the category and the operation.
     *
     * @param permission the permission
     * @param resourceName the name of the resource the operation applies to, empty for none
     * @param resourcePath the path of that resource
     */
    public void readObjectTypeDefFromDb(String permission, String resourceName, String resourcePath) {
        OperationCategoryDef categoryDef = mOperationCategoryDefs.get(permission);
        if (categoryDef == null) {
            categoryDef = new OperationCategoryDef(permission);
            mOperationCategoryDefs.put(permission, categoryDef);
        }
        OperationDef operationDef = categoryDef.getOrCreateOperationDef(permission);
        if (!StringUtil.isEmpty(resourceName)) {
            operationDef.addResourceDef(new ResourceDef(resourceName, null, resourcePath, null));
        }
    }

    /**
     * @param applicationDef the application of the object type
     */
    public void setApplicationDef(ApplicationDefIF applicationDef) {
        mApplicationDef = applicationDef;
    }

    public String getObjectTypeName() {
        return mObjectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        mObjectTypeName = objectTypeName;
    }

    /**
     * @return the prefix of the ids of the objects of the type
     */
    public String getObjectTypePrefix() {
        return mObjectTypePrefix;
    }

    public void setObjectTypePrefix(String objectTypePrefix) {
        mObjectTypePrefix = objectTypePrefix;
    }

    /**
     * @return the object type, of the application and name of this definition
     */
    public ObjectType getObjectType() {
        return ObjectType.createObjectType(mApplicationDef.getApplicationName(), mObjectTypeName);
    }

    /**
     * @return the name of the handle that exports the objects of the type for searching, or null
     */
    public String getSearchExportHandleName() {
        return mSearchExportHandleName;
    }

    /**
     * @param categoryName the name of an operation category
     * @return the category, or null if the type has no such category
     */
    public OperationCategoryDef getOperationCategoryDef(String categoryName) {
        return mOperationCategoryDefs.get(categoryName);
    }

    /**
     * @return the auto-monitoring of the type, or null if it has none
     */
    public AutoMonitoringDef getAutoMonitoringDef() {
        return mAutoMonitoringDef;
    }
}
