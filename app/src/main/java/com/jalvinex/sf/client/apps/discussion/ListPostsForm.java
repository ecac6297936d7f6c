/*
 * Carries the page size and view style for ListPostsAction. reset sets 25 and "nested" before
 * Struts binds the request, so a request without those parameters gets them. The action treats a
 * page size of 1 as paging off and any style but "flat" as threaded.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form used by {@link ListPostsAction}.
 *
 */
public class ListPostsForm extends SfValidatorForm {

    private static final long serialVersionUID = -7709411128863089948L;

    private int mPageSize;

    private String mViewStyle;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        mPageSize = 25;
        mViewStyle = "nested";
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public void setViewStyle(String style) {
        mViewStyle = style;
    }

    public String getViewStyle() {
        return mViewStyle;
    }
}
