package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for adding dependencies - gets the direction of the dependency and the associated objects.
 */
public class AddDependencyForm extends SfValidatorForm {
    private static final long serialVersionUID = 4476566970532012797L;
    /**
     * Ids picked from the history box. The comma/space separated text below is read only when the
     * id source is the ID box.
     */
    private String[] mAssociationIds;
    private String mAssociationIdString;
    private String mIdSource;
    /**
     * Compared only with AddDependencyAction.DEPENDENCY_PREDECESSOR, so any other value, including
     * null, acts as successor.
     */
    private String mType;

    public AddDependencyForm() {
        super();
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

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Reset bean properties to their default state, as needed.
     * This method is called before the properties are repopulated by the controller.
     *
     * @param mapping The mapping used to select this instance
     * @param request The servlet request we are processing
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        // Clears values left from an earlier popup step before the new request populates the form.
        setAssociationIds(null);
        setAssociationIdString(null);
        setType(null);
        //default to the history box as the id source
        setIdSource(AddDependencyAction.SOURCE_HISTORY_BOX);
    }
}
