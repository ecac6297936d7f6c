package com.jalvinex.sf.server.services.messaging;

/**
 * Constants of the messaging service.
 */
public class MessagingConstants {

    /**
     * The custom "X-" mail headers the messaging service sets on messages made from templates
     * (project, folder, item, status ...). A message rebuilt from another one, e.g. with other
     * body parts, copies these headers over.
     */
    public static final String[] HEADER_X_CUSTOM_LIST = new String[] {
        "X-TeamForge-ProjectId",
        "X-TeamForge-Application",
        "X-TeamForge-FolderId",
        "X-TeamForge-Type",
        "X-TeamForge-ItemId",
        "X-TeamForge-AssignedTo",
        "X-TeamForge-Status",
        "X-TeamForge-PlanningFolder",
        "X-TeamForge-Pending-Approval",
        "X-TeamForge-Forum",
        "X-TeamForge-PostId",
        "X-TeamForge-CommitPath"
    };

    private MessagingConstants() {
    }
}
