/*
 * Holds one tracker's kanban flags as a plain bean, filled through setters after the no-argument
 * constructor; nothing checks or links the values.
 */
package com.galroto.ctf.common.kanbanboard;

import java.io.Serializable;

/**
 * The kanban board settings of one tracker: whether the user may create artifacts in it and
 * whether it has a workflow or hidden fields configured.
 */
public class KanbanTrackerConfigData implements Serializable {

    /**
     * Fixed at 1, so serialized copies stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String trackerId;
    private boolean hasCreatePermission;
    private boolean workFlowConfigured;
    private boolean hasHiddenFieldConfigured;

    /**
     * Both flags start false and the tracker id null until a setter runs.
     */
    public KanbanTrackerConfigData() {
    }

    public String getTrackerId() {
        return trackerId;
    }

    /**
     * The "is" prefix before "has" gives bean-property tools the property name
     * hasCreatePermission.
     */
    public boolean isHasCreatePermission() {
        return hasCreatePermission;
    }

    public boolean isWorkFlowConfigured() {
        return workFlowConfigured;
    }

    public boolean isHasHiddenFieldConfigured() {
        return hasHiddenFieldConfigured;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public void setHasCreatePermission(boolean hasCreatePermission) {
        this.hasCreatePermission = hasCreatePermission;
    }

    public void setWorkFlowConfigured(boolean workFlowConfigured) {
        this.workFlowConfigured = workFlowConfigured;
    }

    public void setHasHiddenFieldConfigured(boolean hasHiddenFieldConfigured) {
        this.hasHiddenFieldConfigured = hasHiddenFieldConfigured;
    }
}
