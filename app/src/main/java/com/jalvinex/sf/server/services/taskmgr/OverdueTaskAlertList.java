package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of overdue task alerts to send, one {@link OverdueTaskAlertRow} per overdue task.
 *
 * @param <T> the row class
 */
public class OverdueTaskAlertList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 660853332180869372L;
}
