/*
 * Filter on a Date field that turns into a criteria `between` predicate on the given path, using
 * the start and end dates fixed at construction. A missing date raises IllegalArgumentException,
 * with a message formatted from the field name.
 */
package com.galroto.ctf.query.filter;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * Matches the dates from a start date to an end date, both included.
 */
public class DateRange extends AbstractFilter<Date> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Date startDate;
    private final Date endDate;

    /**
     * Null dates are accepted here. They are rejected only later, when getPredicate is called.
     */
    public DateRange(final String fieldName, final Date startDate, final Date endDate) {
        super(fieldName);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                  final CriteriaQuery criteriaQuery,
                                  final Path queryPath) {
        // Both ends are required; an open range is not supported.
        if (this.startDate == null || this.endDate == null) {
            throw new IllegalArgumentException(String.format(EMPTY_FILTER_VALUES_MESSAGE, getFieldName()));
        } else {
            return criteriaBuilder.between(queryPath, this.startDate, this.endDate);
        }
    }

    @Override
    public String toString() {
        // The field name is not part of this text; only the two dates appear.
        return "DateRange{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
