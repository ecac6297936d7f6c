/*
 * Single shared object type of project membership requests, owned by the main application and
 * built by a private constructor.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of project membership requests.
 */
public class ProjectMembershipRequestType extends ObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * Created once when the class loads; ProjectMembershipRequestKey.getObjectType returns it
     * through getType.
     */
    private static final ProjectMembershipRequestType smType = new ProjectMembershipRequestType();

    private ProjectMembershipRequestType() {
        // Null is passed where the page and planning types pass a short code.
        super(SFMAIN_APPLICATION_NAME, "ProjectMembershipRequest", null,
                "com.jalvinex.sf.server.fields.sfmain.ProjectMembershipRequestFields");
    }

    /**
     * @return the type of project membership requests
     */
    public static ProjectMembershipRequestType getType() {
        return smType;
    }
}
