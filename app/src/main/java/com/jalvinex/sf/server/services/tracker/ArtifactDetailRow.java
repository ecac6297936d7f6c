package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of an {@link ArtifactDetailList}: an artifact row with the releases, dependencies, rank,
 * tags and tracker settings of the artifact and the values of the flexible fields of its tracker.
 * Flexible fields are columns named by their member: "fv0" to "fv29" (drop down values), "text0" to
 * "text29" and "d0" to "d29" (dates); multi select and user fields are held by field name in the
 * "multiselect" and "user" columns.
 */
public class ArtifactDetailRow extends ArtifactRow {

    private static final long serialVersionUID = -3334569956416528597L;

    /** Number of flexible field members of each kind. */
    private static final int FLEX_FIELD_COUNT = 30;

    private final String[] mValues = new String[FLEX_FIELD_COUNT];

    private final String[] mTexts = new String[FLEX_FIELD_COUNT];

    private final Date[] mDates = new Date[FLEX_FIELD_COUNT];

    private ReleaseKey mReportedInReleaseId;

    private String mReportedInReleaseTitle;

    private ReleaseKey mResolvedInReleaseId;

    private String mResolvedInReleaseTitle;

    private ArtifactKey mDependencyParent;

    private List<ArtifactKey> mDependencyChildren;

    private long mRank;

    private Map<String, String> mTags;

    private Boolean mHasChildren;

    private ValueMap mMultiselect;

    private ValueMap mUser;

    private String mTrackerIcon;

    private Boolean mEstimatedEffortDisabled;

    private Boolean mActualEffortDisabled;

    private Boolean mRemainingEffortDisabled;

    private Boolean mPointsDisabled;

    /**
     * @return the release the artifact was reported in, null if none
     */
    public ReleaseKey getReportedInReleaseId() {
        return mReportedInReleaseId;
    }

    /**
     * @param reportedInReleaseId the release the artifact was reported in, null if none
     */
    public void setReportedInReleaseId(ReleaseKey reportedInReleaseId) {
        mReportedInReleaseId = reportedInReleaseId;
    }

    /**
     * @return the title of the release the artifact was reported in
     */
    public String getReportedInReleaseTitle() {
        return mReportedInReleaseTitle;
    }

    /**
     * @param reportedInReleaseTitle the title of the release the artifact was reported in
     */
    public void setReportedInReleaseTitle(String reportedInReleaseTitle) {
        mReportedInReleaseTitle = reportedInReleaseTitle;
    }

    /**
     * @return the release the artifact was resolved in, null if none
     */
    public ReleaseKey getResolvedInReleaseId() {
        return mResolvedInReleaseId;
    }

    /**
     * @param resolvedInReleaseId the release the artifact was resolved in, null if none
     */
    public void setResolvedInReleaseId(ReleaseKey resolvedInReleaseId) {
        mResolvedInReleaseId = resolvedInReleaseId;
    }

    /**
     * @return the title of the release the artifact was resolved in
     */
    public String getResolvedInReleaseTitle() {
        return mResolvedInReleaseTitle;
    }

    /**
     * @param resolvedInReleaseTitle the title of the release the artifact was resolved in
     */
    public void setResolvedInReleaseTitle(String resolvedInReleaseTitle) {
        mResolvedInReleaseTitle = resolvedInReleaseTitle;
    }

    /**
     * @return the parent artifact, null if none or not read
     */
    public ArtifactKey getDependencyParent() {
        return mDependencyParent;
    }

    /**
     * @param dependencyParent the parent artifact, null if none or not read
     */
    public void setDependencyParent(ArtifactKey dependencyParent) {
        mDependencyParent = dependencyParent;
    }

    /**
     * @return the child artifacts, null if none or not read
     */
    public List<ArtifactKey> getDependencyChildren() {
        return mDependencyChildren;
    }

    /**
     * @param dependencyChildren the child artifacts, null if none or not read
     */
    public void setDependencyChildren(List<ArtifactKey> dependencyChildren) {
        mDependencyChildren = dependencyChildren;
    }

    /**
     * @return the rank of the artifact in its planning folder; 0 while it is not ranked
     */
    public long getRank() {
        return mRank;
    }

