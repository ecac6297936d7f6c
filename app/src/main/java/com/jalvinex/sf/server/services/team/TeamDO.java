package com.jalvinex.sf.server.services.team;

import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;
import java.util.Iterator;

/**
 * Data object of a team of a project: its title, parent team, owner and members.
 */
public class TeamDO extends ObjectDO {

    private static final long serialVersionUID = 6725790203681791267L;

    private String mTitle;

    private String mDescription;

    private String mProjectId;

    private String mParentTeamId;

    private UserKey mTeamOwnerId;

    private String mTeamOwnerName;

    private UserKey[] mMemberUserIds;

    private String[] mMemberUserNames;

    private boolean mIsDeleted;

    /**
     * The changes of the team, without the members: the team event audits a change of the members
     * itself, comparing them as sets of users.
     *
     * @param updated the updated copy of the team
     * @return the changes
     */
    @Override
    public Collection<AuditChange> auditableChanges(ObjectDO updated) {
        Collection<AuditChange> changes = super.auditableChanges(updated);
        for (Iterator<AuditChange> iterator = changes.iterator(); iterator.hasNext();) {
            String propertyName = iterator.next().getPropertyName();
            if ("memberUserIds".equals(propertyName) || "memberUserNames".equals(propertyName)) {
                iterator.remove();
            }
        }
        return changes;
    }

    /**
     * @return the title of the team
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the team
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the team
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the team
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the id of the project of the team
     */
    public String getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the id of the project of the team
     */
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the id of the parent team, or null
     */
    public String getParentTeamId() {
        return mParentTeamId;
    }

    /**
     * @param parentTeamId the id of the parent team, or null
     */
    public void setParentTeamId(String parentTeamId) {
        mParentTeamId = parentTeamId;
    }

    /**
     * @return the owner of the team
     */
    public UserKey getTeamOwnerId() {
        return mTeamOwnerId;
    }

    /**
     * @param teamOwnerId the owner of the team
     */
    public void setTeamOwnerId(UserKey teamOwnerId) {
        mTeamOwnerId = teamOwnerId;
    }

    /**
     * @return the username of the owner of the team
     */
    public String getTeamOwnerName() {
        return mTeamOwnerName;
    }

    /**
     * @param teamOwnerName the username of the owner of the team
     */
    public void setTeamOwnerName(String teamOwnerName) {
        mTeamOwnerName = teamOwnerName;
    }

    /**
     * @return the members of the team
     */
    public UserKey[] getMemberUserIds() {
        return mMemberUserIds;
    }

    /**
     * @param memberUserIds the members of the team
     */
    public void setMemberUserIds(UserKey[] memberUserIds) {
        mMemberUserIds = memberUserIds;
    }

    /**
     * @return the usernames of the members of the team
     */
    public String[] getMemberUserNames() {
        return mMemberUserNames;
    }

    /**
     * @param memberUserNames the usernames of the members of the team
     */
    public void setMemberUserNames(String[] memberUserNames) {
        mMemberUserNames = memberUserNames;
    }

    /**
     * @return true if the team is deleted
     */
    public boolean getIsDeleted() {
        return mIsDeleted;
    }

    /**
     * @param isDeleted true if the team is deleted
     */
    public void setIsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }
}
