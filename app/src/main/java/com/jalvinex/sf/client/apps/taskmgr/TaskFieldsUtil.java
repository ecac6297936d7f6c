/*
 * Provides the task manager's report columns: their keys and localized header labels, plus the
 * default subset and order of columns shown. TaskReportUtil uses the label map to resolve display
 * columns. Both methods optionally put the project column first.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TaskMgrApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TaskFieldsUtil {

    /**
     * These names are resolved once, when the class loads, and then used as message bundle names
     * for the labels.
     */
    private final static String TASKMGR_APP_NAME = TaskMgrApplication.getName();
    private final static String SFMAIN_APP_NAME = SfMainApplication.getName();

    /**
     * The LinkedHashMap keeps insertion order, and that order is the column order callers iterate.
     * The project title label comes from the main application's messages, and every other label
     * comes from the task manager's.
     */
    public static Map getColumnMap(HttpServletRequest request, boolean includeProject) {

        Map columnMap = new LinkedHashMap();
        if (includeProject) {
            columnMap.put("projectTitle", MessageUtil.renderString(request, SFMAIN_APP_NAME, "Project.title"));
        }
        columnMap.put("status", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.status"));
        columnMap.put("id", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.id"));
        columnMap.put("title", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.title"));
        columnMap.put("folderTitle", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.taskGroup"));
        columnMap.put("description", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.description"));
        columnMap.put("priority", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.priority"));
        columnMap.put("assignedToFullName", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.assignedUsers"));
        columnMap.put("startDate", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.startDate"));
        columnMap.put("endDate", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.endDate"));
        columnMap.put("includeWeekends", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.includeWeekends"));
        columnMap.put("createdByFullName", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.createdBy"));
        columnMap.put("estimatedHours", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.estimatedHours"));
        // The "requiredHours" column is labelled with the "Task.actualHours" message, so the key
        // and its header text differ.
        columnMap.put("requiredHours", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.actualHours"));
        columnMap.put("accomplished", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.accomplished"));
        columnMap.put("issues", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.issues"));
        columnMap.put("planned", MessageUtil.renderString(request, TASKMGR_APP_NAME, "Task.planned"));
        return columnMap;
    }

    /**
     * Returns 8 keys, or 9 with the project column. The order differs from getColumnMap (for
     * example, priority comes before id here), and the list is built as a raw ArrayList and
     * returned as List<String>.
     */
    public static List<String> getVisibleColumns(boolean includeProject) {
        List columnList = new ArrayList();
        if (includeProject) {
            columnList.add("projectTitle");
        }
        columnList.add("status");
        columnList.add("priority");
        columnList.add("id");
        columnList.add("title");
        columnList.add("assignedToFullName");
        columnList.add("startDate");
        columnList.add("endDate");
        columnList.add("estimatedHours");
        return columnList;
    }
}
