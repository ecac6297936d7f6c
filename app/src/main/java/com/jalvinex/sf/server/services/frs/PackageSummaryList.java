package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of packages with their number of releases and their latest release.
 *
 * @param <T> the row class, {@link PackageSummaryRow}
 */
public class PackageSummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -426821794264132282L;
}
