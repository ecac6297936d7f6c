package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to broadcast an event about a team. Any time changes are
 * to a team, one of these events should be dispatched so listeners can be
 * notified
 */
public class TeamEvent
    extends ObjectEvent {

    /**
     * Unique identifier, used for serialization.
     */
    private static final long serialVersionUID = 6439179453355724555L;
    
    /**
     * Name of the auditingChange property used for changes to the members of a
     * team.
     */
    public static final String TEAM_MEMBERS_AUDIT_PROPERTY = "teamMembers";
    
    /**
     * The category that this type of event should be sent in.
     */
    public static final String TEAM_CATEGORY = "object.team";

    /**
     * The DO of the object before changes were made.
     */
    TeamDO mOriginalDO;
    
    /**
     * The DO of the object after changes were made.
     */
    TeamDO mUpdatedDO;
    
    /**
     * ProjectData of the project the team belongs to. Since events are sent
     * based on projectId, we need to make it easily accessible in the event
     * itself.
     */
    private ProjectDO mProjectData;

    /**
     * Private constructor for the team event.
     * @param userOperation
     *                      the user operation performed on the team
     * @param originalDO
     *                      the DO before any changes were made done to the team.
     * @param updateDO
     *                      the DO of the team after the changes were made.
     */
    private TeamEvent(String userOperation, TeamDO originalDO, TeamDO updateDO) {
        super(TEAM_CATEGORY, userOperation, originalDO, updateDO);
        mOriginalDO = originalDO;
        mUpdatedDO = updateDO;
        // Project data is looked up only when there is an updated DO; otherwise getProjectData()
        // returns null. A missing project is rethrown unchecked, so creating the event fails
        // instead of yielding an event without project data.
        if (updateDO != null) {
            try {
                mProjectData =
                    ServiceUtilRestrictedIF
                            .getCoreService()
                            .getProjectData(new ProjectKey(updateDO.getProjectId()), new UserSessionKey[] {});
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
    }

    /**
     * Getter for the team's project
     * @return
     *          mProjectData
     */
    public ProjectDO getProjectData() {

        return mProjectData;
    }

    /**
     * Send a team related event.
     * @param userOperation
     *                      the operation to be performed on the team
     * @param originalDO
     *                      the DO of the team before any changes are made
     * @param updateDO
     *                      the DO of the team after changes were made
     */
    private static void notifyTeamEvent(String userOperation, TeamDO originalDO, TeamDO updateDO) {

        TeamEvent teamEvent = new TeamEvent(userOperation, originalDO, updateDO);
        teamEvent.notifyEvent();
    }

    /**
     * Method that gets called when a team is created
     * @param teamDO
     *               the new team that was created
     */
    public static void notifyCreate(TeamDO teamDO) {
        // Create and delete pass the same DO as both original and updated. The member comparison
        // in getAuditingChanges runs only for "update".
        notifyTeamEvent("create", teamDO, teamDO);
    }

    /**
     * Method that gets called when a team is deleted
     * @param teamDO
     *               the team that was deleted
     */
    public static void notifyDelete(TeamDO teamDO) {
        notifyTeamEvent("delete", teamDO, teamDO);
    }

    /**
     * Method that gets called when a team is updated
     * @param originalDO
     *                      the DO of the team before any changes are made
     * @param updateDO
     *                      the DO of the team after changes were made
     */
    public static void notifyUpdate(TeamDO originalDO, TeamDO updateDO) {

        notifyTeamEvent("update", originalDO, updateDO);
    }
    
    
    /**
     * @see com.jalvinex.sf.server.services.event.ObjectEvent#getAuditingChanges()
     */
    @Override
    public Collection getAuditingChanges() {
        // The member change, if any, is appended to the collection the superclass returns.
        Collection auditChangeList = super.getAuditingChanges();
        AuditChange change = null;

        // now the member userKeys
        if ("update".equals(getEventOperation())) {
            // Both DOs must return non-null member arrays. A null input yields null, and
            // Arrays.sort would then throw NullPointerException.
            String[] orgTeamMemberList =
                getMemberidsFromUserKeys(mOriginalDO.getMemberUserIds());
            String[] updTeamMemberList =
                getMemberidsFromUserKeys(mUpdatedDO.getMemberUserIds());
            // Sorting, together with de-duplication in getMemberidsFromUserKeys, makes the
            // comparison ignore order and repeats. For example, {b, a, a} and {a, b} compare
            // equal, so no change is recorded.
            Arrays.sort(orgTeamMemberList);
            Arrays.sort(updTeamMemberList);
            if (!Arrays.equals(orgTeamMemberList, updTeamMemberList)) {
                // The old and new values are the sorted ids joined with STRING_DELIMITER, so the
                // same membership always produces the same audit text.
                change =
                    new AuditChange(
                            TEAM_MEMBERS_AUDIT_PROPERTY,
                            AuditingPropertyType.USER_KEY_ARRAY,
                            StringUtil.join(orgTeamMemberList, STRING_DELIMITER),
                            StringUtil.join(updTeamMemberList, STRING_DELIMITER));

                auditChangeList.add(change);
            }
        }

        return auditChangeList;
    }

    /**
     * Given an array of UserKeys, convert them into an array of userIds
     * @param userKeys
     *                  array of userKeys to be converted
     * @return
     *                  array of the converted userKeys
     */
    private String[] getMemberidsFromUserKeys(UserKey[] userKeys) {
        // A null input returns null, and an empty array returns an empty array.
        if (userKeys == null) {
            return null;
        }

        // The HashSet drops duplicate guids, and its iteration order is unspecified. Callers sort
        // the result before comparing it.
        Set<String> valueSet = new HashSet<String>();
        for (int i = 0; i < userKeys.length; i++) {
            valueSet.add(userKeys[i].getGuid());
        }
        String[] memberUserIds =
            valueSet.toArray(new String[] {}
                    );
        return memberUserIds;
    }
}
