/*
 * Holds the criteria of a tracker artifact search as a Struts form bean: free text with flags for
 * which text fields to search, an artifact id, submitted and last-modified date bounds with
 * relative-period options, multi-select lists, planning folder and team choices, and a map of
 * per-field selections. reset clears every criterion before request values are applied.
 * loadFromForm copies criteria from another form of this type, and containsData reports whether
 * any of a chosen subset of criteria is set. Per-field selections and per-field date ranges share
 * one map keyed by field name, so the range accessors read and write the same arrays the selection
 * accessors do.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractSearchForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SearchTrackerForm extends AbstractSearchForm {

    private static final long serialVersionUID = -2553586845076085696L;

    private String mSearchText;

    private boolean mInTitle;

    private boolean mInDescription;

    private boolean mInComments;

    private boolean mInAttachments;

    private boolean mInAllTextFields;

    private String mArtifactId;

    /**
     * Maps a field name either to its selected values or to a two-slot date range, with from at
     * index 0 and to at index 1. The map is created only in reset and has no setter, so reset must
     * have run before any per-field accessor is used.
     */
    private Map mFieldSelections;

    private String mSubmittedAfter;

    private String mSubmittedBefore;

    private String mLastModifiedBefore;

    private String mLastModifiedAfter;

    private String[] mPriorities;

    private String[] mStatusTypes;

    private String[] mSubmittedBy;

    private String[] mAssignedTo;

    private String mPlanningFolderPath;

    private String mPlanningFolder;

    private boolean mPlanningFolderRecursion;

    private String mTeam;

    private boolean mTeamRecursion;

    private String[] mSavedSearchList;

    private String mSearchId;

    private String mSubmittedDateOption;

    private String mLastModifiedDateOption;

    private String mLastModifiedNumberOfPeriods;

    private String mSubmittedNumberOfPeriods;

    private String mSubmittedPeriods;

    private String mLastModifiedPeriods;

    private String mSubmittedPeriodOption;

    private String mLastModifiedPeriodOption;

    private String[] mReportedInRelease;

    private String[] mResolvedInRelease;

    private String[] mTags;

    /**
     * @see ActionForm#reset(ActionMapping,HttpServletRequest)
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls reset before copying request parameters into the form, and a browser does
        // not send an unchecked box. Clearing each flag to false here is what makes an unchecked
        // box read as false afterwards.
        setSearchText("");
        setInTitle(false);
        setInDescription(false);
        setInAllTextFields(false);
        setInComments(false);
        setInAttachments(false);
        setArtifactId("");
        setSubmittedBefore(null);
        setSubmittedAfter(null);
        setLastModifiedBefore(null);
        setLastModifiedAfter(null);
        // A fresh map is built rather than clearing the old one, so a map handed out earlier by
        // getFieldSelectionsMap keeps its entries.
        mFieldSelections = new HashMap();
        // Some multi-select lists reset to an empty array and others to null. containsData treats
        // both as no selection, but callers of the getters see the difference.
        setPriorities(new String[0]);
        setStatusTypes(null);
        setSubmittedBy(new String[0]);
        setAssignedTo(new String[0]);
        setPlanningFolder((String) null);
        setPlanningFolderPath(null);
        setPlanningFolderRecursion(false);
        setTeam(null);
        setTeamRecursion(false);
        setSavedSearchList(new String[0]);

        setSubmittedDateOption(null);
        setLastModifiedDateOption(null);
        setSubmittedNumberOfPeriods(null);
        setLastModifiedNumberOfPeriods(null);
        setSubmittedPeriods(null);
        setLastModifiedPeriods(null);
        setSubmittedPeriodOption(null);
        setLastModifiedPeriodOption(null);
        setReportedInRelease(null);
        setResolvedInRelease(null);
        setTags(null);
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public boolean isInTitle() {
        return mInTitle;
    }

    public void setInTitle(boolean inTitle) {
        mInTitle = inTitle;
    }

    public boolean isInDescription() {
        return mInDescription;
    }

    public void setInDescription(boolean inDescription) {
        mInDescription = inDescription;
    }

    public boolean isInComments() {
        return mInComments;
    }

    public void setInComments(boolean inComments) {
        mInComments = inComments;
    }

    public boolean isInAttachments() {
        return mInAttachments;
    }

    public void setInAttachments(boolean inAttachments) {
        mInAttachments = inAttachments;
    }

    public boolean isInAllTextFields() {
        return mInAllTextFields;
    }

    public void setInAllTextFields(boolean inAllTextFields) {
        mInAllTextFields = inAllTextFields;
    }

    public String getArtifactId() {
        return mArtifactId;
    }

    public void setArtifactId(String artifactId) {
        mArtifactId = artifactId;
    }

    public String getSubmittedBefore() {
        return mSubmittedBefore;
    }

    public void setSubmittedBefore(String submittedBefore) {
        mSubmittedBefore = submittedBefore;
    }

    public String getSubmittedAfter() {
        return mSubmittedAfter;
    }

    public void setSubmittedAfter(String submittedAfter) {
        mSubmittedAfter = submittedAfter;
    }

    public String getLastModifiedBefore() {
        return mLastModifiedBefore;
    }

    public void setLastModifiedBefore(String lastModifiedBefore) {
        mLastModifiedBefore = lastModifiedBefore;
    }

    public String getLastModifiedAfter() {
        return mLastModifiedAfter;
    }

    public void setLastModifiedAfter(String lastModifiedAfter) {
        mLastModifiedAfter = lastModifiedAfter;
    }

    /**
     * Returns null when the field has no entry. The returned array is the stored one, so changing
     * it changes the form.
     */
    public String[] getFieldSelections(String fieldName) {
        return (String[]) mFieldSelections.get(fieldName);
    }

    /**
     * Test if any of the values in the given array of values exists. If not don't
     * add to the hashtable.
     */
    public void setFieldSelections(String fieldName, String[] fieldValues) {
        // An array whose values are all null or empty is not stored, and an entry already under
        // that name is left as it was rather than removed. For example, {"", null} leaves the map
        // unchanged, while {"", "High"} stores the whole array, empty string included.
        if (someRealValue(fieldValues)) {
            mFieldSelections.put(fieldName, fieldValues);
        }
    }

    /**
     * Returns true at the first element that is neither null nor the empty string; a zero-length
     * array gives false.
     */
    private boolean someRealValue(String[] fieldValues) {
        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i] != null && !"".equals(fieldValues[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the two-slot entry on first use and fills only the from slot, so a to value set
     * earlier under the same name is kept. An empty value changes nothing, while a null value
     * still creates the entry and writes null into the slot.
     */
    public void setDateFieldRangeFrom(String fieldName, String fieldValue) {
        if (!"".equals(fieldValue)) {
            if (!mFieldSelections.containsKey(fieldName)) {
                mFieldSelections.put(fieldName, new String[2]);
            }
            String[] dateRange = (String[]) mFieldSelections.get(fieldName);
            dateRange[0] = fieldValue;
        }
    }

    /**
     * Mirrors setDateFieldRangeFrom for the to slot at index 1, so the two calls may come in
     * either order.
     */
    public void setDateFieldRangeTo(String fieldName, String fieldValue) {
        if (!"".equals(fieldValue)) {
            if (!mFieldSelections.containsKey(fieldName)) {
                mFieldSelections.put(fieldName, new String[2]);
            }
            String[] dateRange = (String[]) mFieldSelections.get(fieldName);
            dateRange[1] = fieldValue;
        }
    }

    /**
     * Returns null unless the stored array has exactly two slots, so selections of any other
     * length are never read as a range. A two-value selection stored through setFieldSelections,
     * such as {"a", "b"}, does read back "a" here.
     */
    public String getDateFieldRangeFrom(String fieldName) {
        String[] dateRange = (String[]) mFieldSelections.get(fieldName);
        if (dateRange != null && dateRange.length == 2) {
            return dateRange[0];
        } else {
            return null;
        }
    }

    /**
     * Applies the same two-slot check as getDateFieldRangeFrom and reads index 1.
     */
    public String getDateFieldRangeTo(String fieldName) {
        String[] dateRange = (String[]) mFieldSelections.get(fieldName);
        if (dateRange != null && dateRange.length == 2) {
            return dateRange[1];
        } else {
            return null;
        }
    }

    /**
     * Returns the live map itself, not a copy; loadFromForm walks it on the source form.
     */
    public Map getFieldSelectionsMap() {
        return mFieldSelections;
    }

    public String[] getPriorities() {
        return mPriorities;
    }

    public void setPriorities(String[] priorities) {
        mPriorities = priorities;
    }

    public String[] getStatusTypes() {
        return mStatusTypes;
    }

    public void setStatusTypes(String[] statusTypes) {
        mStatusTypes = statusTypes;
    }

    public String[] getSubmittedBy() {
        return mSubmittedBy;
    }

    public void setSubmittedBy(String[] submittedBy) {
        mSubmittedBy = submittedBy;
    }

    public String[] getAssignedTo() {
        return mAssignedTo;
    }

    public void setAssignedTo(String[] assignedTo) {
        mAssignedTo = assignedTo;
    }

    public String getPlanningFolderPath() {
        return mPlanningFolderPath;
    }

    public void setPlanningFolderPath(String planningFolderPath) {
        mPlanningFolderPath = planningFolderPath;
    }

    public String getPlanningFolder() {
        return mPlanningFolder;
    }

    public void setPlanningFolder(String planningFolder) {
        mPlanningFolder = planningFolder;
    }

    public boolean getPlanningFolderRecursion() {
        return mPlanningFolderRecursion;
    }

    public void setPlanningFolderRecursion(boolean planningFolderRecursion) {
        mPlanningFolderRecursion = planningFolderRecursion;
    }

    public String getTeam() {
        return mTeam;
    }

    public void setTeam(String team) {
        mTeam = team;
    }

    public boolean getTeamRecursion() {
        return mTeamRecursion;
    }

    public void setTeamRecursion(boolean teamRecursion) {
        mTeamRecursion = teamRecursion;
    }

    public String[] getSavedSearchList() {
        return mSavedSearchList;
    }

    public String getSearchId() {
        return mSearchId;
    }

    public void setSearchId(String searchId) {
        mSearchId = searchId;
    }

    public void setSavedSearchList(String[] savedSearchList) {
        mSavedSearchList = savedSearchList;
    }

    /**
     * The argument must be a SearchTrackerForm or the cast throws ClassCastException. Arrays are
     * assigned rather than copied, so both forms share them afterwards. The saved-search list and
     * the search id are not copied.
     */
    protected void loadFromForm(AbstractSearchForm form) {
        SearchTrackerForm submittedForm = (SearchTrackerForm) form;
        setArtifactId(submittedForm.getArtifactId());
        setInAllTextFields(submittedForm.isInAllTextFields());
        setInAttachments(submittedForm.isInAttachments());
        setInComments(submittedForm.isInComments());
        setInDescription(submittedForm.isInDescription());
        setInTitle(submittedForm.isInTitle());
        setLastModifiedBefore(submittedForm.getLastModifiedBefore());
        setLastModifiedAfter(submittedForm.getLastModifiedAfter());
        setPriorities(submittedForm.getPriorities());
        setStatusTypes(submittedForm.getStatusTypes());
        setSearchText(submittedForm.getSearchText());
        setSubmittedBefore(submittedForm.getSubmittedBefore());
        setSubmittedAfter(submittedForm.getSubmittedAfter());
        setSubmittedBy(submittedForm.getSubmittedBy());
        setAssignedTo(submittedForm.getAssignedTo());
        setTeam(submittedForm.getTeam());
        setTeamRecursion(submittedForm.getTeamRecursion());
        setPlanningFolder(submittedForm.getPlanningFolder());
        setPlanningFolderPath(submittedForm.getPlanningFolderPath());
        setPlanningFolderRecursion(submittedForm.getPlanningFolderRecursion());
        setSubmittedDateOption(submittedForm.getSubmittedDateOption());
        setLastModifiedDateOption(submittedForm.getLastModifiedDateOption());
        setSubmittedNumberOfPeriods(submittedForm.getSubmittedNumberOfPeriods());
        setLastModifiedNumberOfPeriods(submittedForm.getLastModifiedNumberOfPeriods());
        setSubmittedPeriods(submittedForm.getSubmittedPeriods());
        setLastModifiedPeriods(submittedForm.getLastModifiedPeriods());
        setSubmittedPeriodOption(submittedForm.getSubmittedPeriodOption());
        setLastModifiedPeriodOption(submittedForm.getLastModifiedPeriodOption());
        setTags(submittedForm.getTags());
        setReportedInRelease(submittedForm.getReportedInRelease());
        setResolvedInRelease(submittedForm.getResolvedInRelease());

        // Per-field entries are merged into this form's map through setFieldSelections, so entries
        // already present stay unless replaced. A source entry whose values are all null or empty,
        // such as a date range with both slots null, is dropped. Kept arrays are shared, so a
        // later range setter on either form writes into both.
        Map fieldSelections = submittedForm.getFieldSelectionsMap();
        if (fieldSelections != null) {
            for (Iterator it = fieldSelections.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                setFieldSelections((String) entry.getKey(), (String[]) entry.getValue());
            }
        }
    }

    /**
     * Because && binds tighter than ||, each null-and-length pair forms one test; for example,
     * mPriorities of length 0 adds nothing. The saved-search list counts only when its first
     * element is not the empty string, and the text and date strings are judged by the inherited
     * empty check. Team, the recursion flags, tags, release selections and the search id play no
     * part in the result.
     */
    protected boolean containsData() {
        return mInAllTextFields
                || mInAttachments
                || mInComments
                || mInDescription
                || mInTitle
                || !empty(mArtifactId)
                || !empty(mLastModifiedBefore)
                || !empty(mLastModifiedAfter)
                || !empty(mSearchText)
                || !empty(mSubmittedBefore)
                || !empty(mSubmittedAfter)
                || mFieldSelections != null
                && mFieldSelections.size() > 0 || mPriorities != null
                && mPriorities.length > 0 || mStatusTypes != null
                && mStatusTypes.length > 0 || mSubmittedBy != null
                && mSubmittedBy.length > 0 || mAssignedTo != null
                && mAssignedTo.length > 0 || !empty(mPlanningFolder)
                || !empty(mPlanningFolderPath) || mSavedSearchList != null
                && mSavedSearchList.length > 0
                && !mSavedSearchList[0].equals("") || !empty(mSubmittedDateOption)
                || !empty(mLastModifiedDateOption) || !empty(mSubmittedPeriodOption) || !empty(mLastModifiedPeriodOption)
                || !empty(mSubmittedNumberOfPeriods) || !empty(mLastModifiedNumberOfPeriods)
                || !empty(mSubmittedPeriods) || !empty(mLastModifiedPeriods);
    }

    public String getSubmittedDateOption() {
        return mSubmittedDateOption;
    }

    public void setSubmittedDateOption(String submittedDateOption) {
        mSubmittedDateOption = submittedDateOption;
    }

    public String getLastModifiedDateOption() {
        return mLastModifiedDateOption;
    }

    public void setLastModifiedDateOption(String lastModifiedDateOption) {
        mLastModifiedDateOption = lastModifiedDateOption;
    }

    public String getLastModifiedNumberOfPeriods() {
        return mLastModifiedNumberOfPeriods;
    }

    public void setLastModifiedNumberOfPeriods(String lastModifiedNumberOfPeriods) {
        mLastModifiedNumberOfPeriods = lastModifiedNumberOfPeriods;
    }

    public String getSubmittedNumberOfPeriods() {
        return mSubmittedNumberOfPeriods;
    }

    public void setSubmittedNumberOfPeriods(String submittedNumberOfPeriods) {
        mSubmittedNumberOfPeriods = submittedNumberOfPeriods;
    }

    public String getSubmittedPeriods() {
        return mSubmittedPeriods;
    }

    public void setSubmittedPeriods(String submittedPeriods) {
        mSubmittedPeriods = submittedPeriods;
    }

    public String getLastModifiedPeriods() {
        return mLastModifiedPeriods;
    }

    public void setLastModifiedPeriods(String lastModifiedPeriods) {
        mLastModifiedPeriods = lastModifiedPeriods;
    }

    public String getSubmittedPeriodOption() {
        return mSubmittedPeriodOption;
    }

    public void setSubmittedPeriodOption(String submittedPeriodOption) {
        mSubmittedPeriodOption = submittedPeriodOption;
    }

    public String getLastModifiedPeriodOption() {
        return mLastModifiedPeriodOption;
    }

    public void setLastModifiedPeriodOption(String lastModifiedPeriodOption) {
        mLastModifiedPeriodOption = lastModifiedPeriodOption;
    }

    /**
     * Stored by reference; reset sets it to null and loadFromForm copies it from the source form.
     */
    public void setReportedInRelease(String[] selections) {
        mReportedInRelease = selections;
    }

    public String[] getReportedInRelease() {
        return mReportedInRelease;
    }

    public void setResolvedInRelease(String[] selections) {
        mResolvedInRelease = selections;
    }

    public String[] getResolvedInRelease() {
        return mResolvedInRelease;
    }

    public String[] getTags() {
        return mTags;
    }

    public void setTags(String[] tags) {
        mTags = tags;
    }

}
