package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.types.FieldValueKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The relationships between the values of a parent field and the values of its child field that a
 * caller sets up for a child field: for each value of the parent, the child values that may be
 * chosen when the parent has it.
 */
public class FieldValueHierarchyHelper implements Serializable {

    private static final long serialVersionUID = -1852906306417120946L;

    /** The child values, by the key of the parent value that allows them. */
    protected Map<FieldValueKey, List<String>> mAllRelations = new LinkedHashMap<FieldValueKey, List<String>>();

    /** The parent field. */
    protected FieldDO mParentField;

    /**
     * A helper whose parent field is set by a subclass.
     */
    protected FieldValueHierarchyHelper() {
    }

    /**
     * @param parentField the parent field
     */
    public FieldValueHierarchyHelper(FieldDO parentField) {
        mParentField = parentField;
    }

    /**
     * @return the parent field
     */
    public FieldDO getParentField() {
        return mParentField;
    }

    /**
     * Allows a child value when the parent has a value.
     *
     * @param parentValueKey the value of the parent field
     * @param childValue the value of the child field
     */
    public void addRelationship(FieldValueKey parentValueKey, String childValue) {
        List<String> childValues = mAllRelations.get(parentValueKey);
        if (childValues == null) {
            childValues = new ArrayList<String>();
            mAllRelations.put(parentValueKey, childValues);
        }
        if (!childValues.contains(childValue)) {
            childValues.add(childValue);
        }
    }

    /**
     * @param childValue a value of the child field
     * @param parentValueKey a value of the parent field
     * @return true if the parent value allows the child value
     */
    public boolean containsRelationship(String childValue, FieldValueKey parentValueKey) {
        List<String> childValues = mAllRelations.get(parentValueKey);
        return childValues != null && childValues.contains(childValue);
    }

    /**
     * @return the relationships: each value of the parent field with the child values it allows
     */
    public Set<Map.Entry<FieldValueKey, List<String>>> allRelationships() {
        return mAllRelations.entrySet();
    }

    /**
     * @param value a value of the child field
     * @return the values of the parent field that allow it, in the order they were added
     */
    public List<FieldValueKey> getParentFieldValuesForValue(String value) {
        List<FieldValueKey> parentValues = new ArrayList<FieldValueKey>();
        for (Map.Entry<FieldValueKey, List<String>> entry : mAllRelations.entrySet()) {
            if (entry.getValue().contains(value)) {
                parentValues.add(entry.getKey());
            }
        }
        return parentValues;
    }
}
