/*
 * Maps taskmgr_task_group rows to a JPA entity with a status, a rollup status and an overdue flag.
 * Its named native query finds the task groups whose folders sit directly under a given parent
 * folder in a given project.
 */
package com.galroto.ctf.task.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Table;

/**
 * Class that represents the TaskGroup object
 *
 */
@Entity
@NamedNativeQueries({
	// Each task group row shares its id with a Folder row (tg.id = f.id). The query keeps only
	// folders whose project has path :projectpath, whose parent has path :parentpath, and whose
	// is_deleted is the string '0', so deleted folders drop out.
	@NamedNativeQuery(
			name = "TaskGroup.findChildTaskGroups",
			query = "SELECT tg.* FROM Project p, Folder f, Folder parentF,taskmgr_task_group tg WHERE p.path = :projectpath  " +
				"AND f.parent_folder_id = parentF.id AND parentF.path = :parentpath AND f.project_id = p.id AND tg.id = f.id " +
				"AND f.is_deleted = '0'", 
			resultClass = TaskGroup.class
	)
})

@Table(name="taskmgr_task_group")

public class TaskGroup implements Serializable {
	private static final long serialVersionUID = 1L;


	@Id
	private String id;
	@Column(name = "overdue_tasks")
	private boolean overdueTasks;
	private String status;
	@Column(name = "status_rollup")
	private String statusRollup;


	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean getOverdueTasks() {
		return overdueTasks;
	}
	public void setOverdueTasks(boolean overdueTasks) {
		this.overdueTasks = overdueTasks;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatusRollup() {
		return statusRollup;
	}
	public void setStatusRollup(String statusRollup) {
		this.statusRollup = statusRollup;
	}
}
