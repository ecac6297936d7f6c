/*
 * Maps "field_role_filter" rows, each pairing a field id with a role id, plus queries that read
 * role ids for a field and bulk-delete pairs. The mapping annotations sit on the getters, so JPA
 * reads and writes the state through these accessors.
 */
package com.galroto.ctf.field.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "field_role_filter")
@NamedQueries({
        // The DELETE queries are JPQL bulk operations and run without loading entities.
        // deleteByTrackerIdAndFieldName compares with "=" against a subquery, so the name and
        // folder must match at most one field or the database rejects the statement.
        @NamedQuery(name = "FieldRoleFilter.findByFieldId", query = "SELECT f.roleId FROM FieldRoleFilter f WHERE f.fieldId = :fieldId"),
        @NamedQuery(name = "FieldRoleFilter.deleteByTrackerIdAndFieldName", query ="" 
                +" DELETE FROM FieldRoleFilter fr WHERE fr.fieldId = "
                +" (SELECT f.id from Field f    WHERE  f.name = :fieldName AND f.folder.id = :trackerId) "),
        @NamedQuery (name = "FieldRoleFilter.deleteFieldRoles", query = "DELETE from FieldRoleFilter f where f.fieldId = :fieldId"),
        @NamedQuery (name = "FieldRoleFilter.deleteFieldRolesByRoleId", query = "DELETE from FieldRoleFilter f where f.roleId = :roleId"),})
public class FieldRoleFilter implements Serializable{
    private static final long serialVersionUID = 1L;

    // Numeric surrogate key; both ids below are plain strings with no association mapping.
    private int surrogateId;

    private String fieldId;

    private String roleId;

    public FieldRoleFilter() {
        super();
    }

    // The sequence generator has an allocation size of 77, so the provider may give out up to 77
    // ids per database sequence fetch. Ids can therefore jump, but they stay unique.
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "field_role_filter_gen")
    @SequenceGenerator(name = "field_role_filter_gen", sequenceName = "field_role_filter_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        return this.surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Column(name = "field_id")
    public String getFieldId() {
        return this.fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Column(name = "role_id")
    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

}
