/*
 * Keeps artifacts that carry at least one live tag whose name contains the given text, ignoring
 * case. The predicate is a correlated count subquery. The artifact id path from the outer query is
 * tied to the tag mappings, the mappings are joined to tags by id, the tags are filtered on name
 * and deletion date, and the resulting count must exceed zero.
 */
package com.galroto.ctf.query.module.tracker.filter;

import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.server.tag.jpa.JPATag;
import com.galroto.ctf.server.tag.jpa.JPATagArtifactMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

public class ArtifactTagsFilter extends AbstractFilter<String> implements Serializable {

    private static final long serialVersionUID = 8065545911359385508L;
    private final String value;

    public ArtifactTagsFilter(String fieldName, String value) {
        super(fieldName);
        this.value = value;

    }

    @Override
    public Predicate getPredicate(CriteriaBuilder criteriaBuilder, CriteriaQuery criteriaQuery, Path queryPath) {
        // The two roots give a cross product of mappings and tags, and the id equality below
        // narrows it to each mapping's own tag.
        final Subquery tagCountQuery = criteriaQuery.subquery(Long.class);
        final Root tagArtifactMappingRoot = tagCountQuery.from(JPATagArtifactMapping.class);
        final Root tagRoot = tagCountQuery.from(JPATag.class);
        tagCountQuery.select(criteriaBuilder.count(criteriaBuilder.literal(1)));
        final List<Predicate> tagWhereClauses = new ArrayList<>();
        tagWhereClauses.add(criteriaBuilder.equal(tagArtifactMappingRoot.get("artifactId"), queryPath));
        tagWhereClauses.add(criteriaBuilder.equal(tagArtifactMappingRoot.get("tag").get("id"), tagRoot.get("id")));
        tagWhereClauses.add(criteriaBuilder.like(criteriaBuilder.lower(tagRoot.get("name")), "%" + value.toLowerCase() + "%"));
        // Tags with a deletion date set are left out, so an artifact whose only matching tag is
        // deleted does not pass.
        tagWhereClauses.add(criteriaBuilder.isNull(tagRoot.get("dateDeleted")));
        tagCountQuery.where(tagWhereClauses.toArray(new Predicate[]{}));
        return criteriaBuilder.gt(tagCountQuery, criteriaBuilder.literal(0));

    }

    @Override
    public String toString() {
        return "ArtifactTagsFilter{" +
                "fieldName='" + getFieldName() + '\'' +
                ", value=" + value +
                '}';
    }
}
