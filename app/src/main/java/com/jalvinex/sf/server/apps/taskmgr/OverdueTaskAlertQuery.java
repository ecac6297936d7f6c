package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.relationships.TaskAssignmentRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.OverdueTaskAlertList;
import com.jalvinex.sf.server.services.taskmgr.OverdueTaskAlertRow;
import com.jalvinex.sf.server.services.taskmgr.TaskStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the overdue task alerts to send today. A project sends alerts when its task alert
 * preferences say so; a task of the project is alerted on the day it has been overdue for the
 * preferred number of days: its end date lies that many days before today. Completed and deleted
 * tasks are not alerted.
 */
public class OverdueTaskAlertQuery {

    /** The status of completed tasks, one of {@link TaskStatus#STATUS_SET}. */
    private static final String STATUS_COMPLETE = "Complete";

    /**
     * @return one row per task to alert, with the recipients the project's preferences name
     */
    public static OverdueTaskAlertList execute() {
        Date today = startOfDay(new Date());
        OverdueTaskAlertList<OverdueTaskAlertRow> alerts = new OverdueTaskAlertList<OverdueTaskAlertRow>();
        TaskService taskService = ServiceUtil.getTaskService();

        for (String projectId : listProjectsWithOverdueTasks(today)) {
            TaskAlertPreference preference;
            try {
                preference = taskService.findByProject(projectId);
            } catch (NoSuchObjectException e) {
                // the project has no alert preferences
                continue;
            }
            if (preference == null || !preference.getSendAlerts()) {
                continue;
            }

            // tasks that ended on the day lying the preferred number of days back
            Date from = addDays(today, -preference.getDaysOverdue());
            Date to = addDays(from, 1);
            Query query = getBaseQuery(today);
            query.addWhere(new EqualityClause(query.getFieldElement("projectId"), EqualityClause.EQUALS, projectId));
            query.addWhere(new EqualityClause(query.getFieldElement("endDate"), EqualityClause.GREATER_THAN_OR_EQUAL,
                    from));
            query.addWhere(new EqualityClause(query.getFieldElement("endDate"), EqualityClause.LESS_THAN, to));
            OverdueTaskAlertList projectAlerts = (OverdueTaskAlertList) query.execute(
                    new OverdueTaskAlertList<OverdueTaskAlertRow>());

            for (Iterator iterator = projectAlerts.iterator(); iterator.hasNext();) {
                OverdueTaskAlertRow row = (OverdueTaskAlertRow) iterator.next();
                row.setSendToRole(preference.getSendToRole());
                row.setRoleId(preference.getRoleId());
                row.setSendToUsers(preference.getSendToUsers());
                row.setUserIds(preference.getUserIds());
                row.setSendToCreator(preference.getSendToCreator());
                alerts.add(row);
            }
        }
        return alerts;
    }

    /**
     * @return the keys of the projects having open tasks that ended before today
     */
    private static Set<String> listProjectsWithOverdueTasks(Date today) {
        Query projectQuery = new Query("projects with overdue tasks");
        TaskFields task = new TaskFields();
        FieldElement projectId = projectQuery.addMember(task.extensionItem().folder().project().id(), "projectId");
        FieldElement endDate = projectQuery.addMember(task.endDate(), "endDate");
        FieldElement status = projectQuery.addMember(task.status(), "status");
        FieldElement deleted = projectQuery.addMember(task.extensionItem().deleted(), "deleted");
        projectQuery.addSelect(projectId);
        projectQuery.setDistinct(true);
        projectQuery.addWhere(new EqualityClause(endDate, EqualityClause.LESS_THAN, today));
        projectQuery.addWhere(new EqualityClause(status, EqualityClause.NOT_EQUALS, STATUS_COMPLETE));
        projectQuery.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        Set<String> projectIds = new LinkedHashSet<String>();
        for (Object value : projectQuery.selectSingle(null)) {
            if (value != null) {
                projectIds.add(value.toString());
            }
        }
        return projectIds;
    }

    /**
     * @return the query of the open, not deleted tasks that ended before today, selecting the
     *         columns of an alert row that the tasks give
     */
    private static Query getBaseQuery(Date today) {
        Query query = new Query("overdue task alerts");
        TaskFields task = new TaskFields();
        String assignment = TaskAssignmentRelationship.getRelationship().getName();

        query.addSelect(query.addMember(task.id(), "taskId"));
        query.addSelect(query.addMember(task.extensionItem().folder().project().id(), "projectId"));
        query.addSelect(query.addMember(task.relationshipUser(assignment).id(), "assignedToId"));
        query.addSelect(query.addMember(task.extensionItem().createdBy().id(), "creatorId"));
        FieldElement endDate = query.addMember(task.endDate(), "endDate");
        FieldElement status = query.addMember(task.status(), "status");
        FieldElement deleted = query.addMember(task.extensionItem().deleted(), "deleted");

        query.addWhere(new EqualityClause(endDate, EqualityClause.LESS_THAN, today));
        query.addWhere(new EqualityClause(status, EqualityClause.NOT_EQUALS, STATUS_COMPLETE));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addOrderByColumn(query.getFieldElement("taskId"));
        return query;
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
