/*
 * Form bean holding only an array of object ids, stored and returned as the same array reference.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

public class AdjustEndDatesForm extends SfValidatorForm {
    private static final long serialVersionUID = -703951362395883535L;
    private String[] mObjectIds;

    public String[] getObjectIds() {
        return mObjectIds;
    }

    public void setObjectIds(String[] objectIds) {
        mObjectIds = objectIds;
    }
}
