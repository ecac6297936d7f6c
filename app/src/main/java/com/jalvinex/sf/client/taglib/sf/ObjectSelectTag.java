package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.security.servlet.filter.XSSRequestUtil;
import com.jalvinex.sf.client.util.Encoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * This tag is required for selecting individual objects in a multiple select list. These tags are used in most Actions
 * that support Multiple Select Lists. The ListSelectForm tag is always rendered when using this, and the name of the
 * form <code>listname="myform"</code> to the ListSelectTag so the two tags can associate
 */

public class ObjectSelectTag extends TagSupport
{

    private static final long serialVersionUID = 7082442515765780735L;

    /**
     * Name of the checkbox group. This enables all the related check boxes to be part of the same params that can be
     * retrieved as an array on the next request.
     */
    private String mName = "_listItem";

    /** Check boxes may have style sheet id values. */
    private String mStyleId = null;

    /** Check boxes may have style sheet class values. */
    private String mStyleClass = null;

    /** Value to assign to the check box. */
    private String mValue;

    /** If true, render the select-all check box. */
    private boolean mSelectall;

    /** Like multiple selection forms, the list select form needs to make sure the checkboxes are in the correct form. */
    private String mFormname;

    /** Indicates whether the checkboxes should be initially checked. */
    private String mSelected;

    /** Type of input field (checkbox or hidden). */
    private String mType;

    /**
     * The title used for the select box
     */
    private String mTitle;

    /**
     * If <code>mSelected</code> has a value of true, then <code>mSelectedFlag</code> will be true.
     */
    private boolean mSelectedFlag = false;

    /** The type of input field */
    private static final String INPUT_CHECKBOX = "checkbox";

    /**
     * Formname is used only by the select-all box, as the form argument passed to
     * toggleSelectItems.
     */
    public String getFormname()
    {
        return mFormname;
    }

    public void setFormname(final String formname)
    {
        mFormname = formname;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(final String name)
    {
        mName = name;
    }

    public String getStyleId()
    {
        return mStyleId;
    }

    public void setStyleId(final String styleId)
    {
        mStyleId = styleId;
    }

    public String getStyleClass()
    {
        return mStyleClass;
    }

    public void setStyleClass(final String styleClass)
    {
        mStyleClass = styleClass;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(final String value)
    {
        mValue = value;
    }

    public boolean getSelectall()
    {
        return mSelectall;
    }

    public void setSelectall(final boolean selectall)
    {
        mSelectall = selectall;
    }

    public String getSelected()
    {
        return mSelected;
    }

    public void setSelected(final String selected)
    {
        mSelected = selected;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(final String type)
    {
        mType = type;
    }

    /**
     * @param title the title
     */
    public void setTitle(final String title)
    {
        mTitle = title;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * This tag can be configured using various JSP attributes. These attributes need to be converted from their textual
     * values into the expected datatypes before rendering the HTML. This method will attempt to translate any of the
     * expression parameters into data typed values that can be used when writing the HTML code needed to generate the
     * SELECT tag. If any JSP expressions are found, they are evaluated and assigned to local variables which are then
     * referenced during the rendering of the HTML code.
     * 
     * @throws JspException
     *             a new exception
     */
    private void evaluateExpressions() throws JspException
    {
        // The selected attribute is converted to a boolean that controls the checked attribute.
        final Boolean bool = Boolean.valueOf(getSelected());
        // Boolean.valueOf(String) yields TRUE only for "true" in any letter case. Null or any
        // other text leaves the box unchecked.
        if (bool != null)
        {
            if (bool)
            {
                // The flag is only ever set here, and release() clears it after each render.
                this.mSelectedFlag = true;
            }
        }

    } // end: evaluateExpressions()

    /**
     * Render the check box and return.
     * 
     * @return int value
     * @throws JspException a new exception
     */
    public int doStartTag() throws JspException
    {
        // convert all of the attribute to local java datatypes
        evaluateExpressions();

        final StringBuffer result = new StringBuffer();
        String inputType = getType();
        // Without a type attribute, a checkbox is rendered.
        if (inputType == null)
        {
            inputType = INPUT_CHECKBOX;
        }
        result.append("<input type=\"");
        result.append(inputType);
        result.append("\" ");
        if (getStyleId() != null)
        {
            // For a checkbox the id is written as given. Any other input type gets it
            // HTML-encoded.
            if (inputType.equals(INPUT_CHECKBOX))
            {
                result.append("id=\"").append(getStyleId()).append("\" ");
            }
            else
            {
                result.append("id=\"").append(Encoder.encodeHtml(getStyleId())).append("\" ");
            }
        }
        if (getStyleClass() != null)
        {
            result.append("class=\"").append(getStyleClass()).append("\" ");
        }
        // The select-all box toggles every "_listItem" box in the named form. It writes no value
        // attribute of its own.
        if (getSelectall())
        {
            // if selectall add the toggleSelectItems method to the on click
            result.append("onclick=\"toggleSelectItems(this, '");
            result.append(this.mFormname);
            result.append("', '");
            // This name is fixed, so item boxes given a custom name are not reached by select-all.
            result.append("_listItem");
            result.append("');\" ");
            // the name for select all should always be the same.
            this.setName("_listCheckAll");
        }
        else
        {
            // Toggle the buttons and the row when clicking the individual checkbox
            result.append("onclick=\"toggleButtons(this);toggleRow(this);\" ");
            result.append("value=\"");
            // The value is written as given and becomes one entry of the array submitted under the
            // box name.
            result.append(getValue());
            result.append("\" ");
        }

        result.append(" name=\"");
        result.append(getName());
        result.append("\" ");

        if (getTitle() != null)
        {
            if (inputType.equals(INPUT_CHECKBOX))
            {
                // A checkbox title only has XSS stripped. Other input types also unescape XML and
                // then HTML-encode the result.
                result.append("title=\"").append(XSSRequestUtil.stripXSS(getTitle())).append("\" ");
            }
            else
            {
                result.append("title=\"").append(
                        Encoder.encodeHtml(StringEscapeUtils.unescapeXml(XSSRequestUtil.stripXSS(getTitle())))).append(
                        "\" ");
            }
        }

        if (mSelectedFlag)
        {
            result.append("checked ");
        }
        result.append("/>");

        // An empty label for the input, named labelFor<name>, is added for screen readers
        result.append("<label for=\"" + Encoder.encodeHtml(getStyleId()) + "\" id=\"empty-label\" name=\"labelFor"
                + getName() + "\"class=\"custom-label\"></label>");

        // Write the results out to the servlet output stream
        ResponseUtils.write(pageContext, result.toString());
        // Attributes are reset right after every render, so the selected flag and select-all name
        // cannot carry over to the next box this instance renders.
        release();
        return EVAL_PAGE;
    }

    /** Release resources */
    public void release()
    {

        setFormname(null);
        setValue(null);
        setSelectall(false);
        setSelected(null);
        setType(null);
        mSelectedFlag = false;

        super.release();
        // This restores the default group name that select-all toggles.
        setName("_listItem");
        setStyleId(null);
        setStyleClass(null);
        setTitle(null);
    }
}
