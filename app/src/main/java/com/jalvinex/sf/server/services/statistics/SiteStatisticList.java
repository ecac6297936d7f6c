package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * Daily counts of the projects and users of the site.
 *
 * @param <T> the row class
 */
public class SiteStatisticList<T extends SiteStatisticRow> extends CustomDataList<T> {

    private static final long serialVersionUID = -5101700282778245593L;
}
