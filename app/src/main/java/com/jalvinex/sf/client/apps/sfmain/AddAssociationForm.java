/*
 * Carries the add-association popup's input between requests: typed IDs, IDs picked from the
 * recently viewed or edited lists, the chosen source and the description. The action reads
 * idSource to decide which of these fields to resolve into objects, and after each step it clears
 * the ID fields itself. Struts calls reset before filling the form from a request.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AddAssociationForm extends SfValidatorForm {

    private static final long serialVersionUID = 248970727720379860L;

    private String[] mAssociationIds;
    private String mAssociationIdString;
    /**
     * Holds "idBox", "recentlyEditedBox" or "recentlyViewedBox"; the action throws on any other
     * non-null value.
     */
    private String mIdSource;
    private String mDescription;
    private String[] mPlugAssociationIds;
    private String[] mConflictIds;
    private String[] mRecentlyViewedIds;
    private String[] mRecentlyEditedIds;

    public String[] getConflictIds() {
        return mConflictIds;
    }

    public void setConflictIds(String[] conflictIds) {
        mConflictIds = conflictIds;
    }

    public String[] getPlugAssociationIds() {
        return mPlugAssociationIds;
    }

    public void setPlugAssociationIds(String[] associationPlugId) {
        mPlugAssociationIds = associationPlugId;
    }

    public String[] getAssociationIds() {
        return mAssociationIds;
    }

    public void setAssociationIds(String[] associationId) {
        mAssociationIds = associationId;
    }

    public String getAssociationIdString() {
        return mAssociationIdString;
    }

    public void setAssociationIdString(String associationIdString) {
        mAssociationIdString = associationIdString;
    }

    public String getIdSource() {
        return mIdSource;
    }

    public void setIdSource(String idSource) {
        mIdSource = idSource;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String[] getRecentlyViewedIds() {
        return mRecentlyViewedIds;
    }

    public void setRecentlyViewedIds(String[] recentlyViewedIds) {
        mRecentlyViewedIds = recentlyViewedIds;
    }

    public String[] getRecentlyEditedIds() {
        return mRecentlyEditedIds;
    }

    public void setRecentlyEditedIds(String[] recentlyEditedIds) {
        mRecentlyEditedIds = recentlyEditedIds;
    }

    /**
     * Leaves associationIds, plugAssociationIds and conflictIds untouched. Because idSource is
     * nulled here, a request that sends no idSource makes the action resolve associationIds
     * instead of the typed string.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        setRecentlyEditedIds(null);
        setAssociationIdString(null);
        setDescription(null);
        setIdSource(null);
        setRecentlyViewedIds(null);
    }
}
