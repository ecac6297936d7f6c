package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the user resource cache administration popup: the maximum cache size asked for.
 *
 * @see AdminUserResourceCacheAction
 */
public class AdminUserResourceCacheForm extends SfValidatorForm {

    private static final long serialVersionUID = -7027424632813962614L;

    private int mMaxSize;

    public int getMaxSize() {
        return mMaxSize;
    }

    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }

    /**
     * Resets the size to 0, which the action treats as "no size given".
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setMaxSize(0);
    }
}
