package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * The possible response type when save taskboard preference
 */
public enum CreateTaskboardPreferenceResponseType
{
  /** Project is invalid */
  InvalidProject,

  /** The tracker is invalid */
  InvalidTracker,

  /** The setting may be not consistent */
  InvalidSetting,

  /** The task status is not supported by the tracker status selected by user */
  InvalidStatus,

  /** The effort name is not supported by the selected task tracker */
  InvalidEffort,

  /** There is no task tracker selected */
  NoTaskTracker,

  /** No backlog tracker is selected */
  NoBacklogTracker,

  /** The minimum number of task statuses is not selected */
  NoMinStatus,

  /** A general error happened */
  Error,
  
  /** No sufficient permissions */
  NoPermission,

  /** Updated the task board preferences sucessfully **/
  TaskboardPreferenceCreatedOk,

  /** The project is not configured with a taskboard preference **/
  TaskboardNotConfigured
}
