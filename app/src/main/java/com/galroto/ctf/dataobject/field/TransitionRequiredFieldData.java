package com.galroto.ctf.dataobject.field;

import java.io.Serializable;

/**
 * This class encapsulates a field that is set to 'required' in the context
 * of an artifact transition. For example, if a field is set to 'required' when
 * a particular state transition occurs, that dependency would be contained in
 * this data object.
 */
public class TransitionRequiredFieldData implements Serializable {

    /**
     * No serialVersionUID is declared, so the runtime derives one from the class shape. Changing
     * fields or methods makes earlier serialized forms fail to load.
     */
    private String transitionId;
    private String requiredField;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean isRequired;
    
    /**
     * Constructor
     * @param transitionId the ID of the workflow transition
     * @param requiredField the name of the required field
     * @param isRequired whether or not data to the required field is required in the transition
     */
    public TransitionRequiredFieldData(String transitionId, String requiredField, Boolean isRequired) {
        // Nothing is checked; every argument, null included, is stored as given.
        this.transitionId = transitionId;
        this.requiredField = requiredField;
        this.isRequired = isRequired;
    }
    
    /**
     * Gets the transition ID.
     * @return the transition ID
     */
    public String getTransitionId() {
        return transitionId;
    }

    /**
     * Sets the transition ID.
     * @param transition the transition ID
     */
    public void setTransitionId(String transition) {
        this.transitionId = transition;
    }

    /**
     * Gets the name of the required field.
     * @return the requiredField
     */
    public String getRequiredField() {
        return requiredField;
    }

    /**
     * Sets the name of the required field.
     * @param requiredField the requiredField to set
     */
    public void setRequiredField(String requiredField) {
        this.requiredField = requiredField;
    }

    /**
     * Gets whether or not data to the required field is required in the transition.
     * @return whether or not data to the required field is required in the transition
     */
    public Boolean isRequired() {
        // May return null. Unboxing it as a condition throws NullPointerException.
        return isRequired;
    }

    /**
     * Sets whether or not data to the required field is required in the transition.
     * @param required whether or not data to the required field is required in the transition
     */
    public void setRequired(Boolean required) {
        // Null is accepted and stored.
        this.isRequired = required;
    }
    
}
