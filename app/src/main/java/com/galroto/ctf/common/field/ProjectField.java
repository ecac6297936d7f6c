package com.galroto.ctf.common.field;

import com.galroto.ctf.common.filter.FilterType;

/**
 * The fields project lists can be filtered and sorted by on the service side. Project lists are
 * filtered with the legacy filters and sorted in memory, so none is defined.
 */
public enum ProjectField implements Field {
    ;

    private final String mFieldName;
    private final FilterType mFilterType;

    private ProjectField(String fieldName, FilterType filterType) {
        mFieldName = fieldName;
        mFilterType = filterType;
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public FilterType getFilterType() {
        return mFilterType;
    }
}
