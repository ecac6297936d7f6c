package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.FieldValueRelationshipKey;

/**
 * Data object of a relationship between a value of a parent field and a value of its child field:
 * the child value may be chosen when the parent value is.
 */
public class FieldValueRelationshipDO extends ObjectDO {

    private static final long serialVersionUID = 9139630323912577880L;

    private FieldValueDO mParent;

    private FieldValueDO mChild;

    /**
     * @return the key of the relationship
     */
    @Override
    public FieldValueRelationshipKey key() {
        return (FieldValueRelationshipKey) getId();
    }

    /**
     * @return the value of the parent field
     */
    public FieldValueDO getParent() {
        return mParent;
    }

    /**
     * @param parent the value of the parent field
     */
    public void setParent(FieldValueDO parent) {
        mParent = parent;
    }

    /**
     * @return the value of the child field
     */
    public FieldValueDO getChild() {
        return mChild;
    }

    /**
     * @param child the value of the child field
     */
    public void setChild(FieldValueDO child) {
        mChild = child;
    }
}
