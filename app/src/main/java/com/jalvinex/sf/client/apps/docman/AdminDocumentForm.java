/*
 * Holds the submitted state of the document-folder admin page for AdminDocumentAction: the
 * selected field or layout GUID, the selected status, the comma-separated layout order, the
 * separator type and the default reviewers.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Struts form class for administering a document folder
 *
 */

public class AdminDocumentForm extends SfValidatorForm {

    private static final long serialVersionUID = 776077112202136900L;

    /**
     * GUID of the field or layout entry the user picked; the action resolves its kind through the
     * application registry.
     */
    private String mSelectedField;
    private String mSelectedFieldValue;
    private String mSelectedStatus;
    /**
     * Comma-separated layout GUIDs in the order the user arranged them; each position becomes that
     * entry's display order.
     */
    private String mFolderLayoutIds;
    /**
     * Also set by the action from the session value or the sectionSeparator default.
     */
    private String mSeparatorType;
    private String mRequiredReviewers;

    //- SfForm ---------------------------------------------------------------------------

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Clear out any selected field, status or reviewers.
        setSelectedField(null);
        setSelectedStatus(null);
        setRequiredReviewers(null);
        // Selected field, status and reviewers are cleared before the parent reset so an omitted
        // value reads as null, which the action treats as nothing selected; layout ids, separator
        // type and selected field value are not cleared here.
        super.reset(mapping, request);
    }

    //- Accessors -------------------------------------------------------------------------

    public String getFolderLayoutIds() {
        return mFolderLayoutIds;
    }

    public void setFolderLayoutIds(String folderLayoutIds) {
        mFolderLayoutIds = folderLayoutIds;
    }

    public String getSelectedField() {
        return mSelectedField;
    }

    public void setSelectedField(String selectedField) {
        mSelectedField = selectedField;
    }

    public String getSelectedFieldValue() {
        return mSelectedFieldValue;
    }

    public void setSelectedFieldValue(String selectedFieldValue) {
        this.mSelectedFieldValue = selectedFieldValue;
    }

    public String getSelectedStatus() {
        return mSelectedStatus;
    }

    public void setSelectedStatus(String selectedStatus) {
        this.mSelectedStatus = selectedStatus;
    }

    public String getSeparatorType() {
        return mSeparatorType;
    }

    public void setSeparatorType(String separatorType) {
        this.mSeparatorType = separatorType;
    }

    public String getRequiredReviewers() {
        return mRequiredReviewers;
    }

    public void setRequiredReviewers(String requiredReviewers) {
        this.mRequiredReviewers = requiredReviewers;
    }

}
