/*
 * Maps one row of datamart_drill_down_property, a key and value tied to a drill-down only through
 * the drill-down's id. Rows are read back per drill-down with findByDrillDownId; getters and
 * setters are the only logic.
 */
package com.galroto.ctf.datamart.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A property (key and value) of a datamart drill-down.
 */
@Entity
@Table(name = "datamart_drill_down_property")
@NamedQueries({
        // Returns every property of the given drill-down. There is no deleted flag to filter on
        // and no ORDER BY, so the database decides the order.
        @NamedQuery(name = "DatamartDrillDownProperty.findByDrillDownId", query = "SELECT p FROM DatamartDrillDownProperty p WHERE p.drillDownId = :drillDownId") })
public class DatamartDrillDownProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Stored as a plain column, not a JPA relationship, so JPA never cascades a drill-down's
    // removal to these rows.
    @Column(name = "drill_down_id")
    private String drillDownId;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDrillDownId() {
        return this.drillDownId;
    }

    public void setDrillDownId(String drillDownId) {
        this.drillDownId = drillDownId;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