    /**
     * @param rank the rank of the artifact in its planning folder; 0 while it is not ranked
     */
    public void setRank(long rank) {
        mRank = rank;
    }

    /**
     * @return the names of the tags of the artifact by tag id, null if not read
     */
    public Map<String, String> getTags() {
        return mTags;
    }

    /**
     * @param tags the names of the tags of the artifact by tag id, null if not read
     */
    public void setTags(Map<String, String> tags) {
        mTags = tags;
    }

    /**
     * @return the values of the multi select fields by field name
     */
    public ValueMap getMultiselect() {
        return mMultiselect;
    }

    /**
     * @param multiselect the values of the multi select fields by field name
     */
    public void setMultiselect(ValueMap multiselect) {
        mMultiselect = multiselect;
    }

    /**
     * @return the users of the user fields by field name
     */
    public ValueMap getUser() {
        return mUser;
    }

    /**
     * @param user the users of the user fields by field name
     */
    public void setUser(ValueMap user) {
        mUser = user;
    }

    /**
     * @return the icon of the tracker
     */
    public String getTrackerIcon() {
        return mTrackerIcon;
    }

    /**
     * @param trackerIcon the icon of the tracker
     */
    public void setTrackerIcon(String trackerIcon) {
        mTrackerIcon = trackerIcon;
    }

    /**
     * @return true if the tracker has the estimated effort field disabled
     */
    public Boolean getEstimatedEffortDisabled() {
        return mEstimatedEffortDisabled;
    }

    /**
     * @param estimatedEffortDisabled true if the tracker has the estimated effort field disabled
     */
    public void setEstimatedEffortDisabled(Boolean estimatedEffortDisabled) {
        mEstimatedEffortDisabled = estimatedEffortDisabled;
    }

    /**
     * @return true if the tracker has the actual effort field disabled
     */
    public Boolean getActualEffortDisabled() {
        return mActualEffortDisabled;
    }

    /**
     * @param actualEffortDisabled true if the tracker has the actual effort field disabled
     */
    public void setActualEffortDisabled(Boolean actualEffortDisabled) {
        mActualEffortDisabled = actualEffortDisabled;
    }

    /**
     * @return true if the tracker has the remaining effort field disabled
     */
    public Boolean getRemainingEffortDisabled() {
        return mRemainingEffortDisabled;
    }

    /**
     * @param remainingEffortDisabled true if the tracker has the remaining effort field disabled
     */
    public void setRemainingEffortDisabled(Boolean remainingEffortDisabled) {
        mRemainingEffortDisabled = remainingEffortDisabled;
    }

    /**
     * @return true if the tracker has the points field disabled
     */
    public Boolean getPointsDisabled() {
        return mPointsDisabled;
    }

    /**
     * @param pointsDisabled true if the tracker has the points field disabled
     */
    public void setPointsDisabled(Boolean pointsDisabled) {
        mPointsDisabled = pointsDisabled;
    }

