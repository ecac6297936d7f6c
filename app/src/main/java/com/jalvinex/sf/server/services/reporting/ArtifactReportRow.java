package com.jalvinex.sf.server.services.reporting;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Date;
import java.util.List;

/**
 * One row of an {@link ArtifactReportList}: the columns of an artifact chosen for a tracker report. The
 * titles of the releases, the planning folder and the team, the dependencies and the values of the
 * multi select and user fields are filled by the post processors of the report query.
 */
public class ArtifactReportRow extends CustomDataRow {

    private static final long serialVersionUID = 593985065672546450L;

    private ArtifactKey mId;

    private String mTitle;

    private String mName;

    private String mDescription;

    private Integer mPriority;

    private String mStatus;

    private String mCategory;

    private String mCustomer;

    private String mArtifactGroup;

    private String mGroupValue;

    private Integer mEstimatedEffort;

    private Integer mActualEffort;

    private Integer mRemainingEffort;

    private Integer mPoints;

    private Boolean mAutosumming;

    private Boolean mAutoSummingPoints;

    private Date mCloseDate;

    private String mAssignedToUsername;

    private String mAssignedToFullname;

    private String mSubmittedByUsername;

    private String mSubmittedByFullname;

    private Date mSubmittedDate;

    private Date mLastModifiedDate;

    private TrackerKey mFolderId;

    private String mFolderTitle;

    private String mFolderPathString;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    private PlanningFolderKey mPlanningFolderId;

    private String mPlanningFolderTitle;

    private TeamKey mTeamId;

    private String mTeamTitle;

    private ReleaseKey mReportedInReleaseId;

    private String mReportedInReleaseTitle;

    private ReleaseKey mResolvedInReleaseId;

    private String mResolvedInReleaseTitle;

    private ArtifactKey mDependencyParent;

    private List<ArtifactKey> mDependencyChildren;

    private Float mSearchScore;

    private ValueMap mMultiselect;

    private ValueMap mUser;

    private String mFv0;

    private String mFv1;

    private String mFv2;

    private String mFv3;

    private String mFv4;

    private String mFv5;

    private String mFv6;

    private String mFv7;

    private String mFv8;

    private String mFv9;

    private String mFv10;

    private String mFv11;

    private String mFv12;

    private String mFv13;

    private String mFv14;

    private String mFv15;

    private String mFv16;

    private String mFv17;

    private String mFv18;

    private String mFv19;

    private String mFv20;

    private String mFv21;

    private String mFv22;

    private String mFv23;

    private String mFv24;

    private String mFv25;

    private String mFv26;

    private String mFv27;

    private String mFv28;

    private String mFv29;

    private String mText0;

    private String mText1;

    private String mText2;

    private String mText3;

    private String mText4;

    private String mText5;

    private String mText6;

    private String mText7;

    private String mText8;

    private String mText9;

    private String mText10;

    private String mText11;

    private String mText12;

    private String mText13;

    private String mText14;

    private String mText15;

    private String mText16;

    private String mText17;

    private String mText18;

    private String mText19;

    private String mText20;

    private String mText21;

    private String mText22;

    private String mText23;

    private String mText24;

    private String mText25;

    private String mText26;

    private String mText27;

    private String mText28;

    private String mText29;

    private Date mD0;

    private Date mD1;

    private Date mD2;

    private Date mD3;

    private Date mD4;

    private Date mD5;

    private Date mD6;

    private Date mD7;

    private Date mD8;

    private Date mD9;

    private Date mD10;

    private Date mD11;

    private Date mD12;

    private Date mD13;

    private Date mD14;

    private Date mD15;

    private Date mD16;

    private Date mD17;

    private Date mD18;

    private Date mD19;

    private Date mD20;

    private Date mD21;

    private Date mD22;

    private Date mD23;

    private Date mD24;

    private Date mD25;

    private Date mD26;

    private Date mD27;

    private Date mD28;

    private Date mD29;

    /**
     * @return the artifact
     */
    public ArtifactKey getId() {
        return mId;
    }

