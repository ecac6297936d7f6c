/*
 * Maps one row of datamart_metric_parameter: the name of one parameter of a metric's query, linked
 * by the metric's id.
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
 * The name of a parameter the query of a datamart metric takes.
 */
@Entity
@Table(name = "datamart_metric_parameter")
@NamedQueries({
        // Returns every parameter row of a metric. There is no deleted flag and no ORDER BY, so
        // the order is up to the database.
        @NamedQuery(name = "DatamartMetricParameter.findByMetricId", query = "SELECT p FROM DatamartMetricParameter p WHERE p.metricId = :metricId") })
public class DatamartMetricParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // A plain column, not a relationship, so changes to the metric are not cascaded here.
    @Column(name = "metric_id")
    private String metricId;

    @Column(name = "name")
    private String name;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMetricId() {
        return this.metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
