/*
 * JPA entity holding one row of artifact counters per context and statistic date in the
 * artifact_statistic table. The named queries load a row for an exact date, load every row on or
 * after a date, or find the latest date recorded for a context. Callers must set the id before
 * persisting, because no generator is mapped.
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

@Entity
@Table(name = "artifact_statistic")
@NamedQueries( {
		// Matches on equality with statDate, so the stored Date and the parameter must agree down
		// to the precision the column keeps.
		@NamedQuery(name = "ArtifactStatistic.findByContextAndDate", query = "SELECT s FROM ArtifactStatistic s WHERE s.context = "
				+ ":context AND s.statDate = :statDate"),
		@NamedQuery(name = "ArtifactStatistic.findByContextAndMinDate", query = "SELECT s FROM ArtifactStatistic s WHERE s.context = "
				+ ":context AND (s.statDate > :statDate OR s.statDate = :statDate)"),
		@NamedQuery(name = "ArtifactStatistic.findMaxStatDateByContext", query = "SELECT MAX(s.statDate) FROM "
				+ "ArtifactStatistic s WHERE s.context = :context") })
public class ArtifactStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ARTIFACT_STATISTIC_PREFIX = "arts";

	// No generator is mapped, so persisting with a null id fails; the caller must assign it first.
	@Id
	private String id;

	// The int counters start at 0 on a new instance, so fields left unset are stored as zero
	// rather than null.
	private int closed;

	private String context;

	private int created;

	private int edited;

	private int opened;

	// Only statDate has an explicit column name; the other fields map to columns named after the
	// fields.
	@Column(name = "stat_date")
	private Date statDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getClosed() {
		return closed;
	}

	public void setClosed(int closed) {
		this.closed = closed;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public int getEdited() {
		return edited;
	}

	public void setEdited(int edited) {
		this.edited = edited;
	}

	public int getOpened() {
		return opened;
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}

	public Date getStatDate() {
		return statDate;
	}

	public void setStatDate(Date statDate) {
		this.statDate = statDate;
	}

}