    /**
     * A row of an artifact read by the artifact list page query: the standard fields, the titles of
     * planning folder, team and releases, the assignee and submitter (username and full name), the
     * flexible fields by member name, the multi select and user field values by field name and the
     * tags.
     *
     * @param artifact the artifact read by the list page query
     * @param monitoringUserId the user to record as monitoring the artifact if the artifact is
     *        monitored
     */
    public ArtifactDetailRow(ArtifactData artifact, UserKey monitoringUserId) {
        setId(new ArtifactKey(artifact.getId()));
        setTitle(artifact.getTitle());
        setName(artifact.getName());
        setVersion(Integer.valueOf(artifact.getVersion()));
        setDescription(artifact.getDescription());
        setPriority(Integer.valueOf(artifact.getPriority()));
        ArtifactData.FieldValue<String> status = artifact.getStatus();
        if (status != null) {
            setStatus(status.getValue());
            setStatusClass(status.getValueClass());
        }
        setCategory(artifact.getCategory());
        setCustomer(artifact.getCustomer());
        setArtifactGroup(artifact.getGroup());
        setEstimatedEffort(Integer.valueOf(artifact.getEstimatedEffort()));
        setActualEffort(Integer.valueOf(artifact.getActualEffort()));
        setRemainingEffort(Integer.valueOf(artifact.getRemainingEffort()));
        setPoints(Integer.valueOf(artifact.getPoints()));
        setAutosumming(Boolean.valueOf(artifact.isAutosumming()));
        setAutoSummingPoints(Boolean.valueOf(artifact.isAutoSummingPoints()));
        setCloseDate(artifact.getCloseDate());
        setSubmittedDate(artifact.getDateCreated());
        setLastModifiedDate(artifact.getDateLastModified());
        ArtifactData.CtfObject assignedTo = artifact.getAssignedTo();
        if (assignedTo != null) {
            setAssignedToUsername(assignedTo.getUniqueId());
            setAssignedToFullname(assignedTo.getLabel());
        }
        ArtifactData.CtfObject createdBy = artifact.getCreatedBy();
        if (createdBy != null) {
            setSubmittedByUsername(createdBy.getUniqueId());
            setSubmittedByFullname(createdBy.getLabel());
        }
        ArtifactData.CtfObject planningFolder = artifact.getPlanningFolder();
        if (planningFolder != null) {
            setPlanningFolderId(new PlanningFolderKey(planningFolder.getUniqueId()));
            setPlanningFolderTitle(planningFolder.getLabel());
        }
        ArtifactData.CtfObject team = artifact.getTeam();
        if (team != null) {
            setTeamId(new TeamKey(team.getUniqueId()));
            setTeamTitle(team.getLabel());
        }
        ArtifactData.CtfObject reportedIn = artifact.getReportedInRelease();
        if (reportedIn != null) {
            setReportedInReleaseId(new ReleaseKey(reportedIn.getUniqueId()));
            setReportedInReleaseTitle(reportedIn.getLabel());
        }
        ArtifactData.CtfObject resolvedIn = artifact.getResolvedInRelease();
        if (resolvedIn != null) {
            setResolvedInReleaseId(new ReleaseKey(resolvedIn.getUniqueId()));
            setResolvedInReleaseTitle(resolvedIn.getLabel());
        }
        if (artifact.isMonitoring()) {
            setMonitoringUserId(monitoringUserId);
        }
        for (ArtifactData.FieldValue value : artifact.getFlexFields().values()) {
            setFlexFieldValue(value.getMemberName(), value.getValue());
        }
        ValueMap multiselect = new ValueMap();
        for (Map.Entry<String, List<ArtifactData.FieldValue<String>>> field
            : artifact.getFlexMultiselectFieldsMap().entrySet()) {
            List<ArtifactData.FieldValue<String>> values = field.getValue();
            String[] texts = new String[values == null ? 0 : values.size()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = values.get(i).getValue();
            }
            multiselect.putValues(field.getKey(), texts);
        }
        setMultiselect(multiselect);
        ValueMap users = new ValueMap();
        for (Map.Entry<String, List<ArtifactData.CtfObject>> field : artifact.getFlexUserFieldsMap().entrySet()) {
            List<ArtifactData.CtfObject> values = field.getValue();
            UserValueDO[] userValues = new UserValueDO[values == null ? 0 : values.size()];
            for (int i = 0; i < userValues.length; i++) {
                userValues[i] = new UserValueDO();
                userValues[i].setUserKey(new UserKey(values.get(i).getUniqueId()));
                userValues[i].setFullName(values.get(i).getLabel());
            }
            users.putUserValueDOs(field.getKey(), userValues);
        }
        setUser(users);
        if (artifact.getTags() != null) {
            Map<String, String> tags = new LinkedHashMap<String, String>();
            for (ArtifactData.CtfObject tag : artifact.getTags()) {
                tags.put(tag.getUniqueId(), tag.getLabel());
            }
            setTags(tags);
        }
    }

    /**
     * An empty row, filled by the list query.
     */
    public ArtifactDetailRow() {
    }

    /**
     * @return true if the artifact has child artifacts, null if that was not read
     */
    public Boolean getHasChildren() {
        return mHasChildren;
    }

    /**
     * @param hasChildren true if the artifact has child artifacts
     */
    public void setHasChildren(Boolean hasChildren) {
        mHasChildren = hasChildren;
    }

