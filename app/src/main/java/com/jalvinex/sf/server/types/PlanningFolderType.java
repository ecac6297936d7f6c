/*
 * Single shared type of planning folders, registered under the planning application's name with
 * code "plan" and its fields class given by name.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of planning folders.
 */
public class PlanningFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    /**
     * Built once when the class loads; getType returns this same instance to every caller.
     */
    private static final PlanningFolderType smType = new PlanningFolderType();

    private PlanningFolderType() {
        super(PlanningApplication.getName(), "PlanningFolder", "plan",
                "com.jalvinex.sf.server.fields.planning.PlanningFolderFields");
    }

    /**
     * @return the type of planning folders
     */
    public static PlanningFolderType getType() {
        return smType;
    }
}
