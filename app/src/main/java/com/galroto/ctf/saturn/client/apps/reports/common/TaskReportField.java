/*
 * Defines the columns a task report can show and how each column's text is read from a TaskRow,
 * with one constant per column. Each constant pairs a column name with its own getValue override.
 * The request is used only where output is localized: dates, the unassigned label and the weekends
 * flag. A case-insensitive lookup table, built once after the constants exist, lets getInstance
 * turn a requested column name into its constant, with EmptyString as the fallback.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskRow;
import com.jalvinex.sf.server.types.TaskMgrApplication;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public enum TaskReportField {
    ID("id") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            // Ids are returned as their GUID string; the project, folder and monitoring user id
            // columns follow the same pattern.
            return taskRow.getId().getGuid();
        }
    },
    PROJECT_PATH("projectPath") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getProjectPath();
        }
    },
    PROJECT_TITLE("projectTitle") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getProjectTitle();
        }
    },
    PROJECT_ID ("projectId") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getProjectId().getGuid();
        }
    },
    FOLDER_ID ("folderId") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getFolderId().getGuid();
        }
    },
    FOLDER_PATH ("folderPath") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getFolderPath();
        }
    },
    FOLDER_TITLE ("folderTitle") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getFolderTitle();
        }
    },
    NAME ("name") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getName();
        }
    },
    CREATED_BY_USERNAME("createdByUsername") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getCreatedByUsername();
        }
    },
    CREATED_BY_FULL_NAME("createdByFullName") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getCreatedByFullName();
        }
    },
    TITLE ("title") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getTitle();
        }
    },
    DESCRIPTION ("description") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getDescription();
        }
    },
    STATUS ("status") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getStatus();
        }
    },
    PRIORITY ("priority") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            // Numeric values are turned into text with String.valueOf rather than a locale-aware
            // formatter.
            return String.valueOf(taskRow.getPriority());
        }
    },
    ESTIMATED_HOURS ("estimatedHours") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return String.valueOf(taskRow.getEstimatedHours());
        }
    },
    REQUIRED_HOURS ("requiredHours") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return String.valueOf(taskRow.getRequiredHours());
        }
    },
    START_DATE ("startDate") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            // A missing start date yields an empty string rather than null. A present one is
            // formatted by DateUtil, with the request passed along; the end date column works the
            // same way.
            String value = "";
            Date startDate = taskRow.getStartDate();
            if (startDate != null) {
                value= DateUtil.formatDisplayDate(startDate, request);
            }
            return value;
        }
    },
    END_DATE ("endDate") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            String value = "";
            Date endDate = taskRow.getEndDate();
            if (endDate != null) {
                value = DateUtil.formatDisplayDate(endDate, request);
            }
            return value;
        }
    },
    ASSIGNED_TO_USERNAME ("assignedToUsername") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getAssignedToUsername();
        }
    },
    ASSIGNED_TO_FULL_NAME ("assignedToFullName") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            String value;
            // The username "nobody" marks an unassigned task, which shows the localized common
            // "none" text instead of a full name.
            if (taskRow.getAssignedToUsername().equals("nobody")) {
                value = MessageUtil.renderCommonString(request, "common.none");
            } else {
                value = taskRow.getAssignedToFullName();
            }
            return value;
        }
    },
    ACCOMPLISHED ("accomplished") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getAccomplished();
        }
    },
    PLANNED ("planned") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getPlanned();
        }
    },
    ISSUES ("issues") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getIssues();
        }
    },
    MONITORING_USER_ID ("monitoringUserId") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return taskRow.getMonitoringUserId().getGuid();
        }
    },
    VERSION ("version") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return String.valueOf(taskRow.getVersion());
        }
    },
    INCLUDE_WEEKENDS("includeWeekends") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            // The flag becomes one of two localized short labels from the task manager
            // application's messages, not the literal "true" or "false".
            boolean weekEnd = taskRow.getIncludeWeekends();
            if (weekEnd) {
                return MessageUtil.renderString(request, TaskMgrApplication.getName(), "Task.includeWeekends.short.true");
            } else {
                return MessageUtil.renderString(request, TaskMgrApplication.getName(), "Task.includeWeekends.short.false");
            }
        }
    },
    SEARCH_SCORE ("searchScore") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return String.valueOf(taskRow.getSearchScore());
        }
    },
    /**
     * Fallback constant for unknown column names. Its empty column name also puts it in the lookup
     * table under "", so an empty name finds it directly.
     */
    EmptyString("") {
        @Override
        public String getValue(TaskRow taskRow, HttpServletRequest request) {
            return "";
        }
    };

    /**
     * Column key, used both for lookup by name and as this constant's string form.
     */
    private final String mColumn;


    TaskReportField(final String column) {
        mColumn = column;
    }

    // This cannot be in the constructor because it will give NPE
    private static Map<String, TaskReportField> taskTypeMap;

    static {
        // CASE_INSENSITIVE_ORDER makes lookups ignore case, so "ProjectTitle" and "projecttitle"
        // both find PROJECT_TITLE. With this comparator, a null name passed to getInstance throws
        // NullPointerException.
        taskTypeMap = new TreeMap<String, TaskReportField>(String.CASE_INSENSITIVE_ORDER);
        for (final TaskReportField type : TaskReportField.values()) {
            taskTypeMap.put(type.getColumnName(), type);
        }
    }


    public String getColumnName(){
        return mColumn;
    }

    /**
     * Returns the constant whose column name matches ignoring case, or EmptyString when none
     * matches, so callers get a column that renders as blank text instead of null. For example,
     * "assignedToFullName" returns ASSIGNED_TO_FULL_NAME and "bogus" returns EmptyString.
     */
    public static TaskReportField getInstance(final String value){
        final TaskReportField result = taskTypeMap.get(value);
        if (result == null){
            return TaskReportField.EmptyString;
        }
        return result;
    }

    @Override
    public String toString() {
        // Returns the column key rather than the constant name, so "startDate" appears instead of
        // START_DATE wherever the constant is printed or concatenated.
        return getColumnName();
    }

    /**
     * Every constant overrides this to read one value from the row and return it as display text,
     * using the request only for localization.
     */
    public abstract String getValue(TaskRow taskRow, HttpServletRequest request);
}
