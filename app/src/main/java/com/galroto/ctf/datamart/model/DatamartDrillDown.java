/*
 * JPA entity mapped to table datamart_drill_down. It links a source metric id to a target report
 * id under a string primary key, and has plain accessors and the no-argument constructor the
 * provider requires.
 */
package com.galroto.ctf.datamart.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "datamart_drill_down")
@NamedQueries({
		// findByMetricId joins to DatamartReport and keeps only links whose target report is not
		// flagged deleted. findByReportId matches on the target report alone, without that check.
		@NamedQuery(name = "DatamartDrillDown.findByMetricId", query = "SELECT drillDown FROM DatamartDrillDown drillDown,DatamartReport report WHERE drillDown.fromMetricId = :fromMetricId AND drillDown.toReportId = report.id AND report.deleted = FALSE"),
		@NamedQuery(name = "DatamartDrillDown.findByReportId", query = "SELECT drillDown FROM DatamartDrillDown drillDown WHERE drillDown.toReportId = :reportId") })
public class DatamartDrillDown implements Serializable{

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	@Column(name = "from_metric_id")
	private String fromMetricId;

	@Column(name = "to_report_id")
	private String toReportId;

	public DatamartDrillDown() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFromMetricId() {
		return fromMetricId;
	}

	public void setFromMetricId(String fromMetricId) {
		this.fromMetricId = fromMetricId;
	}

	public String getToReportId() {
		return toReportId;
	}

	public void setToReportId(String toReportId) {
		this.toReportId = toReportId;
	}

}
