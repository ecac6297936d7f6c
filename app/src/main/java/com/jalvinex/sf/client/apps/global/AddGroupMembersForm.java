package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The form for adding group members to a certain group.
 */
public class AddGroupMembersForm extends SfValidatorForm
{

    private static final long serialVersionUID = -4149551030284264033L;

    private String mGroupId;

    /**
     * Comma-separated user ids. AddUsersToGroupAction splits them and looks up each username.
     */
    private String mGroupMembers;

    /**
     * Struts needs a public no-arg constructor to create the form bean.
     */
    public AddGroupMembersForm()
    {
    }

    /**
     * Resets the entire <code>AddGroupMembersForm</code>.
     * 
     * @param mapping map
     * @param request servlet request
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Clears both fields so a reused form instance carries no values over from an earlier
        // request.
        mGroupId = null;
        mGroupMembers = null;
    }

    // ---------------------------------- getter/setter methods

    /**
     * @return the group Id
     */
    public String getGroupId()
    {
        return mGroupId;
    }

    /**
     * @param groupId the group Id
     */
    public void setGroupId(String groupId)
    {
        mGroupId = groupId;
    }

    /**
     * @param userIds the group members, comma-separated string of id's
     */
    public void setGroupMembers(String userIds)
    {
        mGroupMembers = userIds;
    }

    /**
     * @return the comma-separated string of id's of the members of the group
     */
    public String getGroupMembers()
    {
        return mGroupMembers;
    }

}
