/*
 * Base for filters on multi-select fields, where an artifact may hold several selections for one
 * field. The constructor splits the input into real values and a flag for "no value". getPredicate
 * then combines EXISTS and NOT EXISTS tests over a subquery that each subclass supplies for its
 * own kind of selection. getSubquery called without values means any selection of this field, and
 * called with values it means a selection among them.
 */
package com.galroto.ctf.query.module.tracker.listpage.filter;

import com.galroto.ctf.query.filter.AbstractFilter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Subquery;

/**
 * Provides support for "exact" match for e.g: select a user, provide support for "Includes no value" e.g: select none etc
 */
public abstract class MultiSelectFieldFilter extends AbstractFilter<String> implements Serializable {

    private static final long serialVersionUID = -4889134360977280273L;
    private final String[] values;
    private final boolean includeNull;

    public MultiSelectFieldFilter(final String fieldName, final String... values) {
        super(fieldName);
        // A null array, or any null or blank entry, sets the flag, and blank entries are then
        // dropped. For example, ("u1", " ") gives values {"u1"} with includeNull true.
        this.includeNull = values == null || Arrays.stream(values)
                .anyMatch(e -> e == null || e.toString().trim().equals(""));
        this.values = values != null ?
                Arrays.stream(values)
                        .filter(s -> s != null && !s.trim().equals(""))
                        .collect(Collectors.toList())
                        .toArray(new String[]{})
                : null;
    }

    @Override
    public Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                  final CriteriaQuery criteriaQuery,
                                  final Path queryPath) {
        // There are no real values here only when every entry was blank or the array was null,
        // which gives NOT EXISTS. An empty array sets no flag and so throws.
        if (this.values == null || this.values.length <= 0) {
            if (includeNull) {
                return criteriaBuilder
                        .not(criteriaBuilder.exists(getSubquery(criteriaBuilder, criteriaQuery, queryPath)));
            } else {
                throw new IllegalArgumentException(String.format(EMPTY_FILTER_VALUES_MESSAGE, getFieldName()));
            }
        } else {
            if (includeNull) {
                // The subquery is built twice because the any-selection check and the
                // matching-selection check need different WHERE clauses.
                return criteriaBuilder.or(
                        criteriaBuilder
                                .not(criteriaBuilder.exists(getSubquery(criteriaBuilder, criteriaQuery, queryPath))),
                        criteriaBuilder.exists(getSubquery(criteriaBuilder, criteriaQuery, queryPath, this.values)));
            } else {
                return criteriaBuilder.exists(getSubquery(criteriaBuilder, criteriaQuery, queryPath, this.values));
            }
        }
    }

    protected abstract Subquery getSubquery(final CriteriaBuilder criteriaBuilder,
                                            final CriteriaQuery criteriaQuery,
                                            final Path queryPath,
                                            String... values);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "values=" + Arrays.toString(values) +
                ", includeNull=" + includeNull +
                '}';
    }
}
