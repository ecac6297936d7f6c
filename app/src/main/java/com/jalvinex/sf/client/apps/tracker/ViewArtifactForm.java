/*
 * Holds the fields posted from the artifact view page on top of ArtifactForm: a comment, actual
 * effort with its unit, a resolved release path and a new dependency type. Struts fills it through
 * the getter and setter pairs and clears part of it in reset.
 */
package com.jalvinex.sf.client.apps.tracker;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ViewArtifactForm extends ArtifactForm {

    private static final long serialVersionUID = -6913545503244802721L;

    private String mComment;

    private int mActualEffort;

    private String mActualEffortUnit;

    private String mResolvedReleasePath;
    
    private String mNewDependencyType;

    /**
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls reset before populating the form, so the comment, effort, resolved release
        // path and follow link start blank on each request; the effort unit and new dependency
        // type are not cleared here.
        super.reset(actionMapping, httpServletRequest);
        setActualEffort(0);
        setResolvedReleasePath(null);
        setComment(null);
        setFollowLink(null);
    }

    public int getActualEffort() {
        return mActualEffort;
    }

    public void setActualEffort(int actualEffort) {
        mActualEffort = actualEffort;
    }

    public String getActualEffortUnit() {
        return mActualEffortUnit;
    }

    public void setActualEffortUnit(String actualEffortUnit) {
        mActualEffortUnit = actualEffortUnit;
    }

    public String getResolvedReleasePath() {
        return mResolvedReleasePath;
    }

    public void setResolvedReleasePath(String resolvedReleasePath) {
        mResolvedReleasePath = resolvedReleasePath;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

	public String getNewDependencyType() {
			return mNewDependencyType;
	}
		
	public void setNewDependencyType(String newDependency) {
			mNewDependencyType = newDependency;
	}
}
