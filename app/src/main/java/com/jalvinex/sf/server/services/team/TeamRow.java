package com.jalvinex.sf.server.services.team;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.TeamKey;

/**
 * A row of a {@link TeamList}: a team.
 */
public class TeamRow extends CustomDataRow {

    private static final long serialVersionUID = -5141239184394512582L;

    private TeamKey mId;

    private String mTitle;

    private String mDescription;

    private String mProjectId;

    private String mParentTeamId;

    private String mTeamOwnerId;

    /**
     * @return the team
     */
    public TeamKey getId() {
        return mId;
    }

    /**
     * @param id the team
     */
    public void setId(TeamKey id) {
        mId = id;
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
     * @return the id of the owner of the team
     */
    public String getTeamOwnerId() {
        return mTeamOwnerId;
    }

    /**
     * @param teamOwnerId the id of the owner of the team
     */
    public void setTeamOwnerId(String teamOwnerId) {
        mTeamOwnerId = teamOwnerId;
    }
}
