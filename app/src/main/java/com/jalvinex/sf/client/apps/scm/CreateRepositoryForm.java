/*
 * Struts form bean for the create-repository page. The create action reads the name, title,
 * description, system id and flags from it, and passes the whole form to the repository parameter
 * builder. It also sets defaults on a fresh form. reset clears the text fields, the three
 * commit-id flags and the LFS enable, size and unit, and puts the category back to "default". It
 * leaves hide-monitoring, search, history protection, LFS type and the custom category as they
 * were.
 */
package com.jalvinex.sf.client.apps.scm;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreateRepositoryForm extends SfValidatorForm {

	private static final long serialVersionUID = 4176208661496251032L;
	private String mRepositoryName;
	private String mTitle;
	/**
	 * Null means no system has been chosen yet. The action then either preselects the only
	 * available system or shows the page without one.
	 */
	private String mSystemId;
	private String mDescription;
	private String mComment;
	private boolean mIdRequiredOnCommit;
	private boolean mIdRequiredInOpenState;
	private boolean mIdOwnedByCommitter;
	private boolean mHideMonitoringDetails;
	/**
	 * Both start false. The action turns them on for a form that has not been submitted, and
	 * history protection is forced on at submit when the adapter enforces it.
	 */
	private boolean mSearchEnabled;
	private boolean mProtectHistory;

	/**
	 * The LFS values are kept as strings exactly as the page posts them; no parsing or unit
	 * conversion happens here.
	 */
	private String mGitLfsEnabled;
	private String mGitLfsType;
	private String mGitLfsSize;
	private String mGitLfsSizeByte;
	
	/**
	 * Starts as "default", and reset restores that value rather than null.
	 */
	private String mRepositoryCategory = "default";
	/**
	 * Also used as the argument of the invalid-parameter message when creation fails with an
	 * IllegalArgumentException.
	 */
	private String mCustomRepositoryCategory;  

	/**
	 * Resets the data in the form before it is handed to the page.
	 */
	@Override
	public void reset(ActionMapping actionMapping,
			HttpServletRequest httpServletRequest) {
		// The category is reset to "default" rather than null, so the page again shows the default
		// choice after a failed creation clears the form.
		setRepositoryName(null);
		setSystemId(null);
		setTitle(null);
		setDescription(null);
		setComment(null);
		setIdRequiredOnCommit(false);
		setIdRequiredInOpenState(false);
		setIdOwnedByCommitter(false);
		setGitLfsEnabled(null);
		setGitLfsSize(null);
		setGitLfsSizeByte(null);
		setRepositoryCategory("default");
	}

	public void setSystemId(String systemId) {
		this.mSystemId = systemId;
	}

	public String getSystemId() {
		return mSystemId;
	}

	public String getRepositoryName() {
		return mRepositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.mRepositoryName = repositoryName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		this.mComment = comment;
	}

	public void setIdRequiredOnCommit(boolean reqIdOnCommit) {
		this.mIdRequiredOnCommit = reqIdOnCommit;

	}

	public boolean isIdRequiredOnCommit() {
		return mIdRequiredOnCommit;
	}
	
	public void setIdRequiredInOpenState(boolean idRequiredInOpenState) {
		this.mIdRequiredInOpenState = idRequiredInOpenState;
	}

	public boolean isIdRequiredInOpenState() {
		return mIdRequiredInOpenState;
	}

	public void setIdOwnedByCommitter(boolean idOwnedByCommitter) {
		this.mIdOwnedByCommitter = idOwnedByCommitter;

	}

	public boolean isIdOwnedByCommitter() {
		return mIdOwnedByCommitter;
	}

	public void setHideMonitoringDetails(boolean hideMonitoringDetails) {
		this.mHideMonitoringDetails = hideMonitoringDetails;

	}

	public boolean getHideMonitoringDetails() {
		return mHideMonitoringDetails;
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.mSearchEnabled = searchEnabled;
	}
	
	public boolean getSearchEnabled() {
		return mSearchEnabled;
	}

	public boolean isProtectHistory() {
		return mProtectHistory;
	}

	/**
	 * The parameter has the same name as the field, so the this qualifier is what makes the
	 * assignment reach the field.
	 */
	public void setProtectHistory(boolean mProtectHistory) {
		this.mProtectHistory = mProtectHistory;
	}

	/**
	 * Get the LFS storage type
	 */
	public String getGitLfsType() {
		return mGitLfsType;
	}

	public void setGitLfsType(String mGitLfsType) {
		this.mGitLfsType = mGitLfsType;
	}

	/**
	 * Get the maximum size of an LFS file that can be uploaded
	 */
	public String getGitLfsSize() {
		return mGitLfsSize;
	}

	public void setGitLfsSize(String mGitLfsSize) {
		this.mGitLfsSize = mGitLfsSize;
	}

	/**
	 * Get the unit of the LFS file size
	 */
	public String getGitLfsSizeByte() {
		return mGitLfsSizeByte;
	}

	public void setGitLfsSizeByte(String mGitLfsSizeByte) {
		this.mGitLfsSizeByte = mGitLfsSizeByte;
	}

	/**
	 * Check if LFS is enabled
	 */
	public String isGitLfsEnabled() {
		return mGitLfsEnabled;
	}

	public void setGitLfsEnabled(String mGitLfsEnabled) {
		this.mGitLfsEnabled = mGitLfsEnabled;
	}

	public String getRepositoryCategory() {
		return mRepositoryCategory;
	}

	public void setRepositoryCategory(String mRepositoryCategory) {
		this.mRepositoryCategory = mRepositoryCategory;
	}

	public String getCustomRepositoryCategory() {
		return mCustomRepositoryCategory;
	}

	public void setCustomRepositoryCategory(String mCustomRepositoryCategory) {
		this.mCustomRepositoryCategory = mCustomRepositoryCategory;
	}

}
