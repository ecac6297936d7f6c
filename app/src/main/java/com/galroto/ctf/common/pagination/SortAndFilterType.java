package com.galroto.ctf.common.pagination;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Qualifies the provider of the sorted and filtered lists of one kind of domain object, e.g.
 * "Users" or "ReportDetail", so the matching provider is injected.
 */
@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface SortAndFilterType {

    /**
     * @return the kind of domain object
     */
    String value();
}
