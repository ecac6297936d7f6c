/*
 * Holds shared string constants for the report code; the private constructor prevents instances.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

public final class ReportConstants {
    
    public static final String REPORT_CATEGORY_MISCELLANEOUS = "Miscellaneous";

    private ReportConstants(){
        // constants holder, not instantiable
    }
}
