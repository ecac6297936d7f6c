/*
 * Filters rows whose field equals one fixed value. It builds a JPA Criteria equality predicate
 * against the path the caller supplies, and a null value is rejected when the predicate is built
 * rather than when the filter is made.
 */
package com.galroto.ctf.query.filter;

import java.io.Serializable;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

public class Equality<E> extends AbstractFilter<E> implements Serializable {

    private static final long serialVersionUID = -2781950216089660709L;
    private final E value;

    public Equality(final String fieldName, final E value) {
        super(fieldName);
        this.value = value;
    }

    @Override
    public Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                  final CriteriaQuery criteriaQuery,
                                  final Path queryPath) {
        // Null is refused here rather than turned into an IS NULL test, and the message names the
        // field given to the constructor.
        if (this.value == null) {
            throw new IllegalArgumentException(String.format(EMPTY_FILTER_VALUES_MESSAGE, getFieldName()));
        } else {
            return criteriaBuilder.equal(queryPath, this.value);
        }
    }

    @Override
    public String toString() {
        return "Equality{" +
                "value=" + value +
                '}';
    }
}
