package com.galroto.ctf.ejb.processor;

import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Supplies the conditions that join the sources of a paginated criteria query built over several
 * entities.
 */
public interface CriteriaCallBack {

    /**
     * @param criteriaBuilder the builder of the query
     * @param aliasToSourceMap the roots of the query by their aliases
     * @return the join conditions
     */
    Predicate[] getCriteriaPredicates(CriteriaBuilder criteriaBuilder, Map<String, Root> aliasToSourceMap);
}
