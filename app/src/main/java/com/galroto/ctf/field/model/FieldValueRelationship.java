package com.galroto.ctf.field.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The relationship between a parent (ancestor) {@link FieldValue} and a child (descendant)
 * {@link FieldValue}.
 */
@Entity
@Table(name = "field_value_relationship")
@NamedQueries({
        // Child and parent hold FieldValue IDs as plain strings, not mapped entities, so these
        // queries join FieldValue by comparing fv.id with the stored ID. findByParentValue returns
        // the children sorted by each child's displayOrder, and findByChildField and
        // findByParentField filter by the field that owns the child or parent value.
        @NamedQuery(name = "FieldValueRelationship.findByChildValue", query = "SELECT r FROM FieldValueRelationship r WHERE r.childFieldValue =  :childFieldValue"),
        @NamedQuery(name = "FieldValueRelationship.findByParentValue", query = "SELECT r FROM FieldValueRelationship r, FieldValue fv WHERE r.parentFieldValue =  :parentFieldValue "+
                "  and r.childFieldValue = fv.id order by fv.displayOrder  "),
        @NamedQuery(name = "FieldValueRelationship.findByChildField", query = "SELECT r FROM FieldValueRelationship r, FieldValue fv WHERE r.childFieldValue = fv.id AND fv.field.id =  :fieldId"),
        @NamedQuery(name = "FieldValueRelationship.findByParentField", query = "SELECT r FROM FieldValueRelationship r, FieldValue fv WHERE r.parentFieldValue = fv.id AND fv.field.id =  :fieldId") })
public class FieldValueRelationship implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The internal ID of this relationship. */
    @Id
    private String id;

    /** The descendant of this relationship, generally value B in the relationship A->B. */
    @Column(name = "child_field_value_id")
    private String childFieldValue;

    /** The ancestor of this relationship, generally value A in the relationship A->B. */
    @Column(name = "parent_field_value_id")
    private String parentFieldValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChildFieldValue() {
        return childFieldValue;
    }

    public void setChildFieldValue(String childFieldValue) {
        this.childFieldValue = childFieldValue;
    }

    public String getParentFieldValue() {
        return parentFieldValue;
    }

    public void setParentFieldValue(String parentFieldValue) {
        this.parentFieldValue = parentFieldValue;
    }
}
