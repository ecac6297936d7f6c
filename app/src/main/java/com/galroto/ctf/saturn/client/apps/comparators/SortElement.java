/*
 * Pairs a sort column with its direction; SortHelper's in-memory sort keeps the column's order
 * when true and reverses it when false.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

public class SortElement<T> {

    private T mColumn;
    private boolean mOrder;

    public T getColumn() {
        return mColumn;
    }

    public void setColumn(T column) {
        mColumn = column;
    }

    public boolean isOrder() {
        return mOrder;
    }

    public void setOrder(boolean order) {
        mOrder = order;
    }
}
