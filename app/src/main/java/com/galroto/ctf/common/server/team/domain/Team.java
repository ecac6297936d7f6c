package com.galroto.ctf.common.server.team.domain;

import java.util.Date;

/**
 * A team of a project: its owner, its members, its parent team and its profile picture.
 */
public interface Team {

    /**
     * @return the numeric key of the team
     */
    int getSurrogateId();

    /**
     * @return the string id of the team
     */
    String getId();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the id of the project the team belongs to
     */
    String getProjectId();

    /**
     * @return the id of the parent team, null for a top-level team
     */
    String getParentTeamId();

    /**
     * @return the surrogate id of the team owner
     */
    int getTeamOwnerSurrogateId();

    void setTeamOwnerSurrogateId(int teamOwnerSurrogateId);

    /**
     * @return the memberships of the team
     */
    Iterable<? extends TeamMembership> getTeamMembers();

    void setTeamMembers(Iterable<? extends TeamMembership> teamMemberships);

    /**
     * @return the id of the stored profile picture
     */
    String getProfileFileId();

    void setProfileFileId(String profileFileId);

    /**
     * @return the key of an uploaded picture not yet stored
     */
    String getProfileRawFileKey();

    void setProfileRawFileKey(String profileRawFileKey);

    String getProfileMimeType();

    void setProfileMimeType(String profileMimeType);

    void setProfileFileSize(long profileFileSize);

    void setProfilePictureLink(String profilePictureLink);

    String getCreatedById();

    Date getDateCreated();

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);

    int getVersion();
}
