/*
 * JPA entity holding access and admin-login counts per project and statistic date in the
 * project_statistic table. One named query fetches the row for a project on a given date. The
 * other lists rows not yet marked aggregated, so setting aggregated to true takes a row out of
 * that query. The id must be set by the caller, and Bean Validation checks that it is not null.
 */
package com.galroto.ctf.statistic.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "project_statistic")
@NamedQueries( {
		// Uses the field name project even though the column is project_id; JPQL always refers to
		// fields, not columns.
		@NamedQuery(name = "ProjectStatistic.findByProjectAndDate", query = "SELECT s FROM ProjectStatistic s WHERE s.project = "
				+ ":project AND s.statDate = :statDate"),
		@NamedQuery(name = "ProjectStatistic.findByUnaggregated", query = "SELECT s FROM ProjectStatistic s WHERE s"
				+ ".aggregated = FALSE") })
public class ProjectStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PROJECT_STATISTIC_PREFIX = "prst";

	// There is no generator; @NotNull makes Bean Validation reject a null id before the insert
	// when validation is enabled.
	@Id
	@NotNull
	private String id;

	// Stored as long, so counts beyond the int range still fit, unlike the int counters in the
	// other statistic entities.
	@Column(name = "access_count")
	private long accessCount;

	@Column(name = "admin_login_count")
	private long adminLoginCount;

	// A boxed Boolean can be null on a new instance, and a null value is excluded by
	// findByUnaggregated.
	@Column(name = "is_aggregated")
	private Boolean aggregated;

	@Column(name = "project_id")
	private String project;

	@Column(name = "stat_date")
	private Date statDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getAccessCount() {
		return accessCount;
	}

	public void setAccessCount(long accessCount) {
		this.accessCount = accessCount;
	}

	public long getAdminLoginCount() {
		return adminLoginCount;
	}

	public void setAdminLoginCount(long adminLoginCount) {
		this.adminLoginCount = adminLoginCount;
	}

	public Boolean getAggregated() {
		return aggregated;
	}

	public void setAggregated(Boolean aggregated) {
		this.aggregated = aggregated;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public Date getStatDate() {
		return statDate;
	}

	public void setStatDate(Date statDate) {
		this.statDate = statDate;
	}

}
