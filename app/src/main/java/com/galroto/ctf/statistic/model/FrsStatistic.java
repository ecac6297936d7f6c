/*
 * JPA entity holding counters (created, downloaded, edited) per context and statistic date in the
 * frs_statistic table. Two named queries fetch one row for an exact date or every row from a date
 * onward. The id has no generator, so callers must set it before persisting.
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
@Table(name = "frs_statistic")
@NamedQueries( {
		// Exact equality with statDate; a parameter with a different time part than the stored
		// value finds nothing.
		@NamedQuery(name = "FrsStatistic.findByContextAndDate", query = "SELECT s FROM FrsStatistic s WHERE s.context = "
				+ ":context AND s.statDate = :statDate"),
		@NamedQuery(name = "FrsStatistic.findByContextAndMinDate", query = "SELECT s FROM FrsStatistic s WHERE s.context = "
				+ ":context AND (s.statDate > :statDate OR s.statDate = :statDate)") })
public class FrsStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String FRS_PREFIX = "frss";

	// No generator is mapped here, so the id must be assigned before persist.
	@Id
	private String id;

	private String context;

	private int created;

	private int downloaded;

	private int edited;

	@Column(name = "stat_date")
	private Date statDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public int getEdited() {
		return edited;
	}

	public void setEdited(int edited) {
		this.edited = edited;
	}

	public Date getStatDate() {
		return statDate;
	}

	public void setStatDate(Date statDate) {
		this.statDate = statDate;
	}

}
