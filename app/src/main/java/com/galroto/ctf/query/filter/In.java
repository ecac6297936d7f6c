/*
 * Builds an IN predicate over a fixed list of values, widened with an IS NULL test when any value
 * is null or blank. The constructor copies the values and sets the null flag once. getPredicate
 * then hands the full copy to the inherited IN builder, which splits lists longer than 1000 into
 * IN clauses joined by OR.
 */
package com.galroto.ctf.query.filter;

import com.galroto.ctf.base.text.StringUtil;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * IN filter; a null or blank value among the values also matches NULL.
 * @param <E>
 */
public class In<E> extends AbstractFilter<E> implements Serializable {

    private static final long serialVersionUID = 1601358230380376483L;
    private final E[] values;
    private final boolean includeNull;

    public In(final String fieldName, final E... values) {
        super(fieldName);
        this.values = Arrays.copyOf(values, values.length);
        // A value counts as blank when its string form is empty after trimming. For ("open", " ")
        // the flag is true, yet both entries stay in the copied array and reach the IN clause.
        this.includeNull = Arrays.stream(values)
                .anyMatch(e -> e == null || StringUtil.isEmpty(e.toString().trim()));
    }

    @Override
    public Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                  final CriteriaQuery criteriaQuery,
                                  final Path queryPath) {
        // An empty value list is rejected here, with this filter's message, before
        // prepareInPredicate would reject it with its own.
        if (this.values == null || this.values.length == 0) {
            throw new IllegalArgumentException(String.format(EMPTY_FILTER_VALUES_MESSAGE, getFieldName()));
        } else {
            final Predicate allInOnePredicate = prepareInPredicate(criteriaBuilder, queryPath, this.values);
            Predicate predicate;
            if (includeNull) {
                final Predicate nullPredicate = criteriaBuilder.isNull(queryPath);
                predicate = criteriaBuilder.or(nullPredicate, allInOnePredicate);
            } else {
                predicate = allInOnePredicate;
            }
            return predicate;
        }
    }

    @Override
    public String toString() {
        return "In{" +
                "values=" + Arrays.toString(values) +
                ", includeNull=" + includeNull +
                '}';
    }
}
