/*
 * Keeps artifacts linked to any of the given releases by a reported-in or resolved-in
 * relationship. The constructor fixes the relationship type name and copies the release ids.
 * getPredicate counts relationship rows whose target is the outer artifact, whose type matches and
 * whose origin is one of the ids, and it requires the count to exceed zero.
 */
package com.galroto.ctf.query.module.tracker.listpage.filter;

import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.relationship.model.Relationship;
import com.galroto.ctf.relationship.model.RelationshipType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

public class ReleaseFilter extends AbstractFilter<String> implements Serializable {

    private static final long serialVersionUID = 3260301240656316629L;
    private final String releaseTypeName;
    private final String[] values;

    public ReleaseFilter(final String fieldName, final RelationshipType relationshipType, final String... values) {
        super(fieldName);
        // Any other relationship type is refused when the filter is made, so a constructed filter
        // always holds one of these two type names.
        if (relationshipType != RelationshipType.ARTIFACT_REPORTED_IN_RELEASE
                && relationshipType != RelationshipType.ARTIFACT_RESOLVED_IN_RELEASE) {
            throw new IllegalArgumentException("Unknown relationship type. Only Reported-In and Resolved-In release types are supported");
        }
        this.releaseTypeName = relationshipType.getName();
        this.values = Arrays.copyOf(values, values.length);
    }

    @Override
    public Predicate getPredicate(CriteriaBuilder criteriaBuilder, CriteriaQuery criteriaQuery, Path queryPath) {
        final Subquery releaseCountQuery = criteriaQuery.subquery(Long.class);
        final Root relationshipRoot = releaseCountQuery.from(Relationship.class);
        releaseCountQuery.select(criteriaBuilder.count(criteriaBuilder.literal(1)));
        final List<Predicate> releaseWhereClauses = new ArrayList<>();
        releaseWhereClauses.add(criteriaBuilder.equal(relationshipRoot.get("targetId"), queryPath));
        releaseWhereClauses.add(criteriaBuilder.equal(relationshipRoot.get("relationshipTypeName"), criteriaBuilder.literal(releaseTypeName)));
        // The ids are matched as origins and the artifact as the target, so the direction of the
        // link matters. An empty id list makes prepareInPredicate throw when the predicate is
        // built, not in the constructor.
        releaseWhereClauses.add(prepareInPredicate(criteriaBuilder, relationshipRoot.get("originId"), this.values));
        releaseCountQuery.where(releaseWhereClauses.toArray(new Predicate[]{}));
        // An artifact linked to several listed releases passes just once, because the test only
        // asks for a count above zero.
        return criteriaBuilder.gt(releaseCountQuery, criteriaBuilder.literal(0L));
    }

    @Override
    public String toString() {
        return "ReleaseFilter{" +
                "releaseTypeName='" + releaseTypeName + '\'' +
                ", values=" + Arrays.toString(values) +
                '}';
    }
}
