package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.relationship.RelationshipDO;

/**
 * Event indicative of object operations on relationships (associations, dependencies and other
 * links between objects).
 */
public class RelationshipEvent extends ObjectEvent {

    private static final long serialVersionUID = -1996027448979114879L;

    /**
     * Event category of relationship events.
     */
    public static final String RELATIONSHIP_CATEGORY = "object.Relationship";

    private RelationshipEvent(String eventOperation, RelationshipDO originalDO, RelationshipDO updateDO) {
        super(RELATIONSHIP_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyRelationshipEvent(String eventOperation, RelationshipDO originalDO, RelationshipDO updateDO,
            boolean projectDeleteContext) {
        RelationshipEvent event = new RelationshipEvent(eventOperation, originalDO, updateDO);
        // The flag is set before notifyEvent so that listeners see it.
        event.setProjectDeleteContext(projectDeleteContext);
        event.notifyEvent();
    }

    /**
     * Sends the event for a new relationship.
     *
     * @param data the new relationship
     */
    public static void notifyCreate(RelationshipDO data) {
        notifyRelationshipEvent(CREATE, data, data, false);
    }

    /**
     * Sends the event for a changed relationship (operation "update").
     *
     * @param originalDO the relationship before the change
     * @param updateDO the relationship after the change
     */
    public static void notifyModify(RelationshipDO originalDO, RelationshipDO updateDO) {
        notifyRelationshipEvent(UPDATE, originalDO, updateDO, false);
    }

    /**
     * Sends the event for a deleted relationship.
     *
     * @param data the deleted relationship
     * @param projectDeleteContext true if the relationship is deleted as part of a project delete
     */
    public static void notifyDelete(RelationshipDO data, boolean projectDeleteContext) {
        notifyRelationshipEvent(DELETE, data, data, projectDeleteContext);
    }

}
