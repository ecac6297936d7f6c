package com.jalvinex.sf.client.apps.tracker;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This class takes the data from the form and places it into member variables
 *
 */
public class CreateArtifactDependencyForm extends CreateArtifactForm {

    /**
     * Fixed so serialized instances stay compatible while the class shape does not change.
     */
    private static final long serialVersionUID = -4185104703155226878L;
    /**
     * The members of the objects have the following meaning: comment - The comment added to the dependency file -
     * Indicates if the user wants to add a file to the comment associated with the new dependency newDependencyType -
     * What is the type of relationship between this artifact and the dependent one.
     * mDescription - The description of the artifact.
     */
    private String mComment;
    private FormFile mFile;
    private String mResolvedReleasePath;
    private String mNewDependencyType;
    /**
     * Overrides the parent's description accessors. getDescription returns only this field, so a
     * description held by the parent class is not seen through it.
     */
    private String mDescription;

    /**
     * Reset all properties to their default values. Called before the properties are set.
     *
     * @param actionMapping   The ActionMapping used to select this instance
     * @param httpServletRequest The HTTP request we are processing
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Only delegates. Comment, file, release path, dependency type and description are not
        // cleared here, so each keeps its value until its setter is called again.
        super.reset(actionMapping, httpServletRequest);
    }

    /**
     * Returns the description of the artifact.
     * @return The description of the artifact.
     * @see com.jalvinex.sf.client.apps.tracker.CreateArtifactForm#getDescription()
     */
    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description of the artifact.
     * @param description The description of the artifact field.
     * @see com.jalvinex.sf.client.apps.tracker.CreateArtifactForm#setDescription(java.lang.String)
     */
    @Override
    public void setDescription(String description) {
        mDescription = description;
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

    public FormFile getFile() {
        return mFile;
    }

    public void setFile(FormFile file) {
        mFile = file;
    }

    public String getNewDependencyType() {
        return mNewDependencyType;
    }

    public void setNewDependencyType(String newDependency) {
        mNewDependencyType = newDependency;
    }
}
