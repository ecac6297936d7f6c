/*
 * Turns a map from columns to filter values into one of three forms. The first is a legacy Filter
 * that ANDs one condition per entry. The second is a chain of SortAndFilter filter calls, and the
 * third removes non-matching elements from a collection in place. In every path the filter
 * element's class (text, select or date) chooses the match rule, and the legacy and SortAndFilter
 * paths also check the kind of the column's filter field. In the legacy and in-memory paths,
 * entries that yield no rule are skipped.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import com.galroto.ctf.common.filter.BooleanFilterOperator;
import com.galroto.ctf.common.filter.DateFilterOperator;
import com.galroto.ctf.common.filter.FilterOperator;
import com.galroto.ctf.common.filter.FilterType;
import com.galroto.ctf.common.filter.StringFilterOperator;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.StringFilterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;

/**
 * Dependent-scoped CDI bean with no fields, so each injection point gets its own instance and
 * nothing carries over between calls.
 */
@Dependent
public class FilterHelper<T, U, F extends com.galroto.ctf.common.field.Field, R extends Field<U>> {

    public FilterHelper() {
    }

    /**
     * ANDs the condition that filter(R, FilterElement) yields for each entry, and returns null
     * instead of an empty combiner when no entry yields one, as with an empty map or a boolean
     * select holding both values.
     */
    public Filter filter(Map<R, FilterElement<?>> filters) {
        FilterAndCombiner result = new FilterAndCombiner();

        for (Map.Entry<R, FilterElement<?>> filter: filters.entrySet()) {
            Filter candidate = filter(filter.getKey(), filter.getValue());

            if (candidate != null) {
                result.add(candidate);
            }
        }

        if (result.size() == 0) {
            return null;
        }

        return result;
    }
    
