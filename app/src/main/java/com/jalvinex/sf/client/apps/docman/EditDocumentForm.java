package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.types.ValueMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form for editing a document. createOption selects whether the content comes from the file, the
 * text or the URL field.
 */
public class EditDocumentForm extends SfValidatorForm {

    private static final long serialVersionUID = -3767804437156160737L;

    private String mCreateOption;

    /**
     * FROM_FILE, FROM_TEXT and FROM_URL are the values used for mCreateOption; reset() selects
     * FROM_FILE.
     */
    public static final String FROM_FILE = "fromFile";

    public static final String FROM_TEXT = "fromText";

    public static final String FROM_URL = "fromUrl";

    private FormFile mFile;

    private String mTextContent;

    private String mUrlContent;

    private String mTitle;

    private String mDescription;

    private String mStatus;

    private String mVersionComment;

    /**
     * reset() does not touch mVersion, mLocked, mAssociation or mAssociationComment, so they keep
     * whatever was last set on this instance.
     */
    private int mVersion;

    private String mEncoding;

    private boolean mLocked;

    private boolean mIsDownloadRestricted;

    private boolean mAllowForceUnlock;

    private String mAssociation;

    private String mAssociationComment;

    /**
     * This is null until reset() or setFlexFieldsMap() runs, and every flex field method
     * dereferences it.
     */
    private ValueMap mFlexFields;

    /**
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls this before populating the form from the request. Each field cleared here
        // starts from null, false, FROM_FILE or an empty flex field map.
        setFile(null);
        setTextContent(null);
        setUrlContent(null);
        setTitle(null);
        setDescription(null);
        setStatus(null);
        setVersionComment(null);
        setEncoding(null);
        setCreateOption(FROM_FILE);
        setDownloadRestricted(false);
        setAllowForceUnlock(false);
        setFlexFieldsMap(new ValueMap());
    }

    /**
     * @return Returns the createOption.
     */
    public String getCreateOption() {
        return mCreateOption;
    }

    /**
     * @param createOption
     *            The createOption to set.
     */
    public void setCreateOption(String createOption) {
        mCreateOption = createOption;
    }

    /**
     * @return Returns the textContent.
     */
    public String getTextContent() {
        return mTextContent;
    }

    /**
     * @param textContent
     *            The textContent to set.
     */
    public void setTextContent(String textContent) {
        mTextContent = textContent;
    }

    /**
     * @return Returns the urlContent.
     */
    public String getUrlContent() {
        return mUrlContent;
    }

    /**
     * @param urlContent
     *            The urlContent to set.
     */
    public void setUrlContent(String urlContent) {
        mUrlContent = urlContent;
    }

    /**
     * @return Returns the file.
     */
    public FormFile getFile() {
        return mFile;
    }

    /**
     * @param file
     *            The file to set.
     */
    public void setFile(FormFile file) {
        mFile = file;
    }

    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title
     *            The title to set.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description
     *            The description to set.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return Returns the status.
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status
     *            The status to set.
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return Returns the versionComment.
     */
    public String getVersionComment() {
        return mVersionComment;
    }

    /**
     * @param versionComment
     *            The versionComment to set.
     */
    public void setVersionComment(String versionComment) {
        mVersionComment = versionComment;
    }

    /**
     * @return Returns the version.
     */
    @Override
    public int getVersion() {
        return mVersion;
    }

    /**
     * @param version
     *            The version to set.
     */
    @Override
    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @param encoding
     *            The encoding to set.
     */
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    /**
     * @return Returns the encoding.
     */
    public String getEncoding() {
        return mEncoding;
    }

    /**
     * @return Returns the locked.
     */
    public boolean isLocked() {
        return mLocked;
    }

    /**
     * @return Returns the download restricted flag.
     */
    public boolean getDownloadRestricted() {
        return mIsDownloadRestricted;
    }

    /**
     * @param downloadRestricted
     *            The download restricted flag.
     */
    public void setDownloadRestricted(boolean downloadRestricted) {
        mIsDownloadRestricted = downloadRestricted;
    }

    /**
     * Returns true if current user can force unlock this document in its current status.
     * 
     * @return allowForceUnlock
     */
    public boolean getAllowForceUnlock() {
        return mAllowForceUnlock;
    }

    /**
     * Sets the mAllowForceUnlock to allow the current user to force unlocks this document in its current status.
     * <p>
     * If the current user can force unlock this document.
     * 
     * @param allowForceUnlock
     */
    public void setAllowForceUnlock(boolean allowForceUnlock) {
        mAllowForceUnlock = allowForceUnlock;
    }

    /**
     * @param association
     *            The association to set.
     */
    public void setAssociation(String association) {
        mAssociation = association;
    }

    /**
     * @return Returns the association.
     */
    public String getAssociation() {
        return mAssociation;
    }

    /**
     * @param locked
     *            The locked to set.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    /**
     * @return Returns the associationComment.
     */
    public String getAssociationComment() {
        return mAssociationComment;
    }

    /**
     * @param associationComment
     *            The associationComment to set.
     */
    public void setAssociationComment(String associationComment) {
        mAssociationComment = associationComment;
    }

    /**
     * Stores a single value as a one-element array, so getFlexFields returns {fieldValue} and
     * getFlexFieldValue returns fieldValue.
     */
    public void setFlexFieldValue(String fieldId, String fieldValue) {
        mFlexFields.putValues(fieldId, new String[] {fieldValue});
    }

    public String getFlexFieldValue(String fieldId) {
        // Values are stored as String arrays by putValues. An absent field or an empty array gives
        // null; otherwise the first value is returned.
        String[] values = (String[]) mFlexFields.get(fieldId);
        if (values != null && values.length >= 1) {
            return values[0];
        }
        return null;
    }

    public String[] getFlexFields(String fieldId) {
        // Returns null for a field that was never set.
        return (String[]) mFlexFields.get(fieldId);
    }

    public void setFlexFields(String fieldId, String[] values) {
        mFlexFields.putValues(fieldId, values);
    }

    public ValueMap getFlexFieldsMap() {
        return mFlexFields;
    }

    public void setFlexFieldsMap(ValueMap flexFields) {
        mFlexFields = flexFields;
    }
}
