/*
 * Holds the values posted from artifact pages: one property per standard field, flexible fields in
 * a ValueMap, and uploaded files. Struts calls reset before filling the form; reset restores
 * defaults and replaces the flex-field map and the file list with new empty ones, so their
 * contents never carry over from a previous request. Flex fields store a String array per field
 * id, with both single-value and multi-value access. Uploads arrive through an indexed setter that
 * keeps every non-empty file in order and the latest one separately.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Provides action form methods used for artifact pages.
 */
public class ArtifactForm extends SfValidatorForm {

    private static final long serialVersionUID = -2630154806267168717L;
    private String mGroup;
    private String mStatus;
    private String mCategory;
    private String mCustomer;
    private int mPriority;
    private String mAssignedUser;
    private int mEstimatedEffort;
    private String mEstimatedEffortUnit;
    private int mRemainingEffort;
    private String mRemainingEffortUnit;
    private String mReleasePath;
    /**
     * Maps field id to a String array; it is created in reset, so it is null until reset has run.
     */
    private ValueMap mFlexFields;
    /**
     * The most recent non-empty upload, which is also held in mFormFiles.
     */
    private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mFile;
    private String mFollowLink;
    private String mFollowUrlKey;
    private String mPlanningFolder;
    private String mTeam;
    private boolean mAutosumming;
    private int mPoints;
    private boolean mAutoSummingPoints;
    /**
     * Every non-empty upload, in the order setFile received them.
     */
    private List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> mFormFiles;
    private String mAttachmentsId;

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        //Reset the form values so that old values do not carry over.
        setGroup(null);
        setStatus(null);
        setCategory(null);
        setCustomer(null);
        setAssignedUser(null);
        setReleasePath(null);
        // Priority is the only field reset to a non-zero default, 4.
        setPriority(4);
        setEstimatedEffort(0);
        setEstimatedEffortUnit(null);
        setRemainingEffort(0);
        setRemainingEffortUnit(null);
        setAutosumming(false);
        mFlexFields = new ValueMap();
        mFile = null;
        mFormFiles = new ArrayList<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile>();
        // Only the follow URL key is cleared; follow link, planning folder and team are left
        // holding whatever value they had.
        setFollowUrlKey(null);
        setPoints(0);
        setAutoSummingPoints(false);
        setAttachmentsId(null);
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCustomer() {
        return mCustomer;
    }

    public void setCustomer(String customer) {
        mCustomer = customer;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public String getAssignedUser() {
        return mAssignedUser;
    }

    public void setAssignedUser(String assignedUser) {
        mAssignedUser = assignedUser;
    }

    public int getEstimatedEffort() {
        return mEstimatedEffort;
    }

    public void setEstimatedEffort(int estimatedEffort) {
        mEstimatedEffort = estimatedEffort;
    }

    public String getEstimatedEffortUnit() {
        return mEstimatedEffortUnit;
    }

    public void setEstimatedEffortUnit(String estimatedEffortUnit) {
        mEstimatedEffortUnit = estimatedEffortUnit;
    }

    public int getRemainingEffort() {
        return mRemainingEffort;
    }

    public void setRemainingEffort(int remainingEffort) {
        mRemainingEffort = remainingEffort;
    }

    public String getRemainingEffortUnit() {
        return mRemainingEffortUnit;
    }

    public void setRemainingEffortUnit(String remainingEffortUnit) {
        mRemainingEffortUnit = remainingEffortUnit;
    }
    
    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int in) {
        mPoints = in;
    }

    public String getReleasePath() {
        return mReleasePath;
    }

    public void setReleasePath(String releasePath) {
        mReleasePath = releasePath;
    }

    /**
     * Stores the value as a one-element array under the id, the same shape that setFlexFields
     * stores.
     */
    public void setFlexFieldValue(String fieldId, String fieldValue) {
        mFlexFields.putValues(fieldId, new String[]{fieldValue});
    }

    public String getFlexFieldValue(String fieldId) {
        // Returns the first value, or null when the id is absent or maps to an empty array; for
        // example, {a, b} gives a.
        String[] values = (String[]) mFlexFields.get(fieldId);
        if (values == null) {
            return null;
        }
        else if (values.length >= 1) {
            return values[0];
        }
        else {
            return null;
        }
    }

    public String[] getFlexFields(String fieldId) {
        return (String[]) mFlexFields.get(fieldId);
    }

    public void setFlexFields(String fieldId, String[] values) {
        mFlexFields.putValues(fieldId, values);
    }

    /**
     * Returns the form's own map object, so changes made through it show up in the form.
     */
    public ValueMap getFlexFieldsMap() {
        return mFlexFields;
    }

    public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getFile(int in) {
        // the index is ignored; only the last non-empty file is kept
        return mFile;
    }

    public void setFile(int in, CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file) {
        // Empty uploads are skipped entirely. Each accepted file replaces mFile and is appended to
        // mFormFiles, so uploads a, empty, c leave c as the file and [a, c] as the list.
        if (!ObjectUtil.isEmptyFile(file)) {
            mFile = file;
            setFormFiles(file);
        }
    }

    /**
     * Returns the form's own list; it is empty after reset until setFile accepts a file.
     */
    public List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> getFormFiles() {
        return mFormFiles;
    }

    /**
     * This appends rather than replaces, and a file added directly here is not reflected in mFile.
     */
    public void setFormFiles(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file) {
        mFormFiles.add(file);
    }

    public String getFollowLink() {
        return mFollowLink;
    }

    public void setFollowLink(String followLink) {
        mFollowLink = followLink;
    }

    public String getFollowUrlKey() {
        return mFollowUrlKey;
    }

    public void setFollowUrlKey(String followUrlKey) {
        mFollowUrlKey = followUrlKey;
    }

    public String getPlanningFolder() {
        return mPlanningFolder;
    }

    public void setPlanningFolder(String planningFolder) {
        mPlanningFolder = planningFolder;
    }

    public String getTeam() {
        return mTeam;
    }

    public void setTeam(String team) {
        mTeam = team;
    }

    public boolean getAutosumming() {
        return mAutosumming;
    }

    public void setAutosumming(boolean autosumming) {
        mAutosumming = autosumming;
    }
    
    public boolean getAutoSummingPoints() {
        return mAutoSummingPoints;
    }

    public void setAutoSummingPoints(boolean autoSummingPoints) {
        mAutoSummingPoints = autoSummingPoints;
    }

    public String getAttachmentsId() {
        return mAttachmentsId;
    }

    public void setAttachmentsId(String attachmentsId) {
        mAttachmentsId = attachmentsId;
    }
}
