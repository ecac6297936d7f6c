/*
 * Static helpers for planning folders: scaling an integer by a unit multiplier into text, and
 * building the "planning" folder path under a project.
 */
package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import java.text.DecimalFormat;

public abstract class AbstractPlanningFolderUtil {

    public static String updateValueAccordingToUnitMiltiplier (int value, int unitTrackerMultiplier) {
        DecimalFormat df1 = new DecimalFormat("###.##");
        // For example, 250 with multiplier 100 gives "2.5"; a multiplier of 1 or less skips the
        // division.
        if (unitTrackerMultiplier > 1) {
            return (df1.format((double)value / unitTrackerMultiplier));
        } else {
            return (df1.format(value));
        }
    }

    public static FolderPath getRootPlanningFolderPath(ProjectPath projectPath) {
        return new FolderPath(projectPath, "planning");
    }
    
}
