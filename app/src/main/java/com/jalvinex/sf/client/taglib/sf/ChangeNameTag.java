package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.apps.sfmain.PendingChange;
import com.jalvinex.sf.client.util.PendingChangesUtil;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.html.LinkTag;
import org.apache.struts.util.ResponseUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Tag which writes out the name of the given change.
 */
public class ChangeNameTag extends LinkTag {

    /**
     * Declared to shut up the compiler.
     *
     */
    private static final long serialVersionUID = -3301517123101735544L;

    /**
     * Member variable for the property.
     */
    private String mProperty;

    /**
     * Returns the property to display the name for.
     * @return the property to display the name for.
     */
    public String getProperty() {
        return mProperty;
    }

    /**
     * Sets the property to display the name for.
     * @param property the property to display the name for.
     */
    public void setProperty(String property) {
        mProperty = property;
    }

    /**
     * Generates the HTML representation of the name of the current change.
     * @return EVAL_PAGE
     * @throws JspException if something goes wrong while processing the tag.
     */
    public int doStartTag() throws JspException {
        PendingChange changeInfo = PendingChangesUtil.getChangeInfo(pageContext.getRequest());

        if (changeInfo == null) {
            throw new JspException("No pending change information class specified");
        }

        String property = getProperty();

        if (property == null) {
            throw new NullAttributeException("change", "value");
        }

        String messageKey = changeInfo.getNameMessageKey(property);

        ResponseUtils.write(pageContext, MessageUtil.renderString(pageContext, messageKey));
        return EVAL_PAGE;
    }
}
