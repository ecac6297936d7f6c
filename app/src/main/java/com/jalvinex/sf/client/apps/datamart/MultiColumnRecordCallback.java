/*
 * Collects values across rows: subclasses call addValue, and getValues returns the same live list,
 * which is empty before any rows.
 */
package com.jalvinex.sf.client.apps.datamart;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiColumnRecordCallback<T> implements DMCallback {

    private List<T> mValue = new ArrayList<T>();

    public List<T> getValues() {
        return mValue;
    }

    public void addValue(T value) {
        mValue.add(value);
    }
}
