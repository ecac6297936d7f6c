package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Handles form logic for the broadcast message form
 */
public class BroadcastMessageForm extends SfValidatorForm {

    private static final long serialVersionUID = -7550968469372550599L;

    private String mBroadcastMessage;

    /**
     * A Boolean because the action clears it to null. The action also unboxes it, so a submit must
     * leave it non-null.
     */
    private Boolean mCanBeHidden;

    /*
     * (non-Javadoc)
     * @see
     * com.jalvinex.sf.client.common.validator.SfValidatorForm
     * #validate(org
     * .apache.struts.action.ActionMapping,
     * javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ActionErrors validate(ActionMapping actionMapping,
        HttpServletRequest httpServletRequest) {
        // nothing to validate
        return null;
    }

    /**
     * @return a string
     */
    public String getBroadcastMessage() {
        return mBroadcastMessage;
    }

    /**
     * @param broadCastMessage a string
     */
    public void setBroadcastMessage(String broadCastMessage) {
        mBroadcastMessage = broadCastMessage;
    }

    /**
     * @return whether the message can be hidden
     */
    public Boolean getCanBeHidden() {
        return mCanBeHidden;
    }

    /**
     * @param canBeHidden whether the message can be hidden
     */
    public void setCanBeHidden(Boolean canBeHidden) {
        mCanBeHidden = canBeHidden;
    }

    /*
     * @see com.jalvinex.sf.client.common.validator.SfValidatorForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping,
        HttpServletRequest request) {
        setBroadcastMessage(null);
        // Reset to false because an unchecked HTML checkbox is not submitted at all. The value
        // would otherwise stay null or keep its old value.
        setCanBeHidden(false);
    }
}
