/*
 * Supplies the selection subquery for multi-select fields whose choices are stored field values.
 * The subquery joins multi-select rows to field values by value id, and field values to their
 * field. It keeps rows of the field-value type whose field carries this filter's name and ties
 * them to the outer artifact through the query path. Any values passed narrow the value ids
 * through an IN clause.
 */
package com.galroto.ctf.query.module.tracker.listpage.filter;

import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Provides support for filter operations on fields whose selections are field values
 */
public class MultiSelectValueFieldFilter extends MultiSelectFieldFilter implements Serializable {


    private static final long serialVersionUID = 7481483532198883745L;
    private static final String FIELD_VALUE_TYPE = "field_value";

    public MultiSelectValueFieldFilter(final String fieldName, final String... values) {
        super(fieldName, values);
    }

    @Override
    protected Subquery getSubquery(CriteriaBuilder criteriaBuilder, CriteriaQuery criteriaQuery, Path queryPath, String... values) {
        final Subquery subquery = criteriaQuery.subquery(Long.class);
        final Root artifactMultiSelectRoot = subquery.from(ArtifactMultiselect.class);
        final Root fieldRoot = subquery.from(Field.class);
        final Root fieldValueRoot = subquery.from(FieldValue.class);
        subquery.select(artifactMultiSelectRoot.get("id"));
        final List<Predicate> whereClauses = new ArrayList<>();
        whereClauses.add(criteriaBuilder.equal(artifactMultiSelectRoot.get("artifactId"), queryPath));
        whereClauses.add(criteriaBuilder.equal(artifactMultiSelectRoot.get("valueType"), criteriaBuilder.literal(FIELD_VALUE_TYPE)));
        whereClauses.add(criteriaBuilder.equal(artifactMultiSelectRoot.get("valueId"), fieldValueRoot.get("id")));
        // Here the field is reached through the selected value's own field link, unlike the user
        // variant, which reads it from the multi-select row.
        whereClauses.add(criteriaBuilder.equal(fieldRoot.get("id"), fieldValueRoot.get("field").get("id")));
        whereClauses.add(criteriaBuilder.equal(fieldRoot.get("name"), getFieldName()));
        // Empty values leave the subquery meaning any selection of this field, and lists of more
        // than 1000 ids become IN clauses joined by OR.
        if (values != null && values.length > 0) {
            whereClauses.add(prepareInPredicate(criteriaBuilder, artifactMultiSelectRoot.get("valueId"), values));
        }
        subquery.where(whereClauses.toArray(new Predicate[]{}));
        return subquery;
    }
}
