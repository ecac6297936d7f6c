/*
 * Persists one pairing of a transition with a field, holding both as String IDs with no JPA
 * associations. Named queries find pairings by transition, by field or by both. A result-set
 * mapping builds TransitionHiddenFieldData objects from native query rows.
 */
package com.galroto.ctf.field.model;

import com.galroto.ctf.dataobject.field.TransitionHiddenFieldData;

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

@Entity
@Table(name = "transition_hidden_field")
@NamedQueries({
        // The parameters are compared directly with the String columns, so callers pass the
        // transition's ID and the field's ID, not the entities themselves.
        @NamedQuery(name = "TransitionHiddenField.findByTransitionId", query = "SELECT v FROM TransitionHiddenField v  WHERE v.transition =  :transition"),
        @NamedQuery(name = "TransitionHiddenField.findByFieldId", query = "SELECT v FROM TransitionHiddenField v WHERE v.hiddenField =  :hiddenField"),
        @NamedQuery(name = "TransitionHiddenField.findByTransitionIdAndFieldId", query = "SELECT v FROM TransitionHiddenField v WHERE v.transition  =  :transition and v.hiddenField =  :hiddenField")})
@SqlResultSetMappings({
        // isRequired has no matching field in this entity. It is read only from a column of that
        // name in the native query result and converted to Boolean.
        @SqlResultSetMapping(name = "TransitionHiddenField.transitionHiddenFieldData", classes = { @ConstructorResult(targetClass = TransitionHiddenFieldData.class, columns = {
                @ColumnResult(name = "transitionId"),
                @ColumnResult(name = "hiddenField"),
                @ColumnResult(name = "isRequired", type = Boolean.class) }) }) })
public class TransitionHiddenField implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String id;

    @Column(name = "hidden_field")
    private String hiddenField;

    // Holds a Transition ID by value. Because no association is mapped, JPA cascades nothing from
    // a Transition to this row.
    @Column(name = "transition_id")
    private String transition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHiddenField() {
        return hiddenField;
    }

    public void setHiddenField(String hiddenField) {
        this.hiddenField = hiddenField;
    }

    public String getTransition() {
        return transition;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }
}
