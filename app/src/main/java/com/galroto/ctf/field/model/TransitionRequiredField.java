/*
 * Persists one field that is required for a given transition, linking the two only through String
 * ID columns. Named queries look rows up by transition, by field, by both, or by field together
 * with the value a transition starts from. A result-set mapping turns native query rows into
 * TransitionRequiredFieldData objects.
 */
package com.galroto.ctf.field.model;

import com.galroto.ctf.dataobject.field.TransitionRequiredFieldData;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * A required field for a particular {@link Transition}.
 */
@Entity
@Table(name = "transition_required_field")
@NamedQueries({
        // findByRequiredFieldAndFromValue joins Transition by comparing t.id with the String
        // transition column, then keeps transitions that leave :fromValue on fields not marked
        // deleted. For example, if a field is required on transitions from value V to W and from V
        // to X, fromValue V yields two rows and fromValue W yields none.
        @NamedQuery(name = "TransitionRequiredField.findByTransitionId", query = "SELECT v FROM TransitionRequiredField v  WHERE v.transition =  :transition"),
        @NamedQuery(name = "TransitionRequiredField.findByFieldId", query = "SELECT v FROM TransitionRequiredField v WHERE v.requiredField =  :requiredField"),
        @NamedQuery(name = "TransitionRequiredField.findByTransitionIdAndFieldId", query = "SELECT v FROM TransitionRequiredField v WHERE v.transition  =  :transition and v.requiredField =  :requiredField"),
        @NamedQuery(name = "TransitionRequiredField.findByRequiredFieldAndFromValue", query = "SELECT v FROM Transition t, TransitionRequiredField v WHERE t.id  =  v.transition AND t.fromValue =  :fromValue AND t.field.deleted = false AND v.requiredField =  :requiredField") })
@SqlResultSetMappings({
        // Columns are matched by alias and passed to the TransitionRequiredFieldData constructor
        // in this order. isRequired is not a field of this entity and comes only from the query
        // result.
        @SqlResultSetMapping(name = "TransitionRequiredField.transitionRequiredFieldData", classes = { @ConstructorResult(targetClass = TransitionRequiredFieldData.class, columns = {
                @ColumnResult(name = "transitionId"),
                @ColumnResult(name = "requiredField"),
                @ColumnResult(name = "isRequired", type = Boolean.class) }) }) })
public class TransitionRequiredField implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The internal ID of this transition required field. */
    @Id
    private String id;

    /** The field to be made required for the associated transition. */
    @Column(name = "required_field")
    private String requiredField;

    /** The applicable transition. */
    @Column(name = "transition_id")
    private String transition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequiredField() {
        return requiredField;
    }

    public void setRequiredField(String requiredField) {
        this.requiredField = requiredField;
    }

    public String getTransition() {
        return transition;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }
}
