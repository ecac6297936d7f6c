/*
 * Matches rows whose string field contains the given text anywhere, with or without regard to
 * case. The text is wrapped in percent wildcards to form a LIKE predicate.
 */
package com.galroto.ctf.query.filter;

import java.io.Serializable;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

public class Like extends AbstractFilter<String> implements Serializable {

    private static final long serialVersionUID = -5236294518918893160L;
    private final String value;
    private final boolean caseSensitive;

    public Like(final String fieldName, final String value, final boolean caseSensitive) {
        super(fieldName);
        this.value = value;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public Predicate getPredicate(final CriteriaBuilder criteriaBuilder,
                                  final CriteriaQuery criteriaQuery,
                                  final Path queryPath) {
        // A null or whitespace-only value throws. Text with surrounding spaces is still used as
        // given, because only this check trims it.
        if (this.value == null || this.value.trim().equals("")) {
            throw new IllegalArgumentException(String.format(EMPTY_FILTER_VALUES_MESSAGE, getFieldName()));
        } else {
            if (caseSensitive) {
                return criteriaBuilder.like(queryPath, "%" + this.value + "%");
            } else {
                // Case-insensitive matching lowers both the column and the text, so a value of
                // "Bug" yields lower(field) LIKE "%bug%".
                return criteriaBuilder.like(criteriaBuilder.lower(queryPath), "%" + this.value.toLowerCase() + "%");
            }
        }
    }

    @Override
    public String toString() {
        return "Like{" +
                "value='" + value + '\'' +
                ", caseSensitive=" + caseSensitive +
                '}';
    }
}
