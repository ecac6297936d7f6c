/*
 * Holds the command-name strings shared by the client UI, plus one servlet mapping name. Each is a
 * static final String set from a literal, so it is a compile-time constant that the compiler
 * copies into every class that uses it. A changed value takes effect there only after those
 * classes are recompiled.
 */
package com.jalvinex.sf.client.common;

/**
 * Command names used by the SF Client application.
 *
 */
public class UICommands
{
    //
    // Common commands
    //
    public static final String CMD_ACTIVATE = "Activate";
    /**
     * All values are distinct, so any command string matches at most one constant.
     */
    public static final String CMD_APPROVE = "Approve";
    public static final String CMD_CANCEL = "Cancel";
    public static final String CMD_CHANGE_SIZE = "ChangeSize";
    public static final String CMD_CLEAR_CACHE = "ClearCache";
    public static final String CMD_CONFIGURE_AND_ADD = "ConfigureAndAdd";
    public static final String CMD_CREATE = "Create";
    public static final String CMD_DEACTIVATE = "Deactivate";
    public static final String CMD_DELETE = "Delete";
    public static final String CMD_DETAILS = "Details";
    public static final String CMD_DISABLE = "Disable";
    public static final String CMD_DOWNLOAD = "Download";
    public static final String CMD_EDIT = "Edit";
    public static final String CMD_ENABLE = "Enable";
    public static final String CMD_FIND = "Find";
    public static final String CMD_LEAVE = "Leave";
    public static final String CMD_MONITOR = "Monitor";
    /**
     * The value's wording differs from the constant name, and only the value is what a string
     * comparison sees.
     */
    public static final String CMD_MONITOR_TYPE = "MonitorWithType";
    public static final String CMD_REJECT = "Reject";
    public static final String CMD_REMOVE = "Remove";
    public static final String CMD_SAVE = "Save";
    public static final String CMD_SAVE_AND_VIEW = "SaveAndView";
    public static final String CMD_SAVE_AND_ADD_MORE = "SaveAndAddMore";
    public static final String CMD_SAVE_AND_NEXT = "SaveAndNext";
    public static final String CMD_SEARCH = "Search";
    public static final String CMD_SUBMIT = "Submit";
    public static final String CMD_UNMONITOR = "UnMonitor";
    public static final String CMD_UPDATE = "Update";
    public static final String CMD_VIEW_SOURCE = "ViewSource";
    public static final String CMD_VIEW_COMMITS = "ViewCommits";
    public static final String CMD_APPLY = "Apply";
    /**
     * Several values share prefixes, such as Apply and ApplyAndSave or Save and SaveAndView, so
     * only an exact comparison tells them apart.
     */
    public static final String CMD_APPLY_AND_SAVE = "ApplyAndSave";

    public static final String CMD_ADD = "Add";
    public static final String CMD_ADD_CHILD_ARTIFACT = "AddChildArtifact";
    public static final String CMD_ADD_PARENT_ARTIFACT = "AddParentArtifact";

    // servlet mapping for projects
    public static final String PROJECTS_SERVLET = "projects";

}
