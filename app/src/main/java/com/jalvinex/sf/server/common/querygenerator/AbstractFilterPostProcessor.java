package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.common.filter.StringFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the post processors that filter rows on values the query cannot select: the filters of
 * a post processor filter are looked up by the name of the field they filter on, and the apply
 * methods test a value of a row against one of them as the query would (text ignoring case).
 * Each apply method keeps any value when there is no filter.
 */
public abstract class AbstractFilterPostProcessor extends AbstractPostProcessor {

    /** The filters by the name of the field they filter on. */
    protected Map mFieldNameFilterMap = new HashMap();

    /**
     * @param postProcessorFilter the filters, or null for none
     */
    protected AbstractFilterPostProcessor(PostProcessorFilter postProcessorFilter) {
        addFilters(postProcessorFilter);
    }

    private void addFilters(Filter filter) {
        if (filter instanceof FilterCombiner) {
            for (Iterator iterator = ((FilterCombiner) filter).getFilterSet().iterator(); iterator.hasNext();) {
                addFilters((Filter) iterator.next());
            }
        } else if (filter != null) {
            mFieldNameFilterMap.put(QueryFilters.getFieldName(filter), filter);
        }
    }

    /**
     * @param value a text value of the row, may be null
     * @param filter the filter, or null
     * @return whether the filter keeps the value; contains, starts with and ends with ignore case
     */
    protected boolean applyStringFilter(String value, StringFilter filter) {
        if (filter == null) {
            return true;
        }
        Object match = filter.getMatch();
        switch (filter.getOperation()) {
            case StringFilter.EQUALS:
                return value != null && value.equals(match);
            case StringFilter.NOT_EQUALS:
                return value == null || !value.equals(match);
            case StringFilter.IN:
                if (value != null && match instanceof Object[]) {
                    Object[] matches = (Object[]) match;
                    for (int i = 0; i < matches.length; i++) {
                        if (value.equals(matches[i])) {
                            return true;
                        }
                    }
                }
                return false;
            default:
                break;
        }
        if (value == null || match == null) {
            return false;
        }
        String text = value.toLowerCase(Locale.ROOT);
        String part = match.toString().toLowerCase(Locale.ROOT);
        switch (filter.getOperation()) {
            case StringFilter.CONTAINS:
                return text.contains(part);
            case StringFilter.STARTS_WITH:
                return text.startsWith(part);
            case StringFilter.ENDS_WITH:
                return text.endsWith(part);
            default:
                throw new QueryException("Unknown text filter operation " + filter.getOperation());
        }
    }

    /**
     * @param value a date of the row, may be null
     * @param filter the filter, or null
     * @return whether the date lies in the filter's range (bounds included; a missing bound leaves
     *         that side open)
     */
    protected boolean applyDateFilter(Date value, DateFilter filter) {
        if (filter == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        Date lowerBound = filter.getLowerBound();
        Date upperBound = filter.getUpperBound();
        return (lowerBound == null || !value.before(lowerBound)) && (upperBound == null || !value.after(upperBound));
    }

    /**
     * @param value a number of the row, may be null
     * @param filter the filter, or null
     * @return whether the filter keeps the number
     */
    protected boolean applyNumericFilter(Number value, NumericFilter filter) {
        if (filter == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        double number = value.doubleValue();
        switch (filter.getOperation()) {
            case NumericFilter.EQUAL:
                return number == filter.getValue().doubleValue();
            case NumericFilter.GREATER:
                return number > filter.getValue().doubleValue();
            case NumericFilter.GREATER_EQUAL:
                return number >= filter.getValue().doubleValue();
            case NumericFilter.LESS:
                return number < filter.getValue().doubleValue();
            case NumericFilter.LESS_EQUAL:
                return number <= filter.getValue().doubleValue();
            case NumericFilter.BETWEEN:
                return number >= filter.getValue().doubleValue() && number <= filter.getUpperBound().doubleValue();
            case NumericFilter.IN:
                Number[] values = filter.getValues();
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != null && number == values[i].doubleValue()) {
                        return true;
                    }
                }
                return false;
            default:
                throw new QueryException("Unknown numeric filter operation " + filter.getOperation());
        }
    }

    /**
     * @param value a flag of the row, may be null
     * @param filter the filter, or null
     * @return whether the flag has the filter's value
     */
    protected boolean applyBooleanFilter(Boolean value, BooleanFilter filter) {
        if (filter == null) {
            return true;
        }
        return value != null && value.equals(filter.getValue());
    }
}
