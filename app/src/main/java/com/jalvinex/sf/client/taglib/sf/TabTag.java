/*
 * Declares one tab inside an enclosing TabLayoutTag, which decides whose body is shown. doStartTag
 * finds that ancestor and registers this tab with it, then buffers its own body only when its tab
 * name equals the layout's selection, also passing its header to the layout. doEndTag hands the
 * buffered body to the layout as the tab content. The label comes from evaluateName: the title if
 * one is given, else a message looked up by key with arg0 as its argument.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * this tag delegates its evaluation decisions to the parent tab layout tag. it allows the layout 
 * to be in charge of ordering issues.
 */
public class TabTag extends BaseHandlerTag implements ReservedParams {
    private static final long serialVersionUID = 4666518515831996907L;

    private String mKey;
    private String mTitle;
    private String mArg0;
    private String mHeader;
    private TabLayoutTag mTabLayoutTag;

    private String mTabName;
    private String mQuerystring;

    public void setKey(String key) {
        mKey = key;
    }


    public String getKey() {
        return mKey;
    }


    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }


    public String getTitle() {
        return mTitle;
    }


    public void setHeader(String aHeader) {
        mHeader = aHeader;
    }


    public String getHeader() {
        return mHeader;
    }

    public void setArg0(String arg0) {
        mArg0 = arg0;
    }

    public String getArg0() {
        return mArg0;
    }

    public String getTabName() {
        return mTabName;
    }

    public void setTabName(String tabName) {
        mTabName = tabName;
    }

    public String getQuerystring() {
        return mQuerystring;
    }


    public void setQuerystring(String querystring) {
        mQuerystring = querystring;
    }

    /** {@inheritDoc}*/
    public int doStartTag() throws JspException {
        // A tab outside any TabLayoutTag is rejected with a JspTagException.
        mTabLayoutTag = (TabLayoutTag) findAncestorWithClass(this, TabLayoutTag.class);
        if (mTabLayoutTag == null) {
            throw new JspTagException("tab found without tablayout");
        }

        // We need the name and title early, so we're submitting them to the tablayout tag
        // at this time.
        mTabLayoutTag.registerTab(this);

        // we are the selected tab!
        int retVal;
        // This check comes after registration, since registering is when the layout records this
        // tab's position, which middle tabs use to decide which one is active.
        if (this.getTabName().equals(mTabLayoutTag.getSelectedTab())) {
            retVal = EVAL_BODY_BUFFERED;
            // The selected tab's header, even a null one, replaces the layout's header, which the
            // layout prints in its header row.
            mTabLayoutTag.setHeader(getHeader());
        } else {
            retVal = SKIP_BODY;
        }
        return retVal;
    }


    /**
     * With a bundle set, the key is looked up in that bundle; otherwise the form of
     * MessageUtil.renderString without a bundle is used. In both cases arg0 is the single message
     * argument.
     */
    public String evaluateName() {
        if (!StringUtil.isEmpty(getTitle())) {
            return getTitle();
        }
        //get localized string if bundle is present
        String args[] = {getArg0()};
        if (!StringUtil.isEmpty(getBundle())) {
            return MessageUtil.renderString(pageContext, getBundle(), getKey(), args);
        } else {
            return MessageUtil.renderString(pageContext, getKey(), args);
        }
    }


    /** {@inheritDoc}*/
    public int doEndTag() throws JspException {
        // bodyContent is null when the body was skipped, so only the selected tab with a buffered
        // body sets the layout's content.
        if (getTabName().equals(mTabLayoutTag.getSelectedTab()) && bodyContent != null) {
            mTabLayoutTag.setTabContent(bodyContent.getString());
        }
        // Clears the tab name, key, header, query string, arg0 and the link to the layout before
        // the next use of this instance.
        release();
        return EVAL_PAGE;
    }

    /** {@inheritDoc}*/
    public void release() {
        super.release();
        setArg0(null);
        setTabName(null);
        setHeader(null);
        setKey(null);
        setQuerystring(null);
        mTabLayoutTag = null;
    }

}
