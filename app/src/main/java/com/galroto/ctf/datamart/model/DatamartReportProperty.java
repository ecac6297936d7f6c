/*
 * Maps one row of datamart_report_property, a key and value attached to a report by the report's
 * id. Rows are read per report through findByReportId.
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
 * A property (key and value) of a datamart report.
 */
@Entity
@Table(name = "datamart_report_property")
@NamedQueries({
        // Returns all properties of the report. There is no deleted filter, since this entity has
        // no deleted flag, and no ORDER BY, so the database decides the order.
        @NamedQuery(name = "DatamartReportProperty.findByReportId", query = "SELECT p FROM DatamartReportProperty p WHERE p.reportId = :reportId") })
public class DatamartReportProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // A plain column with no relationship mapping, so removing or flagging a report does not reach
    // these rows through JPA.
    @Column(name = "report_id")
    private String reportId;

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

    public String getReportId() {
        return this.reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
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
