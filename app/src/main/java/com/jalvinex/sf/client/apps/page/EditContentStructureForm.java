/*
 * Form bean holding the page order value for the content structure editor; reset clears it to an
 * empty string so each request starts without an earlier value.
 */
package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class EditContentStructureForm extends SfValidatorForm {

    private static final long serialVersionUID = 4662502959632184019L;

    private String mPageOrder;

    public String getPageOrder() {
        return mPageOrder;
    }

    public void setPageOrder(String pageOrder) {
        mPageOrder = pageOrder;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        // Struts calls reset before populating the form, so a request that omits the field sees ""
        // rather than the previous value.
        setPageOrder("");
    }
}
