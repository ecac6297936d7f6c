/*
 * Holds the task search form as a Struts form bean: search text and the fields it applies to, task
 * id, four date bounds kept as raw strings, comma-separated user lists, and multi-select arrays
 * for status, priority and task groups. SearchTasksAction reads these values to build its filters.
 * reset clears the text and dates and turns the three text-field checkboxes on only when the
 * request is not a submission. loadFromForm copies every field from another instance, and
 * containsData reports whether any field holds something.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.struts.AbstractSearchForm;
import com.jalvinex.sf.client.struts.RequestProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Description: ActionForm for tasks search view
 */
public class SearchTasksForm extends AbstractSearchForm {
    private static final long serialVersionUID = 8637528811660691621L;
    /**
     * Text searched in the fields whose flags below are true.
     */
    private String mSearchText;
    private boolean mInTitle;
    private boolean mInDescription;
    private boolean mInProgress;
    private String mTaskId;
    private String mStartDateAfter;
    private String mStartDateBefore;
    private String mEndDateAfter;
    private String mEndDateBefore;
    /**
     * Comma-separated user values that the action splits and resolves to usernames; mCreatedBy has
     * the same format.
     */
    private String mAssignedTo;
    private String mCreatedBy;
    /**
     * Selected dropdown values, which can include the "any" and "-" markers that the action treats
     * specially; mPriority and mTaskGroups hold the same kind of values.
     */
    private String[] mStatus;
    private String[] mPriority;
    private String[] mTaskGroups;

    public SearchTasksForm() {
    }

    /**
     * Clears only the search text and the four date fields. Task id, users and the dropdown arrays
     * are not cleared here. On a request that is not a submission, all three checkboxes are set to
     * true, so the first view searches titles, descriptions and progress. On a submission, the
     * flags are left unchanged by this method.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setSearchText(null);

        if (!RequestProcessor.isSubmitted(httpServletRequest)) {
            setInTitle(true);
            setInDescription(true);
            setInProgress(true);
        }

        setStartDateAfter(null);
        setStartDateBefore(null);
        setEndDateAfter(null);
        setEndDateBefore(null);
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String pSearchText) {
        mSearchText = pSearchText;
    }

    public boolean isInTitle() {
        return mInTitle;
    }

    public void setInTitle(boolean pInTitle) {
        mInTitle = pInTitle;
    }

    public boolean isInDescription() {
        return mInDescription;
    }

    public void setInDescription(boolean pInDescription) {
        mInDescription = pInDescription;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void setInProgress(boolean pInProgress) {
        mInProgress = pInProgress;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        mTaskId = taskId;
    }

    public String getStartDateAfter() {
        return mStartDateAfter;
    }

    public void setStartDateAfter(String startDateAfter) {
        mStartDateAfter = startDateAfter;
    }

    public String getStartDateBefore() {
        return mStartDateBefore;
    }

    public void setStartDateBefore(String startDateBefore) {
        mStartDateBefore = startDateBefore;
    }

    public String getEndDateAfter() {
        return mEndDateAfter;
    }

    public void setEndDateAfter(String endDateAfter) {
        mEndDateAfter = endDateAfter;
    }

    public String getEndDateBefore() {
        return mEndDateBefore;
    }

    public void setEndDateBefore(String endDateBefore) {
        mEndDateBefore = endDateBefore;
    }

    public String getAssignedTo() {
        return mAssignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        mAssignedTo = assignedTo;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public String[] getStatus() {
        return mStatus;
    }

    public void setStatus(String[] status) {
        mStatus = status;
    }

    public String[] getPriority() {
        return mPriority;
    }

    public void setPriority(String[] priority) {
        mPriority = priority;
    }

    public String[] getTaskGroups() {
        return mTaskGroups;
    }

    public void setTaskGroups(String[] taskGroups) {
        mTaskGroups = taskGroups;
    }

    /**
     * The argument must be a SearchTasksForm, or the cast throws ClassCastException. All fourteen
     * fields are copied as references, so the arrays are shared with the source form.
     */
    protected void loadFromForm(AbstractSearchForm abstractForm) {
        SearchTasksForm form = (SearchTasksForm) abstractForm;
        setAssignedTo(form.getAssignedTo());
        setCreatedBy(form.getCreatedBy());
        setEndDateAfter(form.getEndDateAfter());
        setEndDateBefore(form.getEndDateBefore());
        setInDescription(form.isInDescription());
        setInProgress(form.isInProgress());
        setInTitle(form.isInTitle());
        setPriority(form.getPriority());
        setSearchText(form.getSearchText());
        setStartDateAfter(form.getStartDateAfter());
        setStartDateBefore(form.getStartDateBefore());
        setStatus(form.getStatus());
        setTaskGroups(form.getTaskGroups());
        setTaskId(form.getTaskId());
    }

    /**
     * Any one true checkbox counts as data. After reset on a request that is not a submission, all
     * three flags are true, so this returns true even when no criteria are filled in. Arrays count
     * only when they are non-null and non-empty.
     */
    protected boolean containsData() {
        return (mInDescription || mInProgress || mInTitle || !empty(mAssignedTo)
                || !empty(mCreatedBy) || !empty(mEndDateAfter) || !empty(mEndDateBefore)
                || !empty(mSearchText) || !empty(mStartDateAfter) || !empty(mStartDateBefore)
                || !empty(mTaskId) || (mPriority != null && mPriority.length > 0)
                || (mStatus != null && mStatus.length > 0)
                || (mTaskGroups != null && mTaskGroups.length > 0));
    }
}
