package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.apps.sfmain.PendingChange;
import com.jalvinex.sf.client.util.PendingChangesUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.TagUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.html.LinkTag;
import org.apache.struts.util.ResponseUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Tag which writes out the value of the given change.
 */
public class ChangeValueTag extends LinkTag {

    /**
     * Declared to shut up the compiler.
     *
     */
    private static final long serialVersionUID = 5486184587565487824L;

    /**
     * Member variable for the property.
     */
    private String mProperty;

    /**
     * Member variable for the value.
     */
    private Object mValue;

    /**
     * Returns the property to display the value for.
     * @return the property to display the value for.
     */
    public String getProperty() {
        return mProperty;
    }

    /**
     * Sets the property to display the value for.
     * @param property the property to display the value for.
     */
    public void setProperty(String property) {
        mProperty = property;
    }

    /**
     * Gets the value of the change.
     * @return the value of the change.
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * Sets the value of the change.
     * @param value the value of the change.
     */
    public void setValue(Object value) {
        mValue = value;
    }

    /**
     * Generates the HTML representation of the value of the current change.
     * @return EVAL_PAGE
     * @throws JspException if something goes wrong while processing the tag.
     */
    public int doStartTag() throws JspException {
        String result = null;
        String propName = getProperty();
        Object valueObject = null;

        if (propName == null) {
            throw new NullAttributeException("change", "property");
        }

        valueObject = getValue();

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        if (valueObject == null) {
            result = MessageUtil.renderCommonString(pageContext, "common.none");
        }
        else if (valueObject instanceof Date) {
            result = DateUtil.formatDisplayDate((Date)valueObject, request);
        }
        else if (valueObject instanceof String[]) {
            StringBuffer arrayBuffer = new StringBuffer();
            String[] array = (String[])valueObject;

            for (int i = 0; i < array.length; i++) {
                String s = array[i];
                arrayBuffer.append(ResponseUtils.filter(s));

                if (i+1 < array.length) {
                    arrayBuffer.append(", ");
                }
            }

            result = arrayBuffer.toString();
        }
        else {
            PendingChange changeInfo = PendingChangesUtil.getChangeInfo(request);

            if (changeInfo == null || changeInfo.isValueLiteral(propName)) {
                result = ResponseUtils.filter(valueObject.toString());

                if (propName.equals("description")) {
                    result = TagUtils.replaceLinks(result, request);
                }
            }
            else if (!changeInfo.isValueLiteral(propName)) {
                result = MessageUtil.renderString(pageContext, changeInfo.getValueMessageKey(propName, valueObject));
            }
        }
        ResponseUtils.write(pageContext, result);
        return EVAL_PAGE;
    }
}
