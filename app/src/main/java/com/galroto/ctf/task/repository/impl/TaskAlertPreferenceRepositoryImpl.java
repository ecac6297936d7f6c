/*
 * Builds a task alert preference for a project from the given flags, optional role and user list,
 * and stores it through the base repository's create. It also looks a preference up again by
 * project id with a named query.
 */
package com.galroto.ctf.task.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.galroto.ctf.task.repository.TaskAlertPreferenceRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TaskAlertPreferenceKey;
import com.jalvinex.sf.server.types.UserKey;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

@Dependent
public class TaskAlertPreferenceRepositoryImpl extends
    BaseRepositoryImpl<TaskAlertPreference> implements
    TaskAlertPreferenceRepository {

  public TaskAlertPreferenceRepositoryImpl() {
    super(TaskAlertPreference.class);
  }

  @Override
  public TaskAlertPreference create(Project project, boolean sendAlerts,
      int daysOverDue, boolean sendToRole, RoleKey roleId,
      boolean sendToUsers, UserKey userIds[], boolean sendToCreator) {
    TaskAlertPreference alertPreference = new TaskAlertPreference();
    // A fresh key from the key generator supplies the GUID used as the entity id.
    TaskAlertPreferenceKey preferenceId = TfKeyGenerator
        .generateOldWay(TaskAlertPreferenceKey.class);
    alertPreference.setId(preferenceId.getGuid());
    alertPreference.setSendAlerts(sendAlerts);
    alertPreference.setDaysOverdue(daysOverDue);
    alertPreference.setSendToRole(sendToRole);
    // A null role leaves the role id unset rather than failing.
    if (roleId != null) {
      alertPreference.setRoleId(roleId.getGuid());
    }
    alertPreference.setSendToUsers(sendToUsers);
    if (userIds == null) {
      alertPreference.setUserIds(null);
    } else {
      // Joins the user GUIDs with ", ", so keys with GUIDs a and b give "a, b". An empty array
      // yields an empty string, not null, and every element must be non-null because getGuid is
      // called on it.
      StringBuffer userIdString = new StringBuffer();
      UserKey userId;

      for (int i = 0; i < userIds.length; i++) {
        userId = userIds[i];
        if (i > 0) {
          userIdString.append(", ");
        }
        userIdString.append(userId.getGuid());
      }
      alertPreference.setUserIds(userIdString.toString());
    }
    alertPreference.setSendToCreator(sendToCreator);
    // Only the project's id is stored, and project must not be null.
    alertPreference.setProject(project.getId());
    super.create(alertPreference);
    return alertPreference;
  }

  @Override
  public TaskAlertPreference findByProject(String projectId)
      throws NoResultException {
    // getSingleResult throws NoResultException when the project has no preference and
    // NonUniqueResultException if it has more than one.
    return getEntityManager()
        .createNamedQuery("TaskAlertPreference.findByProject",
            TaskAlertPreference.class).setParameter("project", projectId)
        .getSingleResult();
  }

}
