package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.common.filter.Filterable;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns of an {@link ArtifactDetailArrangedList} that filters can be set on: the same as
 * those of an {@link ArtifactDetailListFilter}, whose query the arranged list uses.
 */
public class ArtifactDetailArrangedListFilter extends ArtifactDetailListFilter {

    private static final long serialVersionUID = 1009314664534024477L;

    /** The filterable columns by the name filters ask for. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.putAll(ArtifactDetailListFilter.filterables());
    }

    /**
     * @return the filterable columns of the list by name
     */
    static Map<String, Filterable> filterables() {
        return smFilterables;
    }

    @Override
    Map<String, Filterable> getFilterables() {
        return smFilterables;
    }
}
