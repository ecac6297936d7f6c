package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupRow;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskHelper {

    /**
     * Get a list of status options
     * @return list of status options
     */
    public static List getStatusOptions() {
        // A new list is built on every call, so callers may change it. The order runs NotStarted
        // to Complete, unlike the filter order in TaskListController.
        List optionList = new ArrayList();
        optionList.add("NotStarted");
        optionList.add("OK");
        optionList.add("Warning");
        optionList.add("Alert");
        optionList.add("Complete");

        return optionList;
    }

    /**
     * Get a list of priority options
     * @return list of priority options
     */
    public static List getPriorityOptions() {
        // Priorities here are the strings "1" to "5", while TaskListController's filter list holds
        // Integer values.
        List optionList = new ArrayList();
        optionList.add(String.valueOf(1));
        optionList.add(String.valueOf(2));
        optionList.add(String.valueOf(3));
        optionList.add(String.valueOf(4));
        optionList.add(String.valueOf(5));
        return optionList;
    }

    /**
     * Return the number of children the specified task group contains.
     *
     * @param currentFolder   the parent folder
     * @param taskGroupsList  all the task groups
     * @return the number of children the specified task group contains.
     */
    public static int getChildFolderCount(FolderPath currentFolder, TaskGroupList taskGroupsList) {

        // Counts direct children only, meaning rows whose parent folder equals currentFolder;
        // deeper descendants are not counted. An empty list gives 0.
        int childCount = 0;
        Iterator iterator = taskGroupsList.iterator();
        while (iterator.hasNext()) {
            TaskGroupRow taskGroupRow = (TaskGroupRow) iterator.next();
            if (taskGroupRow.getParentFolderPath().equals(currentFolder)) {
                childCount++;
            }
        }
        return childCount;
    }

}
