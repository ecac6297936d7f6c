package com.galroto.ctf.query.filter;

import com.galroto.ctf.base.util.ArrayUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * Parent class defining common attributes and operations of Filter
 * inside the query
 */
public abstract class AbstractFilter<E> implements Filterable, Serializable {

    /**
     * Shared message for filters given no usable value; %s receives the field name.
     */
    protected static final String EMPTY_FILTER_VALUES_MESSAGE = "No filter value(s) specified for field : %s";
    private static final long serialVersionUID = 1076920204673506698L;
    private final String fieldName;

    protected AbstractFilter(final String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /*
    Any implementing class needs to provide its own predicate generation logic
     */
    public abstract Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                           final CriteriaQuery criteriaQuery,
                                           final Path queryPath);

    /**
     * Builds an IN predicate for the given values. More than 1000 values are split
     * into partitions of 1000, each with its own IN clause, and the clauses are combined.
     */
    protected Predicate prepareInPredicate(final CriteriaBuilder criteriaBuilder, final Path pathToCompare, E... values) {
        // An empty IN list is rejected here, so callers get an IllegalArgumentException instead of
        // a clause.
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Values can not be empty when using 'IN' clause");
        } else {
            final List<Predicate> inPredicates = new ArrayList<>();
            // Up to 1000 values fit in one IN clause. Larger arrays get one IN per partition of
            // 1000.
            if (values.length <= 1000) {
                inPredicates.add(pathToCompare.in(values));
            } else {
                Arrays.asList(ArrayUtil.partition(values, 1000))
                        .forEach(partition -> {
                            inPredicates.add(pathToCompare.in(partition));
                        });
            }
            // The clauses are OR-ed, so a row matches if its value is in any partition. The result
            // is the same as one IN over all values.
            return criteriaBuilder.or(inPredicates.toArray(new Predicate[]{}));
        }
    }
}
