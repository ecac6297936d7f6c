/*
 * Pairs one backlog artifact with the list of task items that belong to it, through plain getters
 * and setters that store and return the same list reference.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.List;

public class BacklogItem
{
  /** The backlog */
  private SimpleArtifact mBacklog;

  /** All tasks of this backlog */
  private List<TaskItem> mTaskStatuses;

  public SimpleArtifact getBacklog()
  {
    return mBacklog;
  }

  public void setBacklog(SimpleArtifact backlog)
  {
    mBacklog = backlog;
  }

  public List<TaskItem> getTaskStatuses()
  {
    return mTaskStatuses;
  }

  public void setTaskStatuses(List<TaskItem> taskStatuses)
  {
    mTaskStatuses = taskStatuses;
  }
}
