/*
 * Maps the taskmgr_app_folder table to a minimal JPA entity that pairs a String id with a status
 * rollup String, exposed through plain getters and setters.
 */
package com.galroto.ctf.task.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Class that represents the TaskAppFolder object
 *
 */
@Entity
@Table(name = "taskmgr_app_folder")
public class TaskAppFolder implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	/**
	 * Stored as free text; no set of allowed values is enforced here.
	 */
	@Column(name = "status_rollup")
	private String statusRollup;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatusRollup() {
		return statusRollup;
	}

	public void setStatusRollup(String statusRollup) {
		this.statusRollup = statusRollup;
	}
}
