/*
 * Holds one value set by subclasses; it stays null until a row is recorded.
 */
package com.jalvinex.sf.client.apps.datamart;

public abstract class SingleRecordCallback<T> implements DMCallback {

    private T mValue;

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        this.mValue = value;
    }
}
