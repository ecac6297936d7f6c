/*
 * Hands out alternating table-row style classes, starting with "OddRow". Each call returns the
 * current class and flips the state for the next call.
 */
package com.jalvinex.sf.client.common;

public class RowStyle {
    private String mStyleClass = ODD_ROW_STYLE;

    private static final String ODD_ROW_STYLE = "OddRow";
    private static final String EVEN_ROW_STYLE = "EvenRow";


    public String getNextStyleClass() {
        String curStyle = mStyleClass;
        if (curStyle.equals(ODD_ROW_STYLE)) {
            mStyleClass = EVEN_ROW_STYLE;
        }
        else {
            mStyleClass = ODD_ROW_STYLE;
        }
        return curStyle;
    }
}
