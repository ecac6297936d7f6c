package com.jalvinex.sf.server.fields.sfmain;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the groupmembership table: members of user groups.
 */
public class GroupMembershipFields extends AbstractFields {

    private static final String TYPE = "SfMain.GroupMembership";

    public GroupMembershipFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public GroupMembershipFields(String path) {
        super(path);
    }

    protected void describe(TableSchema schema) {
        schema.table(TYPE, "groupmembership")
            .column("id", "id", "GuidKey")
            .link("group", GroupFields.class, "group_id")
            .link("member", UserFields.class, "member_id");
    }

    public String id() {
        return field("id");
    }

    public GroupFields group() {
        return new GroupFields(link("group"));
    }

    public UserFields member() {
        return new UserFields(link("member"));
    }
}
