/*
 * Combines several filters into one disjunction, with each filter evaluated against its own path.
 * Unlike the single filters, getPredicate takes one path per sub-filter, matched by position, so
 * callers must pass the paths in the same order the filters were given to the constructor.
 */
package com.galroto.ctf.query.filter.combiner;

import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.query.filter.Filterable;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * Provides "OR" functionality combining multiple filters
 */
public class Or implements Filterable, Serializable {

    private static final long serialVersionUID = -8650712264579465248L;
    private final AbstractFilter[] subFilters;

    /**
     * Both the constructor and the getter copy the array, so later changes to either array do not
     * alter the filters held here.
     */
    public Or(final AbstractFilter... subFilters) {
        this.subFilters = Arrays.copyOf(subFilters, subFilters.length);
    }

    public AbstractFilter[] getSubFilters() {
        return Arrays.copyOf(subFilters, subFilters.length);
    }

    public Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                  final CriteriaQuery criteriaQuery,
                                  final Path... queryPaths) {
        // The number of paths must equal the number of sub-filters exactly. Fewer or extra paths
        // throw before any sub-filter is asked for a predicate.
        if (queryPaths == null || queryPaths.length != subFilters.length) {
            throw new IllegalArgumentException("Missing query paths in Or combiner");
        } else {
            final Predicate[] predicates = new Predicate[subFilters.length];
            for (int i = 0; i < subFilters.length; i++) {
                predicates[i] = subFilters[i].getPredicate(criteriaBuilder, criteriaQuery, queryPaths[i]);
            }
            return criteriaBuilder.or(predicates);
        }
    }

    @Override
    public String toString() {
        return "Or{" +
                "subFilters=" + Arrays.toString(subFilters) +
                '}';
    }
}
