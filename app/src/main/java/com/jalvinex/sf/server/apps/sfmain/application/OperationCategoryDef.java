package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An operation category of an object type (for example "view" or "edit"), read from the
 * descriptor, with its operations.
 */
public class OperationCategoryDef implements Serializable {

    private static final long serialVersionUID = -1046406618542063585L;

    private String mCategoryName;

    /** The operations by name, in descriptor order. */
    private final Map<String, OperationDef> mOperationDefs = new LinkedHashMap<String, OperationDef>();

    public class Tag {
        public static final String OPERATION_CATEGORY_NAME = "operation-category-name";
        public static final String OPERATION = "operation";
    }

    OperationCategoryDef() {
    }

    OperationCategoryDef(String categoryName) {
        mCategoryName = categoryName;
    }

    void readFromDescriptor(Element elCategory) {
        mCategoryName = XmlHelper.getChildElementText(elCategory, Tag.OPERATION_CATEGORY_NAME);
        for (Element elOperation = XmlHelper.getFirstChildOfType(elCategory, Tag.OPERATION); elOperation != null; elOperation = XmlHelper.getNextChildOfType(elOperation, Tag.OPERATION)) {
            OperationDef operationDef = new OperationDef();
            operationDef.readFromDescriptor(elOperation);
            mOperationDefs.put(operationDef.getOperationName(), operationDef);
        }
    }

    String getCategoryName() {
        return mCategoryName;
    }

    /**
     * @param operationName the name of an operation
     * @return the operation, made if the category has none of that name
     */
    OperationDef getOrCreateOperationDef(String operationName) {
        OperationDef operationDef = mOperationDefs.get(operationName);
        if (operationDef == null) {
            operationDef = new OperationDef(operationName);
            mOperationDefs.put(operationName, operationDef);
        }
        return operationDef;
    }

    /**
     * @param operationName the name of an operation
     * @return the operation, or null if the category has no such operation
     */
    public OperationDef getOperationDef(String operationName) {
        return mOperationDefs.get(operationName);
    }
}
