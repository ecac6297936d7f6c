/*
 * Persists a move of one field from one value to another. Each row names a Field through a
 * many-to-one join and holds the from and to values as String IDs. Named JPQL queries look
 * transitions up by field, by either end, or by both, and every one of them excludes fields marked
 * deleted. A result-set mapping turns native query rows into TransitionData objects.
 */
package com.galroto.ctf.field.model;

import com.galroto.ctf.dataobject.field.TransitionData;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * A transition from one {@link FieldValue} to another {@link FieldValue} belonging to
 * a particular {@link Field}.
 */
@Entity
@Table(name = "transition")
@NamedQueries({
        // Each query filters on v.field.deleted = false, which navigates the field association, so
        // these queries never return the transitions of a deleted field. findByEitherValue takes
        // two parameters; binding the same value ID to both returns every transition that leaves
        // or enters that value.
        @NamedQuery(name = "Transition.findByField", query = "SELECT v FROM Transition v WHERE v.field =  :field AND v.field.deleted = false"),
        @NamedQuery(name = "Transition.findByValues", query = "SELECT v FROM Transition v WHERE v.fromValue =  :fromValue AND v.toValue =  :toValue AND v.field.deleted = false"),
        @NamedQuery(name = "Transition.findByEitherValue", query = "SELECT v FROM Transition v WHERE ( v.fromValue =  :fromValue OR v.toValue =  :toValue ) AND v.field.deleted = false"),
        @NamedQuery(name = "Transition.findByToValue", query = "SELECT v FROM Transition v WHERE v.toValue =  :toValue  AND v.field.deleted = false"),
        @NamedQuery(name = "Transition.findByFieldAndValues", query = "SELECT v FROM Transition v WHERE v.field =  :field AND v.fromValue =  :fromValue AND v.toValue =  :toValue AND v.field.deleted = false"),
        @NamedQuery(name = "Transition.findByFieldAndFromValue", query = "SELECT v FROM Transition v WHERE v.field =  :field AND v.fromValue =  :fromValue AND v.field.deleted = false") })
@SqlResultSetMappings({
        // Native queries that use this mapping must alias their columns with exactly these names.
        // The values are passed to the TransitionData constructor in this order, with displayOrder
        // converted to Integer and the other columns left as the driver returns them.
        @SqlResultSetMapping(name = "Transition.transitionData", classes = { @ConstructorResult(targetClass = TransitionData.class, columns = {
                @ColumnResult(name = "id"),
                @ColumnResult(name = "fromValue"),
                @ColumnResult(name = "toValue"),
                @ColumnResult(name = "fieldId"),
                @ColumnResult(name = "toValueName"),
                @ColumnResult(name = "displayOrder", type = Integer.class) }) }) })
public class Transition implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The internal ID of this transition. */
    @Id
    private String id;

    /** The field this transition applies to. */
    @ManyToOne
    @JoinColumn(name = "field_id", referencedColumnName = "id")
    private Field field;

    /** The initial value you are moving from, before you are transitioned. */
    @Column(name = "from_value_id")
    private String fromValue;

    /** The new value you are moving to, after you are transitioned. */
    @Column(name = "to_value_id")
    private String toValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // The many-to-one association is loaded eagerly by JPA default, so each transition read,
    // including through the named queries, brings its Field with it.
    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getFromValue() {
        return fromValue;
    }

    public void setFromValue(String fromValue) {
        this.fromValue = fromValue;
    }

    public String getToValue() {
        return toValue;
    }

    public void setToValue(String toValue) {
        this.toValue = toValue;
    }
}
