/*
 * Maps rows of planning_folder_type to a cacheable JPA entity keyed by an int surrogateId, with a
 * name and a display label. Two named queries look a type up by name or list every type in
 * surrogateId order. The no-argument constructor lets the provider create instances when loading
 * rows.
 */
package com.galroto.ctf.planning.model;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 *
 * Planning Folder Types
 */
@Entity
@Cacheable
@Table(name = "planning_folder_type")
@NamedQueries({
		// Binds :name by exact equality and returns every matching row; a caller using
		// getSingleResult gets an exception when none or several rows match.
		@NamedQuery(name = "findPfTypeByName", query = "select o from PlanningFolderType o where o.name = :name"),
        @NamedQuery(name = "findAllPfTypes", query = "select o from PlanningFolderType o order by o.surrogateId"),
})
public class PlanningFolderType implements Serializable {

    private static final long serialVersionUID = 1L;

    // The key has no generator: it comes from the three-argument constructor or setSurrogateId,
    // and findAllPfTypes sorts by it.
    @Id
    @Column(name = "surrogate_id")
    private int surrogateId;

    @Column(name = "name")
    @Basic
    private String name;

    @Column(name = "label")
    private String label;

    public PlanningFolderType() {
    }

    public PlanningFolderType(int surrogateId, String name, String label) {
        this.surrogateId = surrogateId;
        this.name = name;
        this.label = label;
    }

    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
