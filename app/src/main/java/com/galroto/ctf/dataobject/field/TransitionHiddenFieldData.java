package com.galroto.ctf.dataobject.field;

/**
 * This class encapsulates a field that is set to <code>hidden</code> in the context  of an
 * artifact transition on the artifact. For example, if a field is set to 'hidden' (which essentially
 * removes the field from a data-entry form) when a particular state transition occurs, that field would
 * be said to be hidden in the transition.
 */
public class TransitionHiddenFieldData {

    /**
     * Unlike TransitionRequiredFieldData, this class does not implement Serializable.
     */
    private String transitionId;
    private String hiddenField;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean isRequired;
    
    /**
     * @param transitionId the ID of the workflow transition
     * @param hiddenField the name of the hidden field
     * @param isRequired whether or not a supply of data to the hidden field is required in the transition
     */
    public TransitionHiddenFieldData(String transitionId, String hiddenField, Boolean isRequired) {
        // Nothing is checked; every argument, null included, is stored as given.
        this.transitionId = transitionId;
        this.hiddenField = hiddenField;
        this.isRequired = isRequired;
    }
    
    /**
     * Gets the transition Id.
     * @return the transition Id
     */
    public String getTransitionId() {
        return transitionId;
    }

    /**
     * Sets the transition ID.
     * @param transition the transition Id to set
     */
    public void setTransitionId(String transition) {
        this.transitionId = transition;
    }

    /**
     * Gets the name of the hidden field.
     * @return the hiddenField
     */
    public String getHiddenField() {
        return hiddenField;
    }

    /**
     * Sets the name of the hidden field.
     * @param hiddenField the hiddenField to set
     */
    public void setHiddenField(String hiddenField) {
        this.hiddenField = hiddenField;
    }

    /**
     * Gets whether or not a supply of data to the hidden field is required in the transition.
     * @return the isRequired
     */
    public Boolean isRequired() {
        // May return null. Using the result directly as a condition unboxes it and throws
        // NullPointerException.
        return isRequired;
    }

    /**
     * Sets whether or not a supply of data to the hidden field is required in the transition.
     * @param isRequired the isRequired to set
     */
    public void setRequired(Boolean isRequired) {
        // Passing null leaves the flag unset rather than false.
        this.isRequired = isRequired;
    }
    
}
