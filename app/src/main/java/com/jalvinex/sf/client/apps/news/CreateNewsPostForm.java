package com.jalvinex.sf.client.apps.news;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for creating or editing a news post: its title and body, and the id of the project
 * page the post was started from (null when it was not started from a page).
 *
 * @see CreateNewsPostAction
 * @see EditNewsPostAction
 */
public class CreateNewsPostForm extends SfValidatorForm {

    private static final long serialVersionUID = -2358071419346553590L;

    private String mTitle;
    private String mBody;
    private String mPageId;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    /**
     * Clears the title, the body and the page id.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setTitle(null);
        setBody(null);
        setPageId(null);
    }
}
