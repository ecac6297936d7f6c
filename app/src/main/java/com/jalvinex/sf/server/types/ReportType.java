package com.jalvinex.sf.server.types;

import com.jalvinex.sf.common.access.rbac.Operation;

/**
 * Type of reports.
 */
public class ReportType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final ReportType smType = new ReportType();

    /** The operations of the category "view". */
    public static final ViewCategory CATEGORY_VIEW = new ViewCategory();

    private ReportType() {
        super("Reporting", "Report", "report",
                null);
    }

    /**
     * @return the type of reports
     */
    public static ReportType getType() {
        return smType;
    }

    /** Category "view" of the Report type. */
    public static final class ViewCategory extends OperationCategory {

        private static final long serialVersionUID = 1L;

        public final Operation VIEW = createOperation("view");

        private ViewCategory() {
            super(smType, "view");
        }
    }
}
