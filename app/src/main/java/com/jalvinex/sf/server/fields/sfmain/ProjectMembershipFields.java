/*
 * Maps the projectmembership table, which pairs a project with a member user. Apart from its id,
 * the table is reached only through its two links.
 */
package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the projectmembership table: project members.
 */
public class ProjectMembershipFields extends AbstractFields {

    private static final String TYPE = "SfMain.ProjectMembership";

    public ProjectMembershipFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public ProjectMembershipFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        // Only id is a column. project and member are links, so their keys are read as
        // project().id() and member().id() rather than as columns here.
        schema.table(TYPE, "projectmembership")
            .column("id", "id", "ProjectMembershipKey")
            .link("project", ProjectFields.class, "project_id")
            .link("member", UserFields.class, "member_id");
    }

    public String id() {
        return field("id");
    }

    public ProjectFields project() {
        return new ProjectFields(link("project"));
    }

    /**
     * The link is named member and uses member_id, not user_id, yet it still targets UserFields.
     */
    public UserFields member() {
        return new UserFields(link("member"));
    }
}