    /**
     * True only if some entry's column has exactly this field name; a null map or a null name
     * gives false.
     */
    public boolean isPresentInFilter(Map<R, FilterElement<?>> filters, String fieldName) {
    	if (filters == null) {
    		return false;
    	} else {
    		for (Map.Entry<R, FilterElement<?>> filter : filters.entrySet()) {
    			if (fieldName != null && fieldName.equals(filter.getKey().getFieldName())) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    
    /**
     * Adds each entry's condition by calling filter on the accumulated value with the column's
     * mercury field and the operator and value from getFilterCriteria. Each call's result feeds
     * the next call, in the map's iteration order. Entries for which getFilterCriteria returns
     * null are left out.
     */
    public SortAndFilter<F, T> applyFilters(Map<R, FilterElement<?>> filters, SortAndFilter<F, T> defaultValue) {
        // Raw type so each filter call's result can be reassigned to it; with an empty map,
        // defaultValue itself comes back.
        SortAndFilter clonedSortAndFilter = defaultValue;
        for (Map.Entry<R, FilterElement<?>> filter: filters.entrySet()) {
            com.galroto.ctf.common.field.Field mercuryField = filter.getKey().getMercuryField();
            R field = filter.getKey();
            FilterCriteria filterCriteria = getFilterCriteria(field,filter.getValue());

            if (filterCriteria != null) {
                clonedSortAndFilter = clonedSortAndFilter.filter(mercuryField,filterCriteria.getFilterOperator(),filterCriteria.getValue());
            }
        }

        return clonedSortAndFilter;
    }

    /**
     * Picks a legacy Filter from both the filter element's class and the legacy field's kind. Any
     * pairing not listed below, such as a date filter on a string field, gives null, and the
     * caller then skips the entry.
     */
    public Filter filter(R field, FilterElement<?> filter) {
        Filterable filterable = field.getLegacyFilterField();

        if (filter instanceof StringFilter && filterable instanceof StringFilterable) {
            StringFilter stringFilter = (StringFilter)filter;

            return com.jalvinex.sf.common.filter.StringFilter.newContainsFilter((StringFilterable)filterable,stringFilter.getValue());
        } else if (filter instanceof SelectFilter && filterable instanceof StringFilterable) {
            SelectFilter selectFilter = (SelectFilter)filter;

            // Select on a string column matches rows whose value is any one of the selected
            // strings.
            return com.jalvinex.sf.common.filter.StringFilter.newInFilter((StringFilterable)filterable, selectFilter.getValue().toArray(new String[0]));
        } else if (filter instanceof SelectFilter && filterable instanceof BooleanFilterable) {
            SelectFilter selectFilter = (SelectFilter)filter;

            // A boolean column selected with both values, or with none, is left unfiltered.
            if (selectFilter.getValue().size() != 1) {
                return null;
            }

            // Boolean.valueOf gives true for "true" in any letter case and false for every other
            // string, so "yes" filters for false.
            return BooleanFilter.newEqualsFilter((BooleanFilterable)filterable, Boolean.valueOf(selectFilter.getValue().get(0)));
        } else if (filter instanceof DateFilter && filterable instanceof DateFilterable) {
            // The date must be non-null, because its getTime() is read to build the end of the
            // range; for example, a start of t ms ends at t + 86,400,000 ms.
            DateFilter dateFilter = (DateFilter)filter;

            //from the given date up to 24 hours later
            return com.jalvinex.sf.common.filter.DateFilter.newBetweenFilter((DateFilterable)filterable, dateFilter.getValue(), new Date(dateFilter.getValue().getTime() + 86400000L));
        }

        return null;
    }

    /**
     * Chooses the SortAndFilter operator from the filter element's class and the mercury field's
     * filter type, along with the value to send with it. It returns null only for a boolean select
     * without exactly one choice.
     */
    public FilterCriteria getFilterCriteria(R field, FilterElement<?> filter) {
        FilterOperator filterOperator = null;
        // Starts as the element's own value; only the boolean and string-select cases below
        // replace it.
        Object value = filter.getValue();
        com.galroto.ctf.common.field.Field mercuryField = field.getMercuryField();
        if (filter instanceof StringFilter && FilterType.STRING.equals(mercuryField.getFilterType())) {
            filterOperator = StringFilterOperator.CONTAINS_IGNORE_CASE;
        } else if (filter instanceof SelectFilter && FilterType.STRING.equals(mercuryField.getFilterType())) {
            filterOperator = StringFilterOperator.IN;
         } else if (filter instanceof SelectFilter && FilterType.BOOLEAN.equals(mercuryField.getFilterType())) {
             SelectFilter selectFilter = (SelectFilter) filter;
             if (selectFilter.getValue().size() != 1) {
                 // Selecting more than one boolean value, or none, means no restriction, as in
                 // filter(R, FilterElement).
                 return null;
             }
             filterOperator = BooleanFilterOperator.EQUALS;
             // Replaces the one-element list with the parsed Boolean, using the same parsing as
             // filter(R, FilterElement).
             value = Boolean.valueOf(selectFilter.getValue().get(0));
         } else if (filter instanceof DateFilter && FilterType.DATE.equals(mercuryField.getFilterType())) {
            filterOperator = DateFilterOperator.ON;
        }

        // The IN operator gets the selected strings as an array rather than a list; for example, a
        // list of "a" and "b" becomes a two-element String array.
        if (StringFilterOperator.IN.equals(filterOperator)) {
            value = ((List)value).toArray(new String[((List)value).size()]);
        }
        return new FilterCriteria(filterOperator,value);
    }

    /**
     * Builds one predicate per entry through getFilter, skipping null ones, then removes each
     * element that fails any of them. Removal goes through the collection's iterator, so the
     * collection must support Iterator.remove. With no predicates, every element is kept.
     */
    public void filter(Map<R, FilterElement<?>> filters, Collection<U> elements) {
        Collection<Function<U, Boolean>> andFunctions =
                new ArrayList<Function<U, Boolean>>();

        for (Map.Entry<R, FilterElement<?>> filter: filters.entrySet()) {
            Function<U, Boolean> candidate = getFilter(filter.getKey(), filter.getValue());

            if (candidate != null) {
                andFunctions.add(candidate);
            }
        }

        AndFunction<U> andOperator = new AndFunction<U>(andFunctions);
        for(Iterator<U> it = elements.iterator(); it.hasNext(); ) {
            if (!andOperator.apply(it.next())) {
                // Removing through the iterator, not the collection, avoids a
                // ConcurrentModificationException during the loop.
                it.remove();
            }
        }
    }

    /**
     * Chooses the in-memory predicate from the filter element's class alone, not the field's kind:
     * text gives a substring match, a date gives a 24-hour window, and a select gives a membership
     * test. Any other element class gives null.
     */
    private static <U,R extends Field<U>> Function<U, Boolean> getFilter(
        final R field, FilterElement<?> filter) {
        if (filter instanceof StringFilter) {
            final StringFilter stringFilter = (StringFilter)filter;

            return new ContainsFunction<U,R>(field, stringFilter.getValue());
        } else if (filter instanceof DateFilter) {
            final DateFilter dateFilter = (DateFilter)filter;

            return new EqualsFunction<U,R>(field, dateFilter.getValue());
        } else if (filter instanceof SelectFilter) {
            final SelectFilter selectFilter = (SelectFilter)filter;

            return new InFunction<U,R>(field, selectFilter.getValue());
        }

        return null;
    }

    /**
     * Matches when the field's value, which must be a String or null for the cast to succeed,
     * contains the filter text with the same letter case; a null value never matches.
     */
    private static class ContainsFunction<U, R extends Field<U>> implements Function<U, Boolean> {

        private R mField;
        private String mValue;

        public ContainsFunction(R field, String value) {
            this.mField = field;
            this.mValue = value;
        }

        @Override
        public Boolean apply(U u) {
            String value = (String)mField.get(u);

            return value == null ? false : value.indexOf(mValue) >= 0;
        }
    }

    /**
     * Matches when the field's value equals one of the selected entries by equals; a null field
     * value never matches.
     */
    private static class InFunction<U, R extends Field<U>> implements Function<U, Boolean> {

        private R mField;
        private Collection<?> mValue;

        public InFunction(R field, Collection<?> value) {
            this.mField = field;
            this.mValue = value;
        }

        @Override
        public Boolean apply(U u) {
            Object value = mField.get(u);

            if (value == null) {
                return false;
            }

            boolean result = false;
            // The !result test ends the scan at the first match; an empty selection gives false,
            // so every element is removed.
            for(Iterator<?> iValue = mValue.iterator(); !result && iValue.hasNext(); ) {
                result = value.equals(iValue.next());
            }

            return result;
        }
    }

    /**
     * Predicate used for date filter values; apply compares the field value either as a time
     * window or by equals.
     */
    private static class EqualsFunction<U, R extends Field<U>> implements Function<U, Boolean> {

        private R mField;
        private Object mValue;

        public EqualsFunction(R field, Object value) {
            this.mField = field;
            this.mValue = value;
        }

        @Override
        public Boolean apply(U u) {
            Object value = mField.get(u);

            // A null field value skips this branch and falls to the equality test, which gives
            // false.
            if (mValue instanceof Date && (value instanceof Date || value instanceof Long)) {
                // A DateFilter's date, as in filter(R, FilterElement), matches from that date up to
                // 24 hours later; the field holds a Date or its getTime() value.
                long time = value instanceof Date ? ((Date) value).getTime() : (Long) value;
                // Both ends are inclusive. For example, a filter date at 1,000 ms matches field
                // times from 1,000 through 86,401,000, while 86,401,001 is removed.
                return time >= ((Date) mValue).getTime() && time <= ((Date) mValue).getTime() + 86400000L;
            }

            // Exact equality otherwise.
            return value == null ? false : value.equals(mValue);
        }
    }

    /**
     * ANDs predicates in collection order, stopping at the first false so later ones are not
     * evaluated; an empty collection gives true.
     */
    private static class AndFunction<U> implements Function<U, Boolean> {

        private Collection<Function<U, Boolean>> mFunctions;

        public AndFunction(Collection<Function<U, Boolean>> functions) {
            this.mFunctions = functions;
        }

        @Override
        public Boolean apply(U u) {
            boolean result = true;
            for(Iterator<Function<U, Boolean>> iFunction = mFunctions.iterator();
                result && iFunction.hasNext(); ) {
                result = iFunction.next().apply(u);
            }

            return  result;
        }
    }

    /**
     * Pairs an operator with the value prepared for it, which applyFilters passes to
     * SortAndFilter.filter.
     */
    private class FilterCriteria {
        private FilterOperator mFilterOperator;
        private Object mValue;

        FilterCriteria(FilterOperator filterOperator, Object value) {
            this.mFilterOperator = filterOperator;
            this.mValue = value;
        }

        public FilterOperator getFilterOperator() {
            return mFilterOperator;
        }

        public Object getValue() {
            return mValue;
        }
    }

}
