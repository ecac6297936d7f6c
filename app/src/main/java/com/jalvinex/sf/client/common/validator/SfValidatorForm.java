package com.jalvinex.sf.client.common.validator;

import com.jalvinex.sf.client.struts.RequestProcessor;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.ValidatorForm;

/**
 * This is has all the boiler plate to check the request to see if the form was submitted and only validate if the form was submitted. 
 *
 */
public class SfValidatorForm extends ValidatorForm {
    private static final long serialVersionUID = 8568531680034690663L;
    
    /**
     * version of the object being edited on the form; reset to -1 with the form.
     */
    private int mVersion;
    
    /**
     * @see org.apache.struts.validator.ValidatorForm #validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    public ActionErrors validate(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {

        /**
         * Only validate if the form was submitted.
         */
        if (!RequestProcessor.isSubmitted(httpServletRequest)) {
            // A null ActionErrors counts as no errors, so an unsubmitted request reaches the
            // action without validation messages.
            return null;
        }
        
        return super.validate(actionMapping, httpServletRequest);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * @see org.apache.struts.action.ActionForm #reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before it populates the form, so -1 stays only when the request
        // carries no version value.
        mVersion = -1;
        super.reset(mapping, request);
    }


}
