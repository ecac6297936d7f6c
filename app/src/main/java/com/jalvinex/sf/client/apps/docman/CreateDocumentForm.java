/*
 * Form bean for the create-document page. It holds the content source chosen by the create option,
 * with the upload, text or URL that goes with it. It also holds the title, description, status and
 * version comment, the lock and download flags, an association with its comment, and flex field
 * values in a ValueMap keyed by field id. reset returns it to defaults: the file option, all flags
 * false, the text fields null and an empty flex map.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.types.ValueMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class CreateDocumentForm extends SfValidatorForm {
    private static final long serialVersionUID = 126706725338437978L;

    /**
     * Expected to hold one of the CREATE_FROM_* values below; reset sets it to CREATE_FROM_FILE,
     * so a form without an explicit choice is treated as a file upload.
     */
    private String mCreateOption;
    public static final String CREATE_FROM_FILE = "fromFile";
    public static final String CREATE_FROM_TEXT = "fromText";
    public static final String CREATE_FROM_URL = "fromUrl";
    private FormFile mFile;
    private String mTextContent;
    private String mUrlContent;
    private String mTitle;
    private String mDescription;
    private String mStatus;
    private String mVersionComment;
    private boolean mCreateLocked;
    private boolean mIsDownloadRestricted;
    private boolean mAllowForceUnlock;
    private String mAssociation;
    private String mAssociationComment;
    private String mPageId;
    /**
     * Must be non-null before any flex-field accessor is used, since each one dereferences it;
     * reset supplies a new empty map.
     */
    private ValueMap mFlexFields;

    public void reset(ActionMapping mapping, HttpServletRequest req) {
        setFile(null);
        setTextContent(null);
        setUrlContent(null);
        setTitle(null);
        setDescription(null);
        setStatus(null);
        setVersionComment(null);
        setCreateOption(CREATE_FROM_FILE);
        setCreateLocked(false);
        setDownloadRestricted(false);
        setAllowForceUnlock(false);
        setAssociation(null);
        setAssociationComment(null);
        // A fresh map on every reset keeps flex values from a previous submission from carrying
        // into the next one.
        setFlexFieldsMap(new ValueMap());
    }

    public String getCreateOption() { return mCreateOption; }
    public void setCreateOption(String createOption) { mCreateOption = createOption; }
    public String getTextContent() { return mTextContent; }
    public void setTextContent(String textContent) { mTextContent = textContent; }
    public String getUrlContent() { return mUrlContent; }
    public void setUrlContent(String urlContent) { mUrlContent = urlContent; }
    public FormFile getFile() { return mFile; }
    public void setFile(FormFile file) { mFile = file; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }
    public String getVersionComment() { return mVersionComment; }
    public void setVersionComment(String versionComment) { mVersionComment = versionComment; }
    public boolean getCreateLocked() { return mCreateLocked; }
    public void setCreateLocked(boolean createLocked) { mCreateLocked = createLocked; }
    public boolean getDownloadRestricted() { return mIsDownloadRestricted; }
    public void setDownloadRestricted(boolean downloadRestricted) { mIsDownloadRestricted = downloadRestricted; }
    public boolean getAllowForceUnlock() { return mAllowForceUnlock; }
    public void setAllowForceUnlock(boolean allowForceUnlock) { mAllowForceUnlock = allowForceUnlock; }
    public void setAssociation(String association) { mAssociation = association; }
    public String getAssociation() { return mAssociation; }
    public String getAssociationComment() { return mAssociationComment; }
    public void setAssociationComment(String associationComment) { mAssociationComment = associationComment; }
    public String getPageId() { return mPageId; }
    public void setPageId(String pageId) { mPageId = pageId; }
    /**
     * Wraps the single value in a one-element array, so getFlexFieldValue returns it unchanged,
     * and getFlexFields returns a one-element array.
     */
    public void setFlexFieldValue(String fieldId, String fieldValue) { mFlexFields.putValues(fieldId, new String[] {fieldValue});}
    /**
     * Returns the first stored value, or null when the field has no entry or an empty array.
     * Example: stored {"a", "b"} returns "a".
     */
    public String getFlexFieldValue(String fieldId) {
        String[] values = (String[])mFlexFields.get(fieldId);
        if (values == null || values.length < 1) {
            return null;
        }
        return values[0];
    }
    /**
     * Returns the stored array itself, or null when absent; the cast relies on values having been
     * put as String arrays through the setters above.
     */
    public String[] getFlexFields(String fieldId) { return (String[])mFlexFields.get(fieldId); }
    public void setFlexFields(String fieldId, String[] values) { mFlexFields.putValues(fieldId, values); }
    public ValueMap getFlexFieldsMap() { return mFlexFields; }
    public void setFlexFieldsMap(ValueMap flexFields) { mFlexFields = flexFields; }
}
