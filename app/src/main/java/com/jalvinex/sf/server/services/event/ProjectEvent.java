package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Event indicative of object operations on projects.
 */
public class ProjectEvent extends ObjectEvent {

    private static final long serialVersionUID = -6512870366416512377L;

    /**
     * Event category of project events.
     */
    public static final String PROJECT_CATEGORY = "object.project";

    private ProjectEvent(String eventOperation, ProjectDO originalDO, ProjectDO updateDO) {
        super(PROJECT_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyProjectEvent(String eventOperation, ProjectDO originalDO, ProjectDO updateDO) {
        new ProjectEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new project.
     *
     * @param projectDO the new project
     */
    public static void notifyCreate(ProjectDO projectDO) {
        notifyProjectEvent(CREATE, projectDO, projectDO);
    }

    /**
     * Sends the event for a project about to be deleted.
     *
     * @param projectDO the project
     */
    public static void notifyDelete(ProjectDO projectDO) {
        notifyProjectEvent(DELETE, projectDO, projectDO);
    }

    /**
     * Sends the event for an updated project.
     *
     * @param originalDO the project before the change
     * @param updateDO the project after the change
     */
    public static void notifyUpdate(ProjectDO originalDO, ProjectDO updateDO) {
        notifyProjectEvent(UPDATE, originalDO, updateDO);
    }

    /**
     * A project is a template if its parent is the templates branch.
     */
    @Override
    public boolean isEventOnTemplate() {
        ProjectPath path = ((ProjectDO) getOriginalDO()).getPath();
        return !path.isRootProject()
            && ProjectPath.TEMPLATES_BRANCH.getPathString().equals(path.getParentProjectPath().getProjectPathString());
    }
}
