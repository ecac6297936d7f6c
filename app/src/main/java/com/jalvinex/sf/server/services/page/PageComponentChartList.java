package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The charts of a chart page component.
 *
 * @param <T> the row class
 */
public class PageComponentChartList<T extends PageComponentChartRow> extends CustomDataList<T> {

    private static final long serialVersionUID = 6786262302617081286L;
}
