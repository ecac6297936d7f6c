package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.PendingChangesUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ObjectKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * The PendingChangeTag implements a Custom Tag Lib that returns the pending value of an attribute that has had a
 * pending change made against it. This will help the developer to re-apply the pending change on subsequent pages.
 */

public class PendingChangeTag extends BaseHandlerTag
{

    private static final long serialVersionUID = -332082586850286756L;
    /**
     * <p>
     * Contains the name of the property to retrieve from the pending change list. This property must exactly match the
     * name of the property being retrieved or this tag will not find a value.
     * </p>
     * <p>
     * This parameter is REQUIRED.
     * </p>
     */
    private String mProperty;

    /**
     * <p>
     * ObjectId of the object that needs to be evaluated when retrieving the pending changes.
     * </p>
     * <p>
     * This parameter is REQUIRED.
     * </p>
     */
    private String mObjectId;

    /**
     * <p>
     * Specifies the name under which the pending value of this property is made available in the page scope.
     * </p>
     * <p>
     * This parameter is REQUIRED.
     * </p>
     */
    private String mVar;

    /**
     * Retrieve the value of the property parameter.
     * 
     * @return property object
     */
    public String getProperty()
    {
        return mProperty;
    }

    /**
     * Sets the property for this tag instance.
     * 
     * @param property
     */
    public void setProperty(final String property)
    {
        mProperty = property;
    }

    /**
     * Return the object-id to be used for the tag.
     * 
     * @return objectId
     */
    public String getObjectId()
    {
        return mObjectId;
    }

    /**
     * Set the object-id to be used for the tag implementation.
     * 
     * @param value
     */
    public void setObjectId(final String value)
    {
        mObjectId = value;
    }

    /**
     * Retrieve the var value as a JSP method.
     * 
     * @return value of the variable
     */
    public String getVar()
    {
        return mVar;
    }

    /**
     * Setter method used by the container to set this value.
     * 
     * @param value a variable value
     */
    public void setVar(final String value)
    {
        mVar = value;
    }

    /**
     * Render the result as an output value. The results of evaluating the tag will be used as a setting for the JSP
     * variable. Please note that the variable is removed if the pending change for the named attribute cannot be
     * found.
     * 
     * @return int value;
     * @throws JspException
     *             a new exception
     */
    public int doStartTag() throws JspException
    {
        // The string object id is resolved to an ObjectKey through the application registry
        // service, because pending changes are looked up by key.
        final ObjectKey objectKey = ServiceUtil.getApplicationRegistryService().getObjectKey(getObjectId());

        // Get the property out of the pending change list
        final Object pendingValue = PendingChangesUtil.getPendingChanges((HttpServletRequest) pageContext.getRequest(),
                objectKey, getProperty());
        // A found value is stored under var in page scope. Otherwise var is removed, so a value
        // left by an earlier use of the tag on the same page does not remain visible.
        if (pendingValue != null)
        {
            pageContext.setAttribute(getVar(), pendingValue);
        }
        else
        {
            pageContext.removeAttribute(getVar());
        }

        // The page always continues, whether or not a pending value was found.
        return SKIP_BODY;
    }

}