    /**
     * @return the ids of the tags of the artifact, null if the tags were not read
     */
    public Set<String> getTagIds() {
        return mTags == null ? null : new LinkedHashSet<String>(mTags.keySet());
    }

    /**
     * Sets the value of a flexible field by its member name: "fv" and a number for a drop down
     * field, "text" and a number for a text field, "d" and a number for a date field. Other members
     * (e.g. multi select and user fields) are not held by member.
     */
    private void setFlexFieldValue(String memberName, Object value) {
        if (memberName == null) {
            return;
        }
        if (memberName.startsWith("text")) {
            int index = flexIndex(memberName, "text");
            if (index >= 0) {
                mTexts[index] = value == null ? null : value.toString();
            }
        } else if (memberName.startsWith("fv")) {
            int index = flexIndex(memberName, "fv");
            if (index >= 0) {
                mValues[index] = value == null ? null : value.toString();
            }
        } else if (memberName.startsWith("d")) {
            int index = flexIndex(memberName, "d");
            if (index >= 0 && (value == null || value instanceof Date)) {
                mDates[index] = (Date) value;
            }
        }
    }

    /**
     * @return the number of a flexible field member, -1 if the member is not one of the 30
     */
    private static int flexIndex(String memberName, String prefix) {
        try {
            int index = Integer.parseInt(memberName.substring(prefix.length()));
            return index >= 0 && index < FLEX_FIELD_COUNT ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the value of the flexible drop down field held in member fv0
     */
    public String getFv0() {
        return mValues[0];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv0
     */
    public void setFv0(String value) {
        mValues[0] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv1
     */
    public String getFv1() {
        return mValues[1];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv1
     */
    public void setFv1(String value) {
        mValues[1] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv2
     */
    public String getFv2() {
        return mValues[2];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv2
     */
    public void setFv2(String value) {
        mValues[2] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv3
     */
    public String getFv3() {
        return mValues[3];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv3
     */
    public void setFv3(String value) {
        mValues[3] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv4
     */
    public String getFv4() {
        return mValues[4];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv4
     */
    public void setFv4(String value) {
        mValues[4] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv5
     */
    public String getFv5() {
        return mValues[5];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv5
     */
    public void setFv5(String value) {
        mValues[5] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv6
     */
    public String getFv6() {
        return mValues[6];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv6
     */
    public void setFv6(String value) {
        mValues[6] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv7
     */
    public String getFv7() {
        return mValues[7];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv7
     */
    public void setFv7(String value) {
        mValues[7] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv8
     */
    public String getFv8() {
        return mValues[8];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv8
     */
    public void setFv8(String value) {
        mValues[8] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv9
     */
    public String getFv9() {
        return mValues[9];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv9
     */
    public void setFv9(String value) {
        mValues[9] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv10
     */
    public String getFv10() {
        return mValues[10];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv10
     */
    public void setFv10(String value) {
        mValues[10] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv11
     */
    public String getFv11() {
        return mValues[11];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv11
     */
    public void setFv11(String value) {
        mValues[11] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv12
     */
    public String getFv12() {
        return mValues[12];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv12
     */
    public void setFv12(String value) {
        mValues[12] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv13
     */
    public String getFv13() {
        return mValues[13];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv13
     */
    public void setFv13(String value) {
        mValues[13] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv14
     */
    public String getFv14() {
        return mValues[14];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv14
     */
    public void setFv14(String value) {
        mValues[14] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv15
     */
    public String getFv15() {
        return mValues[15];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv15
     */
    public void setFv15(String value) {
        mValues[15] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv16
     */
    public String getFv16() {
        return mValues[16];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv16
     */
    public void setFv16(String value) {
        mValues[16] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv17
     */
    public String getFv17() {
        return mValues[17];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv17
     */
    public void setFv17(String value) {
        mValues[17] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv18
     */
    public String getFv18() {
        return mValues[18];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv18
     */
    public void setFv18(String value) {
        mValues[18] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv19
     */
    public String getFv19() {
        return mValues[19];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv19
     */
    public void setFv19(String value) {
        mValues[19] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv20
     */
    public String getFv20() {
        return mValues[20];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv20
     */
    public void setFv20(String value) {
        mValues[20] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv21
     */
    public String getFv21() {
        return mValues[21];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv21
     */
    public void setFv21(String value) {
        mValues[21] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv22
     */
    public String getFv22() {
        return mValues[22];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv22
     */
    public void setFv22(String value) {
        mValues[22] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv23
     */
    public String getFv23() {
        return mValues[23];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv23
     */
    public void setFv23(String value) {
        mValues[23] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv24
     */
    public String getFv24() {
        return mValues[24];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv24
     */
    public void setFv24(String value) {
        mValues[24] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv25
     */
    public String getFv25() {
        return mValues[25];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv25
     */
    public void setFv25(String value) {
        mValues[25] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv26
     */
    public String getFv26() {
        return mValues[26];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv26
     */
    public void setFv26(String value) {
        mValues[26] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv27
     */
    public String getFv27() {
        return mValues[27];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv27
     */
    public void setFv27(String value) {
        mValues[27] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv28
     */
    public String getFv28() {
        return mValues[28];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv28
     */
    public void setFv28(String value) {
        mValues[28] = value;
    }

    /**
     * @return the value of the flexible drop down field held in member fv29
     */
    public String getFv29() {
        return mValues[29];
    }

    /**
     * @param value the value of the flexible drop down field held in member fv29
     */
    public void setFv29(String value) {
        mValues[29] = value;
    }

    /**
     * @return the value of the flexible text field held in member text0
     */
    public String getText0() {
        return mTexts[0];
    }

    /**
     * @param value the value of the flexible text field held in member text0
     */
    public void setText0(String value) {
        mTexts[0] = value;
    }

    /**
     * @return the value of the flexible text field held in member text1
     */
    public String getText1() {
        return mTexts[1];
    }

    /**
     * @param value the value of the flexible text field held in member text1
     */
    public void setText1(String value) {
        mTexts[1] = value;
    }

    /**
     * @return the value of the flexible text field held in member text2
     */
    public String getText2() {
        return mTexts[2];
    }

    /**
     * @param value the value of the flexible text field held in member text2
     */
    public void setText2(String value) {
        mTexts[2] = value;
    }

    /**
     * @return the value of the flexible text field held in member text3
     */
    public String getText3() {
        return mTexts[3];
    }

    /**
     * @param value the value of the flexible text field held in member text3
     */
    public void setText3(String value) {
        mTexts[3] = value;
    }

    /**
     * @return the value of the flexible text field held in member text4
     */
    public String getText4() {
        return mTexts[4];
    }

    /**
     * @param value the value of the flexible text field held in member text4
     */
    public void setText4(String value) {
        mTexts[4] = value;
    }

    /**
     * @return the value of the flexible text field held in member text5
     */
    public String getText5() {
        return mTexts[5];
    }

    /**
     * @param value the value of the flexible text field held in member text5
     */
    public void setText5(String value) {
        mTexts[5] = value;
    }

    /**
     * @return the value of the flexible text field held in member text6
     */
    public String getText6() {
        return mTexts[6];
    }

    /**
     * @param value the value of the flexible text field held in member text6
     */
    public void setText6(String value) {
        mTexts[6] = value;
    }

    /**
     * @return the value of the flexible text field held in member text7
     */
    public String getText7() {
        return mTexts[7];
    }

    /**
     * @param value the value of the flexible text field held in member text7
     */
    public void setText7(String value) {
        mTexts[7] = value;
    }

    /**
     * @return the value of the flexible text field held in member text8
     */
    public String getText8() {
        return mTexts[8];
    }

    /**
     * @param value the value of the flexible text field held in member text8
     */
    public void setText8(String value) {
        mTexts[8] = value;
    }

    /**
     * @return the value of the flexible text field held in member text9
     */
    public String getText9() {
        return mTexts[9];
    }

    /**
     * @param value the value of the flexible text field held in member text9
     */
    public void setText9(String value) {
        mTexts[9] = value;
    }

    /**
     * @return the value of the flexible text field held in member text10
     */
    public String getText10() {
        return mTexts[10];
    }

    /**
     * @param value the value of the flexible text field held in member text10
     */
    public void setText10(String value) {
        mTexts[10] = value;
    }

    /**
     * @return the value of the flexible text field held in member text11
     */
    public String getText11() {
        return mTexts[11];
    }

    /**
     * @param value the value of the flexible text field held in member text11
     */
    public void setText11(String value) {
        mTexts[11] = value;
    }

    /**
     * @return the value of the flexible text field held in member text12
     */
    public String getText12() {
        return mTexts[12];
    }

    /**
     * @param value the value of the flexible text field held in member text12
     */
    public void setText12(String value) {
        mTexts[12] = value;
    }

    /**
     * @return the value of the flexible text field held in member text13
     */
    public String getText13() {
        return mTexts[13];
    }

    /**
     * @param value the value of the flexible text field held in member text13
     */
    public void setText13(String value) {
        mTexts[13] = value;
    }

    /**
     * @return the value of the flexible text field held in member text14
     */
    public String getText14() {
        return mTexts[14];
    }

    /**
     * @param value the value of the flexible text field held in member text14
     */
    public void setText14(String value) {
        mTexts[14] = value;
    }

    /**
     * @return the value of the flexible text field held in member text15
     */
    public String getText15() {
        return mTexts[15];
    }

    /**
     * @param value the value of the flexible text field held in member text15
     */
    public void setText15(String value) {
        mTexts[15] = value;
    }

    /**
     * @return the value of the flexible text field held in member text16
     */
    public String getText16() {
        return mTexts[16];
    }

    /**
     * @param value the value of the flexible text field held in member text16
     */
    public void setText16(String value) {
        mTexts[16] = value;
    }

    /**
     * @return the value of the flexible text field held in member text17
     */
    public String getText17() {
        return mTexts[17];
    }

    /**
     * @param value the value of the flexible text field held in member text17
     */
    public void setText17(String value) {
        mTexts[17] = value;
    }

    /**
     * @return the value of the flexible text field held in member text18
     */
    public String getText18() {
        return mTexts[18];
    }

    /**
     * @param value the value of the flexible text field held in member text18
     */
    public void setText18(String value) {
        mTexts[18] = value;
    }

    /**
     * @return the value of the flexible text field held in member text19
     */
    public String getText19() {
        return mTexts[19];
    }

    /**
     * @param value the value of the flexible text field held in member text19
     */
    public void setText19(String value) {
        mTexts[19] = value;
    }

    /**
     * @return the value of the flexible text field held in member text20
     */
    public String getText20() {
        return mTexts[20];
    }

    /**
     * @param value the value of the flexible text field held in member text20
     */
    public void setText20(String value) {
        mTexts[20] = value;
    }

    /**
     * @return the value of the flexible text field held in member text21
     */
    public String getText21() {
        return mTexts[21];
    }

    /**
     * @param value the value of the flexible text field held in member text21
     */
    public void setText21(String value) {
        mTexts[21] = value;
    }

    /**
     * @return the value of the flexible text field held in member text22
     */
    public String getText22() {
        return mTexts[22];
    }

    /**
     * @param value the value of the flexible text field held in member text22
     */
    public void setText22(String value) {
        mTexts[22] = value;
    }

    /**
     * @return the value of the flexible text field held in member text23
     */
    public String getText23() {
        return mTexts[23];
    }

    /**
     * @param value the value of the flexible text field held in member text23
     */
    public void setText23(String value) {
        mTexts[23] = value;
    }

    /**
     * @return the value of the flexible text field held in member text24
     */
    public String getText24() {
        return mTexts[24];
    }

    /**
     * @param value the value of the flexible text field held in member text24
     */
    public void setText24(String value) {
        mTexts[24] = value;
    }

    /**
     * @return the value of the flexible text field held in member text25
     */
    public String getText25() {
        return mTexts[25];
    }

    /**
     * @param value the value of the flexible text field held in member text25
     */
    public void setText25(String value) {
        mTexts[25] = value;
    }

    /**
     * @return the value of the flexible text field held in member text26
     */
    public String getText26() {
        return mTexts[26];
    }

    /**
     * @param value the value of the flexible text field held in member text26
     */
    public void setText26(String value) {
        mTexts[26] = value;
    }

    /**
     * @return the value of the flexible text field held in member text27
     */
    public String getText27() {
        return mTexts[27];
    }

    /**
     * @param value the value of the flexible text field held in member text27
     */
    public void setText27(String value) {
        mTexts[27] = value;
    }

    /**
     * @return the value of the flexible text field held in member text28
     */
    public String getText28() {
        return mTexts[28];
    }

    /**
     * @param value the value of the flexible text field held in member text28
     */
    public void setText28(String value) {
        mTexts[28] = value;
    }

    /**
     * @return the value of the flexible text field held in member text29
     */
    public String getText29() {
        return mTexts[29];
    }

    /**
     * @param value the value of the flexible text field held in member text29
     */
    public void setText29(String value) {
        mTexts[29] = value;
    }

    /**
     * @return the value of the flexible date field held in member d0
     */
    public Date getD0() {
        return mDates[0];
    }

    /**
     * @param value the value of the flexible date field held in member d0
     */
    public void setD0(Date value) {
        mDates[0] = value;
    }

    /**
     * @return the value of the flexible date field held in member d1
     */
    public Date getD1() {
        return mDates[1];
    }

    /**
     * @param value the value of the flexible date field held in member d1
     */
    public void setD1(Date value) {
        mDates[1] = value;
    }

    /**
     * @return the value of the flexible date field held in member d2
     */
    public Date getD2() {
        return mDates[2];
    }

    /**
     * @param value the value of the flexible date field held in member d2
     */
    public void setD2(Date value) {
        mDates[2] = value;
    }

    /**
     * @return the value of the flexible date field held in member d3
     */
    public Date getD3() {
        return mDates[3];
    }

    /**
     * @param value the value of the flexible date field held in member d3
     */
    public void setD3(Date value) {
        mDates[3] = value;
    }

    /**
     * @return the value of the flexible date field held in member d4
     */
    public Date getD4() {
        return mDates[4];
    }

    /**
     * @param value the value of the flexible date field held in member d4
     */
    public void setD4(Date value) {
        mDates[4] = value;
    }

    /**
     * @return the value of the flexible date field held in member d5
     */
    public Date getD5() {
        return mDates[5];
    }

    /**
     * @param value the value of the flexible date field held in member d5
     */
    public void setD5(Date value) {
        mDates[5] = value;
    }

    /**
     * @return the value of the flexible date field held in member d6
     */
    public Date getD6() {
        return mDates[6];
    }

    /**
     * @param value the value of the flexible date field held in member d6
     */
    public void setD6(Date value) {
        mDates[6] = value;
    }

    /**
     * @return the value of the flexible date field held in member d7
     */
    public Date getD7() {
        return mDates[7];
    }

    /**
     * @param value the value of the flexible date field held in member d7
     */
    public void setD7(Date value) {
        mDates[7] = value;
    }

    /**
     * @return the value of the flexible date field held in member d8
     */
    public Date getD8() {
        return mDates[8];
    }

    /**
     * @param value the value of the flexible date field held in member d8
     */
    public void setD8(Date value) {
        mDates[8] = value;
    }

    /**
     * @return the value of the flexible date field held in member d9
     */
    public Date getD9() {
        return mDates[9];
    }

    /**
     * @param value the value of the flexible date field held in member d9
     */
    public void setD9(Date value) {
        mDates[9] = value;
    }

    /**
     * @return the value of the flexible date field held in member d10
     */
    public Date getD10() {
        return mDates[10];
    }

    /**
     * @param value the value of the flexible date field held in member d10
     */
    public void setD10(Date value) {
        mDates[10] = value;
    }

    /**
     * @return the value of the flexible date field held in member d11
     */
    public Date getD11() {
        return mDates[11];
    }

    /**
     * @param value the value of the flexible date field held in member d11
     */
    public void setD11(Date value) {
        mDates[11] = value;
    }

    /**
     * @return the value of the flexible date field held in member d12
     */
    public Date getD12() {
        return mDates[12];
    }

    /**
     * @param value the value of the flexible date field held in member d12
     */
    public void setD12(Date value) {
        mDates[12] = value;
    }

    /**
     * @return the value of the flexible date field held in member d13
     */
    public Date getD13() {
        return mDates[13];
    }

    /**
     * @param value the value of the flexible date field held in member d13
     */
    public void setD13(Date value) {
        mDates[13] = value;
    }

    /**
     * @return the value of the flexible date field held in member d14
     */
    public Date getD14() {
        return mDates[14];
    }

    /**
     * @param value the value of the flexible date field held in member d14
     */
    public void setD14(Date value) {
        mDates[14] = value;
    }

    /**
     * @return the value of the flexible date field held in member d15
     */
    public Date getD15() {
        return mDates[15];
    }

    /**
     * @param value the value of the flexible date field held in member d15
     */
    public void setD15(Date value) {
        mDates[15] = value;
    }

    /**
     * @return the value of the flexible date field held in member d16
     */
    public Date getD16() {
        return mDates[16];
    }

    /**
     * @param value the value of the flexible date field held in member d16
     */
    public void setD16(Date value) {
        mDates[16] = value;
    }

    /**
     * @return the value of the flexible date field held in member d17
     */
    public Date getD17() {
        return mDates[17];
    }

    /**
     * @param value the value of the flexible date field held in member d17
     */
    public void setD17(Date value) {
        mDates[17] = value;
    }

    /**
     * @return the value of the flexible date field held in member d18
     */
    public Date getD18() {
        return mDates[18];
    }

    /**
     * @param value the value of the flexible date field held in member d18
     */
    public void setD18(Date value) {
        mDates[18] = value;
    }

    /**
     * @return the value of the flexible date field held in member d19
     */
    public Date getD19() {
        return mDates[19];
    }

    /**
     * @param value the value of the flexible date field held in member d19
     */
    public void setD19(Date value) {
        mDates[19] = value;
    }

    /**
     * @return the value of the flexible date field held in member d20
     */
    public Date getD20() {
        return mDates[20];
    }

    /**
     * @param value the value of the flexible date field held in member d20
     */
    public void setD20(Date value) {
        mDates[20] = value;
    }

    /**
     * @return the value of the flexible date field held in member d21
     */
    public Date getD21() {
        return mDates[21];
    }

    /**
     * @param value the value of the flexible date field held in member d21
     */
    public void setD21(Date value) {
        mDates[21] = value;
    }

    /**
     * @return the value of the flexible date field held in member d22
     */
    public Date getD22() {
        return mDates[22];
    }

    /**
     * @param value the value of the flexible date field held in member d22
     */
    public void setD22(Date value) {
        mDates[22] = value;
    }

    /**
     * @return the value of the flexible date field held in member d23
     */
    public Date getD23() {
        return mDates[23];
    }

    /**
     * @param value the value of the flexible date field held in member d23
     */
    public void setD23(Date value) {
        mDates[23] = value;
    }

    /**
     * @return the value of the flexible date field held in member d24
     */
    public Date getD24() {
        return mDates[24];
    }

    /**
     * @param value the value of the flexible date field held in member d24
     */
    public void setD24(Date value) {
        mDates[24] = value;
    }

    /**
     * @return the value of the flexible date field held in member d25
     */
    public Date getD25() {
        return mDates[25];
    }

    /**
     * @param value the value of the flexible date field held in member d25
     */
    public void setD25(Date value) {
        mDates[25] = value;
    }

    /**
     * @return the value of the flexible date field held in member d26
     */
    public Date getD26() {
        return mDates[26];
    }

    /**
     * @param value the value of the flexible date field held in member d26
     */
    public void setD26(Date value) {
        mDates[26] = value;
    }

    /**
     * @return the value of the flexible date field held in member d27
     */
    public Date getD27() {
        return mDates[27];
    }

    /**
     * @param value the value of the flexible date field held in member d27
     */
    public void setD27(Date value) {
        mDates[27] = value;
    }

    /**
     * @return the value of the flexible date field held in member d28
     */
    public Date getD28() {
        return mDates[28];
    }

    /**
     * @param value the value of the flexible date field held in member d28
     */
    public void setD28(Date value) {
        mDates[28] = value;
    }

    /**
     * @return the value of the flexible date field held in member d29
     */
    public Date getD29() {
        return mDates[29];
    }

    /**
     * @param value the value of the flexible date field held in member d29
     */
    public void setD29(Date value) {
        mDates[29] = value;
    }
}
