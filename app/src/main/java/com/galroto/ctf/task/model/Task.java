/*
 * Maps one row of the taskmgr_task table to a JPA entity keyed by a String id, holding a task's
 * text notes, dates, hour counts, priority, weekend flag and status. Every field is private and
 * read or written only through its plain getter and setter. There are no checks or derived values,
 * so whatever a caller sets is what the persistence provider writes. Implementing Serializable
 * lets instances be passed outside the persistence context.
 */
package com.galroto.ctf.task.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Class that represents the Task object
 *
 */
@Entity
@Table(name = "taskmgr_task")
public class Task implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key with no generation strategy, so it has to be set through setId before the entity
	 * is persisted.
	 */
	@Id
	private String id;
	/**
	 * The field name and the column name differ, so JPQL queries use accomplished while native SQL
	 * uses accomplishments.
	 */
	@Column(name = "accomplishments")
	private String accomplished;
	private String description;
	@Column(name = "end_date")
	private Date endDate;
	/**
	 * The int and boolean fields are primitives, so a Task whose setter was never called is stored
	 * with 0 or false rather than NULL.
	 */
	@Column(name = "estimated_hours")
	private int estimatedHours;
	@Column(name = "estimation_start")
	private Date estimationStart;
	@Column(name = "include_weekends")
	private boolean includeWeekends;
	private String issues;
	private String planned;
	private int priority;
	@Column(name = "required_hours")
	private int requiredHours;
	@Column(name = "start_date")
	private Date startDate;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccomplished() {
		return accomplished;
	}

	public void setAccomplished(String accomplished) {
		this.accomplished = accomplished;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getEstimatedHours() {
		return estimatedHours;
	}

	public void setEstimatedHours(int estimatedHours) {
		this.estimatedHours = estimatedHours;
	}

	public Date getEstimationStart() {
		return estimationStart;
	}

	public void setEstimationStart(Date estimationStart) {
		this.estimationStart = estimationStart;
	}

	public boolean getIncludeWeekends() {
		return includeWeekends;
	}

	public void setIncludeWeekends(boolean includeWeekends) {
		this.includeWeekends = includeWeekends;
	}

	public String getIssues() {
		return issues;
	}

	public void setIssues(String issues) {
		this.issues = issues;
	}

	public String getPlanned() {
		return planned;
	}

	public void setPlanned(String planned) {
		this.planned = planned;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getRequiredHours() {
		return requiredHours;
	}

	public void setRequiredHours(int requiredHours) {
		this.requiredHours = requiredHours;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