    /**
     * @param id the artifact
     */
    public void setId(ArtifactKey id) {
        mId = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the name of the artifact (its id as shown to users)
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the artifact (its id as shown to users)
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the priority
     */
    public Integer getPriority() {
        return mPriority;
    }

    /**
     * @param priority the priority
     */
    public void setPriority(Integer priority) {
        mPriority = priority;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * @param category the category
     */
    public void setCategory(String category) {
        mCategory = category;
    }

    /**
     * @return the customer
     */
    public String getCustomer() {
        return mCustomer;
    }

    /**
     * @param customer the customer
     */
    public void setCustomer(String customer) {
        mCustomer = customer;
    }

    /**
     * @return the group
     */
    public String getArtifactGroup() {
        return mArtifactGroup;
    }

    /**
     * @param artifactGroup the group
     */
    public void setArtifactGroup(String artifactGroup) {
        mArtifactGroup = artifactGroup;
    }

    /**
     * @return the value of the group field, by which reports group the artifacts
     */
    public String getGroupValue() {
        return mGroupValue;
    }

    /**
     * @param groupValue the value of the group field, by which reports group the artifacts
     */
    public void setGroupValue(String groupValue) {
        mGroupValue = groupValue;
    }

    /**
     * @return the estimated effort
     */
    public Integer getEstimatedEffort() {
        return mEstimatedEffort;
    }

    /**
     * @param estimatedEffort the estimated effort
     */
    public void setEstimatedEffort(Integer estimatedEffort) {
        mEstimatedEffort = estimatedEffort;
    }

    /**
     * @return the actual effort
     */
    public Integer getActualEffort() {
        return mActualEffort;
    }

    /**
     * @param actualEffort the actual effort
     */
    public void setActualEffort(Integer actualEffort) {
        mActualEffort = actualEffort;
    }

    /**
     * @return the remaining effort
     */
    public Integer getRemainingEffort() {
        return mRemainingEffort;
    }

    /**
     * @param remainingEffort the remaining effort
     */
    public void setRemainingEffort(Integer remainingEffort) {
        mRemainingEffort = remainingEffort;
    }

    /**
     * @return the story points
     */
    public Integer getPoints() {
        return mPoints;
    }

    /**
     * @param points the story points
     */
    public void setPoints(Integer points) {
        mPoints = points;
    }

    /**
     * @return true if the efforts are summed up from the children
     */
    public Boolean getAutosumming() {
        return mAutosumming;
    }

    /**
     * @param autosumming true if the efforts are summed up from the children
     */
    public void setAutosumming(Boolean autosumming) {
        mAutosumming = autosumming;
    }

    /**
     * @return true if the points are summed up from the children
     */
    public Boolean getAutoSummingPoints() {
        return mAutoSummingPoints;
    }

    /**
     * @param autoSummingPoints true if the points are summed up from the children
     */
    public void setAutoSummingPoints(Boolean autoSummingPoints) {
        mAutoSummingPoints = autoSummingPoints;
    }

    /**
     * @return the date the artifact was closed, or null
     */
    public Date getCloseDate() {
        return mCloseDate;
    }

    /**
     * @param closeDate the date the artifact was closed, or null
     */
    public void setCloseDate(Date closeDate) {
        mCloseDate = closeDate;
    }

    /**
     * @return the user name of the assignee
     */
    public String getAssignedToUsername() {
        return mAssignedToUsername;
    }

    /**
     * @param assignedToUsername the user name of the assignee
     */
    public void setAssignedToUsername(String assignedToUsername) {
        mAssignedToUsername = assignedToUsername;
    }

    /**
     * @return the full name of the assignee
     */
    public String getAssignedToFullname() {
        return mAssignedToFullname;
    }

    /**
     * @param assignedToFullname the full name of the assignee
     */
    public void setAssignedToFullname(String assignedToFullname) {
        mAssignedToFullname = assignedToFullname;
    }

    /**
     * @return the user name of the submitter
     */
    public String getSubmittedByUsername() {
        return mSubmittedByUsername;
    }

    /**
     * @param submittedByUsername the user name of the submitter
     */
    public void setSubmittedByUsername(String submittedByUsername) {
        mSubmittedByUsername = submittedByUsername;
    }

    /**
     * @return the full name of the submitter
     */
    public String getSubmittedByFullname() {
        return mSubmittedByFullname;
    }

    /**
     * @param submittedByFullname the full name of the submitter
     */
    public void setSubmittedByFullname(String submittedByFullname) {
        mSubmittedByFullname = submittedByFullname;
    }

    /**
     * @return the date the artifact was submitted
     */
    public Date getSubmittedDate() {
        return mSubmittedDate;
    }

    /**
     * @param submittedDate the date the artifact was submitted
     */
    public void setSubmittedDate(Date submittedDate) {
        mSubmittedDate = submittedDate;
    }

    /**
     * @return the date of the last change
     */
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * @param lastModifiedDate the date of the last change
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    /**
     * @return the tracker
     */
    public TrackerKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the tracker
     */
    public void setFolderId(TrackerKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the title of the tracker
     */
    public String getFolderTitle() {
        return mFolderTitle;
    }

    /**
     * @param folderTitle the title of the tracker
     */
    public void setFolderTitle(String folderTitle) {
        mFolderTitle = folderTitle;
    }

    /**
     * @return the path of the tracker
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the path of the tracker
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the planning folder, or null
     */
    public PlanningFolderKey getPlanningFolderId() {
        return mPlanningFolderId;
    }

    /**
     * @param planningFolderId the planning folder, or null
     */
    public void setPlanningFolderId(PlanningFolderKey planningFolderId) {
        mPlanningFolderId = planningFolderId;
    }

    /**
     * @return the title of the planning folder
     */
    public String getPlanningFolderTitle() {
        return mPlanningFolderTitle;
    }

    /**
     * @param planningFolderTitle the title of the planning folder
     */
    public void setPlanningFolderTitle(String planningFolderTitle) {
        mPlanningFolderTitle = planningFolderTitle;
    }

    /**
     * @return the team, or null
     */
    public TeamKey getTeamId() {
        return mTeamId;
    }

    /**
     * @param teamId the team, or null
     */
    public void setTeamId(TeamKey teamId) {
        mTeamId = teamId;
    }

    /**
     * @return the title of the team
     */
    public String getTeamTitle() {
        return mTeamTitle;
    }

    /**
     * @param teamTitle the title of the team
     */
    public void setTeamTitle(String teamTitle) {
        mTeamTitle = teamTitle;
    }

    /**
     * @return the release the artifact was reported in, or null
     */
    public ReleaseKey getReportedInReleaseId() {
        return mReportedInReleaseId;
    }

    /**
     * @param reportedInReleaseId the release the artifact was reported in, or null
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
     * @return the release the artifact was resolved in, or null
     */
    public ReleaseKey getResolvedInReleaseId() {
        return mResolvedInReleaseId;
    }

    /**
     * @param resolvedInReleaseId the release the artifact was resolved in, or null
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
     * @return the parent of the artifact, or null
     */
    public ArtifactKey getDependencyParent() {
        return mDependencyParent;
    }

    /**
     * @param dependencyParent the parent of the artifact, or null
     */
    public void setDependencyParent(ArtifactKey dependencyParent) {
        mDependencyParent = dependencyParent;
    }

    /**
     * @return the children of the artifact, or null
     */
    public List<ArtifactKey> getDependencyChildren() {
        return mDependencyChildren;
    }

    /**
     * @param dependencyChildren the children of the artifact, or null
     */
    public void setDependencyChildren(List<ArtifactKey> dependencyChildren) {
        mDependencyChildren = dependencyChildren;
    }

    /**
     * @return the score of the artifact in a search, null outside searches
     */
    public Float getSearchScore() {
        return mSearchScore;
    }

    /**
     * @param searchScore the score of the artifact in a search, null outside searches
     */
    public void setSearchScore(Float searchScore) {
        mSearchScore = searchScore;
    }

    /**
     * @return the values of the multi select fields, by field name
     */
    public ValueMap getMultiselect() {
        return mMultiselect;
    }

    /**
     * @param multiselect the values of the multi select fields, by field name
     */
    public void setMultiselect(ValueMap multiselect) {
        mMultiselect = multiselect;
    }

    /**
     * @return the users of the user fields ({@link com.jalvinex.sf.server.services.field.UserValueDO} arrays), by field name
     */
    public ValueMap getUser() {
        return mUser;
    }

    /**
     * @param user the users of the user fields ({@link com.jalvinex.sf.server.services.field.UserValueDO} arrays), by field name
     */
    public void setUser(ValueMap user) {
        mUser = user;
    }

    /**
     * @return the value of the flexible drop down field member fv0
     */
    public String getFv0() {
        return mFv0;
    }

    /**
     * @param fv0 the value of the flexible drop down field member fv0
     */
    public void setFv0(String fv0) {
        mFv0 = fv0;
    }

    /**
     * @return the value of the flexible drop down field member fv1
     */
    public String getFv1() {
        return mFv1;
    }

    /**
     * @param fv1 the value of the flexible drop down field member fv1
     */
    public void setFv1(String fv1) {
        mFv1 = fv1;
    }

    /**
     * @return the value of the flexible drop down field member fv2
     */
    public String getFv2() {
        return mFv2;
    }

    /**
     * @param fv2 the value of the flexible drop down field member fv2
     */
    public void setFv2(String fv2) {
        mFv2 = fv2;
    }

    /**
     * @return the value of the flexible drop down field member fv3
     */
    public String getFv3() {
        return mFv3;
    }

    /**
     * @param fv3 the value of the flexible drop down field member fv3
     */
    public void setFv3(String fv3) {
        mFv3 = fv3;
    }

    /**
     * @return the value of the flexible drop down field member fv4
     */
    public String getFv4() {
        return mFv4;
    }

    /**
     * @param fv4 the value of the flexible drop down field member fv4
     */
    public void setFv4(String fv4) {
        mFv4 = fv4;
    }

    /**
     * @return the value of the flexible drop down field member fv5
     */
    public String getFv5() {
        return mFv5;
    }

    /**
     * @param fv5 the value of the flexible drop down field member fv5
     */
    public void setFv5(String fv5) {
        mFv5 = fv5;
    }

    /**
     * @return the value of the flexible drop down field member fv6
     */
    public String getFv6() {
        return mFv6;
    }

    /**
     * @param fv6 the value of the flexible drop down field member fv6
     */
    public void setFv6(String fv6) {
        mFv6 = fv6;
    }

    /**
     * @return the value of the flexible drop down field member fv7
     */
    public String getFv7() {
        return mFv7;
    }

    /**
     * @param fv7 the value of the flexible drop down field member fv7
     */
    public void setFv7(String fv7) {
        mFv7 = fv7;
    }

    /**
     * @return the value of the flexible drop down field member fv8
     */
    public String getFv8() {
        return mFv8;
    }

    /**
     * @param fv8 the value of the flexible drop down field member fv8
     */
    public void setFv8(String fv8) {
        mFv8 = fv8;
    }

    /**
     * @return the value of the flexible drop down field member fv9
     */
    public String getFv9() {
        return mFv9;
    }

    /**
     * @param fv9 the value of the flexible drop down field member fv9
     */
    public void setFv9(String fv9) {
        mFv9 = fv9;
    }

    /**
     * @return the value of the flexible drop down field member fv10
     */
    public String getFv10() {
        return mFv10;
    }

    /**
     * @param fv10 the value of the flexible drop down field member fv10
     */
    public void setFv10(String fv10) {
        mFv10 = fv10;
    }

    /**
     * @return the value of the flexible drop down field member fv11
     */
    public String getFv11() {
        return mFv11;
    }

    /**
     * @param fv11 the value of the flexible drop down field member fv11
     */
    public void setFv11(String fv11) {
        mFv11 = fv11;
    }

    /**
     * @return the value of the flexible drop down field member fv12
     */
    public String getFv12() {
        return mFv12;
    }

    /**
     * @param fv12 the value of the flexible drop down field member fv12
     */
    public void setFv12(String fv12) {
        mFv12 = fv12;
    }

    /**
     * @return the value of the flexible drop down field member fv13
     */
    public String getFv13() {
        return mFv13;
    }

    /**
     * @param fv13 the value of the flexible drop down field member fv13
     */
    public void setFv13(String fv13) {
        mFv13 = fv13;
    }

    /**
     * @return the value of the flexible drop down field member fv14
     */
    public String getFv14() {
        return mFv14;
    }

    /**
     * @param fv14 the value of the flexible drop down field member fv14
     */
    public void setFv14(String fv14) {
        mFv14 = fv14;
    }

    /**
     * @return the value of the flexible drop down field member fv15
     */
    public String getFv15() {
        return mFv15;
    }

    /**
     * @param fv15 the value of the flexible drop down field member fv15
     */
    public void setFv15(String fv15) {
        mFv15 = fv15;
    }

    /**
     * @return the value of the flexible drop down field member fv16
     */
    public String getFv16() {
        return mFv16;
    }

    /**
     * @param fv16 the value of the flexible drop down field member fv16
     */
    public void setFv16(String fv16) {
        mFv16 = fv16;
    }

    /**
     * @return the value of the flexible drop down field member fv17
     */
    public String getFv17() {
        return mFv17;
    }

    /**
     * @param fv17 the value of the flexible drop down field member fv17
     */
    public void setFv17(String fv17) {
        mFv17 = fv17;
    }

    /**
     * @return the value of the flexible drop down field member fv18
     */
    public String getFv18() {
        return mFv18;
    }

    /**
     * @param fv18 the value of the flexible drop down field member fv18
     */
    public void setFv18(String fv18) {
        mFv18 = fv18;
    }

    /**
     * @return the value of the flexible drop down field member fv19
     */
    public String getFv19() {
        return mFv19;
    }

    /**
     * @param fv19 the value of the flexible drop down field member fv19
     */
    public void setFv19(String fv19) {
        mFv19 = fv19;
    }

    /**
     * @return the value of the flexible drop down field member fv20
     */
    public String getFv20() {
        return mFv20;
    }

    /**
     * @param fv20 the value of the flexible drop down field member fv20
     */
    public void setFv20(String fv20) {
        mFv20 = fv20;
    }

    /**
     * @return the value of the flexible drop down field member fv21
     */
    public String getFv21() {
        return mFv21;
    }

    /**
     * @param fv21 the value of the flexible drop down field member fv21
     */
    public void setFv21(String fv21) {
        mFv21 = fv21;
    }

    /**
     * @return the value of the flexible drop down field member fv22
     */
    public String getFv22() {
        return mFv22;
    }

    /**
     * @param fv22 the value of the flexible drop down field member fv22
     */
    public void setFv22(String fv22) {
        mFv22 = fv22;
    }

    /**
     * @return the value of the flexible drop down field member fv23
     */
    public String getFv23() {
        return mFv23;
    }

    /**
     * @param fv23 the value of the flexible drop down field member fv23
     */
    public void setFv23(String fv23) {
        mFv23 = fv23;
    }

    /**
     * @return the value of the flexible drop down field member fv24
     */
    public String getFv24() {
        return mFv24;
    }

    /**
     * @param fv24 the value of the flexible drop down field member fv24
     */
    public void setFv24(String fv24) {
        mFv24 = fv24;
    }

    /**
     * @return the value of the flexible drop down field member fv25
     */
    public String getFv25() {
        return mFv25;
    }

    /**
     * @param fv25 the value of the flexible drop down field member fv25
     */
    public void setFv25(String fv25) {
        mFv25 = fv25;
    }

    /**
     * @return the value of the flexible drop down field member fv26
     */
    public String getFv26() {
        return mFv26;
    }

    /**
     * @param fv26 the value of the flexible drop down field member fv26
     */
    public void setFv26(String fv26) {
        mFv26 = fv26;
    }

    /**
     * @return the value of the flexible drop down field member fv27
     */
    public String getFv27() {
        return mFv27;
    }

    /**
     * @param fv27 the value of the flexible drop down field member fv27
     */
    public void setFv27(String fv27) {
        mFv27 = fv27;
    }

    /**
     * @return the value of the flexible drop down field member fv28
     */
    public String getFv28() {
        return mFv28;
    }

    /**
     * @param fv28 the value of the flexible drop down field member fv28
     */
    public void setFv28(String fv28) {
        mFv28 = fv28;
    }

    /**
     * @return the value of the flexible drop down field member fv29
     */
    public String getFv29() {
        return mFv29;
    }

    /**
     * @param fv29 the value of the flexible drop down field member fv29
     */
    public void setFv29(String fv29) {
        mFv29 = fv29;
    }

    /**
     * @return the value of the flexible text field member text0
     */
    public String getText0() {
        return mText0;
    }

    /**
     * @param text0 the value of the flexible text field member text0
     */
    public void setText0(String text0) {
        mText0 = text0;
    }

    /**
     * @return the value of the flexible text field member text1
     */
    public String getText1() {
        return mText1;
    }

    /**
     * @param text1 the value of the flexible text field member text1
     */
    public void setText1(String text1) {
        mText1 = text1;
    }

    /**
     * @return the value of the flexible text field member text2
     */
    public String getText2() {
        return mText2;
    }

    /**
     * @param text2 the value of the flexible text field member text2
     */
    public void setText2(String text2) {
        mText2 = text2;
    }

    /**
     * @return the value of the flexible text field member text3
     */
    public String getText3() {
        return mText3;
    }

    /**
     * @param text3 the value of the flexible text field member text3
     */
    public void setText3(String text3) {
        mText3 = text3;
    }

    /**
     * @return the value of the flexible text field member text4
     */
    public String getText4() {
        return mText4;
    }

    /**
     * @param text4 the value of the flexible text field member text4
     */
    public void setText4(String text4) {
        mText4 = text4;
    }

    /**
     * @return the value of the flexible text field member text5
     */
    public String getText5() {
        return mText5;
    }

    /**
     * @param text5 the value of the flexible text field member text5
     */
    public void setText5(String text5) {
        mText5 = text5;
    }

    /**
     * @return the value of the flexible text field member text6
     */
    public String getText6() {
        return mText6;
    }

    /**
     * @param text6 the value of the flexible text field member text6
     */
    public void setText6(String text6) {
        mText6 = text6;
    }

    /**
     * @return the value of the flexible text field member text7
     */
    public String getText7() {
        return mText7;
    }

    /**
     * @param text7 the value of the flexible text field member text7
     */
    public void setText7(String text7) {
        mText7 = text7;
    }

    /**
     * @return the value of the flexible text field member text8
     */
    public String getText8() {
        return mText8;
    }

    /**
     * @param text8 the value of the flexible text field member text8
     */
    public void setText8(String text8) {
        mText8 = text8;
    }

    /**
     * @return the value of the flexible text field member text9
     */
    public String getText9() {
        return mText9;
    }

    /**
     * @param text9 the value of the flexible text field member text9
     */
    public void setText9(String text9) {
        mText9 = text9;
    }

    /**
     * @return the value of the flexible text field member text10
     */
    public String getText10() {
        return mText10;
    }

    /**
     * @param text10 the value of the flexible text field member text10
     */
    public void setText10(String text10) {
        mText10 = text10;
    }

    /**
     * @return the value of the flexible text field member text11
     */
    public String getText11() {
        return mText11;
    }

    /**
     * @param text11 the value of the flexible text field member text11
     */
    public void setText11(String text11) {
        mText11 = text11;
    }

    /**
     * @return the value of the flexible text field member text12
     */
    public String getText12() {
        return mText12;
    }

    /**
     * @param text12 the value of the flexible text field member text12
     */
    public void setText12(String text12) {
        mText12 = text12;
    }

    /**
     * @return the value of the flexible text field member text13
     */
    public String getText13() {
        return mText13;
    }

    /**
     * @param text13 the value of the flexible text field member text13
     */
    public void setText13(String text13) {
        mText13 = text13;
    }

    /**
     * @return the value of the flexible text field member text14
     */
    public String getText14() {
        return mText14;
    }

    /**
     * @param text14 the value of the flexible text field member text14
     */
    public void setText14(String text14) {
        mText14 = text14;
    }

    /**
     * @return the value of the flexible text field member text15
     */
    public String getText15() {
        return mText15;
    }

    /**
     * @param text15 the value of the flexible text field member text15
     */
    public void setText15(String text15) {
        mText15 = text15;
    }

    /**
     * @return the value of the flexible text field member text16
     */
    public String getText16() {
        return mText16;
    }

    /**
     * @param text16 the value of the flexible text field member text16
     */
    public void setText16(String text16) {
        mText16 = text16;
    }

    /**
     * @return the value of the flexible text field member text17
     */
    public String getText17() {
        return mText17;
    }

    /**
     * @param text17 the value of the flexible text field member text17
     */
    public void setText17(String text17) {
        mText17 = text17;
    }

    /**
     * @return the value of the flexible text field member text18
     */
    public String getText18() {
        return mText18;
    }

    /**
     * @param text18 the value of the flexible text field member text18
     */
    public void setText18(String text18) {
        mText18 = text18;
    }

    /**
     * @return the value of the flexible text field member text19
     */
    public String getText19() {
        return mText19;
    }

    /**
     * @param text19 the value of the flexible text field member text19
     */
    public void setText19(String text19) {
        mText19 = text19;
    }

    /**
     * @return the value of the flexible text field member text20
     */
    public String getText20() {
        return mText20;
    }

    /**
     * @param text20 the value of the flexible text field member text20
     */
    public void setText20(String text20) {
        mText20 = text20;
    }

    /**
     * @return the value of the flexible text field member text21
     */
    public String getText21() {
        return mText21;
    }

    /**
     * @param text21 the value of the flexible text field member text21
     */
    public void setText21(String text21) {
        mText21 = text21;
    }

    /**
     * @return the value of the flexible text field member text22
     */
    public String getText22() {
        return mText22;
    }

    /**
     * @param text22 the value of the flexible text field member text22
     */
    public void setText22(String text22) {
        mText22 = text22;
    }

    /**
     * @return the value of the flexible text field member text23
     */
    public String getText23() {
        return mText23;
    }

    /**
     * @param text23 the value of the flexible text field member text23
     */
    public void setText23(String text23) {
        mText23 = text23;
    }

    /**
     * @return the value of the flexible text field member text24
     */
    public String getText24() {
        return mText24;
    }

    /**
     * @param text24 the value of the flexible text field member text24
     */
    public void setText24(String text24) {
        mText24 = text24;
    }

    /**
     * @return the value of the flexible text field member text25
     */
    public String getText25() {
        return mText25;
    }

    /**
     * @param text25 the value of the flexible text field member text25
     */
    public void setText25(String text25) {
        mText25 = text25;
    }

    /**
     * @return the value of the flexible text field member text26
     */
    public String getText26() {
        return mText26;
    }

    /**
     * @param text26 the value of the flexible text field member text26
     */
    public void setText26(String text26) {
        mText26 = text26;
    }

    /**
     * @return the value of the flexible text field member text27
     */
    public String getText27() {
        return mText27;
    }

    /**
     * @param text27 the value of the flexible text field member text27
     */
    public void setText27(String text27) {
        mText27 = text27;
    }

    /**
     * @return the value of the flexible text field member text28
     */
    public String getText28() {
        return mText28;
    }

    /**
     * @param text28 the value of the flexible text field member text28
     */
    public void setText28(String text28) {
        mText28 = text28;
    }

    /**
     * @return the value of the flexible text field member text29
     */
    public String getText29() {
        return mText29;
    }

    /**
     * @param text29 the value of the flexible text field member text29
     */
    public void setText29(String text29) {
        mText29 = text29;
    }

    /**
     * @return the value of the flexible date field member d0
     */
    public Date getD0() {
        return mD0;
    }

    /**
     * @param d0 the value of the flexible date field member d0
     */
    public void setD0(Date d0) {
        mD0 = d0;
    }

    /**
     * @return the value of the flexible date field member d1
     */
    public Date getD1() {
        return mD1;
    }

    /**
     * @param d1 the value of the flexible date field member d1
     */
    public void setD1(Date d1) {
        mD1 = d1;
    }

    /**
     * @return the value of the flexible date field member d2
     */
    public Date getD2() {
        return mD2;
    }

    /**
     * @param d2 the value of the flexible date field member d2
     */
    public void setD2(Date d2) {
        mD2 = d2;
    }

    /**
     * @return the value of the flexible date field member d3
     */
    public Date getD3() {
        return mD3;
    }

    /**
     * @param d3 the value of the flexible date field member d3
     */
    public void setD3(Date d3) {
        mD3 = d3;
    }

    /**
     * @return the value of the flexible date field member d4
     */
    public Date getD4() {
        return mD4;
    }

    /**
     * @param d4 the value of the flexible date field member d4
     */
    public void setD4(Date d4) {
        mD4 = d4;
    }

    /**
     * @return the value of the flexible date field member d5
     */
    public Date getD5() {
        return mD5;
    }

    /**
     * @param d5 the value of the flexible date field member d5
     */
    public void setD5(Date d5) {
        mD5 = d5;
    }

    /**
     * @return the value of the flexible date field member d6
     */
    public Date getD6() {
        return mD6;
    }

    /**
     * @param d6 the value of the flexible date field member d6
     */
    public void setD6(Date d6) {
        mD6 = d6;
    }

    /**
     * @return the value of the flexible date field member d7
     */
    public Date getD7() {
        return mD7;
    }

    /**
     * @param d7 the value of the flexible date field member d7
     */
    public void setD7(Date d7) {
        mD7 = d7;
    }

    /**
     * @return the value of the flexible date field member d8
     */
    public Date getD8() {
        return mD8;
    }

    /**
     * @param d8 the value of the flexible date field member d8
     */
    public void setD8(Date d8) {
        mD8 = d8;
    }

    /**
     * @return the value of the flexible date field member d9
     */
    public Date getD9() {
        return mD9;
    }

    /**
     * @param d9 the value of the flexible date field member d9
     */
    public void setD9(Date d9) {
        mD9 = d9;
    }

    /**
     * @return the value of the flexible date field member d10
     */
    public Date getD10() {
        return mD10;
    }

    /**
     * @param d10 the value of the flexible date field member d10
     */
    public void setD10(Date d10) {
        mD10 = d10;
    }

    /**
     * @return the value of the flexible date field member d11
     */
    public Date getD11() {
        return mD11;
    }

    /**
     * @param d11 the value of the flexible date field member d11
     */
    public void setD11(Date d11) {
        mD11 = d11;
    }

    /**
     * @return the value of the flexible date field member d12
     */
    public Date getD12() {
        return mD12;
    }

    /**
     * @param d12 the value of the flexible date field member d12
     */
    public void setD12(Date d12) {
        mD12 = d12;
    }

    /**
     * @return the value of the flexible date field member d13
     */
    public Date getD13() {
        return mD13;
    }

    /**
     * @param d13 the value of the flexible date field member d13
     */
    public void setD13(Date d13) {
        mD13 = d13;
    }

    /**
     * @return the value of the flexible date field member d14
     */
    public Date getD14() {
        return mD14;
    }

    /**
     * @param d14 the value of the flexible date field member d14
     */
    public void setD14(Date d14) {
        mD14 = d14;
    }

    /**
     * @return the value of the flexible date field member d15
     */
    public Date getD15() {
        return mD15;
    }

    /**
     * @param d15 the value of the flexible date field member d15
     */
    public void setD15(Date d15) {
        mD15 = d15;
    }

    /**
     * @return the value of the flexible date field member d16
     */
    public Date getD16() {
        return mD16;
    }

    /**
     * @param d16 the value of the flexible date field member d16
     */
    public void setD16(Date d16) {
        mD16 = d16;
    }

    /**
     * @return the value of the flexible date field member d17
     */
    public Date getD17() {
        return mD17;
    }

    /**
     * @param d17 the value of the flexible date field member d17
     */
    public void setD17(Date d17) {
        mD17 = d17;
    }

    /**
     * @return the value of the flexible date field member d18
     */
    public Date getD18() {
        return mD18;
    }

    /**
     * @param d18 the value of the flexible date field member d18
     */
    public void setD18(Date d18) {
        mD18 = d18;
    }

    /**
     * @return the value of the flexible date field member d19
     */
    public Date getD19() {
        return mD19;
    }

    /**
     * @param d19 the value of the flexible date field member d19
     */
    public void setD19(Date d19) {
        mD19 = d19;
    }

    /**
     * @return the value of the flexible date field member d20
     */
    public Date getD20() {
        return mD20;
    }

    /**
     * @param d20 the value of the flexible date field member d20
     */
    public void setD20(Date d20) {
        mD20 = d20;
    }

    /**
     * @return the value of the flexible date field member d21
     */
    public Date getD21() {
        return mD21;
    }

    /**
     * @param d21 the value of the flexible date field member d21
     */
    public void setD21(Date d21) {
        mD21 = d21;
    }

    /**
     * @return the value of the flexible date field member d22
     */
    public Date getD22() {
        return mD22;
    }

    /**
     * @param d22 the value of the flexible date field member d22
     */
    public void setD22(Date d22) {
        mD22 = d22;
    }

    /**
     * @return the value of the flexible date field member d23
     */
    public Date getD23() {
        return mD23;
    }

    /**
     * @param d23 the value of the flexible date field member d23
     */
    public void setD23(Date d23) {
        mD23 = d23;
    }

    /**
     * @return the value of the flexible date field member d24
     */
    public Date getD24() {
        return mD24;
    }

    /**
     * @param d24 the value of the flexible date field member d24
     */
    public void setD24(Date d24) {
        mD24 = d24;
    }

    /**
     * @return the value of the flexible date field member d25
     */
    public Date getD25() {
        return mD25;
    }

    /**
     * @param d25 the value of the flexible date field member d25
     */
    public void setD25(Date d25) {
        mD25 = d25;
    }

    /**
     * @return the value of the flexible date field member d26
     */
    public Date getD26() {
        return mD26;
    }

    /**
     * @param d26 the value of the flexible date field member d26
     */
    public void setD26(Date d26) {
        mD26 = d26;
    }

    /**
     * @return the value of the flexible date field member d27
     */
    public Date getD27() {
        return mD27;
    }

    /**
     * @param d27 the value of the flexible date field member d27
     */
    public void setD27(Date d27) {
        mD27 = d27;
    }

    /**
     * @return the value of the flexible date field member d28
     */
    public Date getD28() {
        return mD28;
    }

    /**
     * @param d28 the value of the flexible date field member d28
     */
    public void setD28(Date d28) {
        mD28 = d28;
    }

    /**
     * @return the value of the flexible date field member d29
     */
    public Date getD29() {
        return mD29;
    }

    /**
     * @param d29 the value of the flexible date field member d29
     */
    public void setD29(Date d29) {
        mD29 = d29;
    }

    /**
     * @return the path of the artifact: its tracker path and its name, or null if a part is missing
     */
    public ItemPath getItemPath() {
        if (getProjectPathString() == null || getFolderPathString() == null || getName() == null) {
            return null;
        }
        return new ItemPath(getProjectPathString(), getFolderPathString(), getName());
    }
}
