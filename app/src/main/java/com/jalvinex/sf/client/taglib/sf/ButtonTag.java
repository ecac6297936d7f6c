/*
 * Renders a button by passing almost every attribute to one Button widget held in mButton, so the
 * getters and setters read and write that widget, not fields of the tag. doStartTag fills in
 * defaults and resolves displayIf. When the button is shown, it copies the base tag's style and
 * styleId onto the widget and writes the opening markup. The tag body follows, then doEndTag
 * writes the closing markup. Both halves check the same display flag, so a hidden button writes
 * nothing.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.customization.widgets.Button;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

public class ButtonTag extends BaseHandlerTag
{
    private static final long serialVersionUID = -8729969088829949634L;
    
    /**
     * The widget is built once per tag instance when the field is initialized, and every accessor
     * below shares it; setButton replaces it whole.
     */
    private Button mButton = new Button(SfActionServlet.getRequest());
    
    public Button getButton()
    {
        return mButton;
    }
    
    public void setButton(Button button)
    {
        this.mButton = button;
    }

    public String getDisplayIf()
    {
        return mButton.getDisplayIf();
    }

    public void setDisplayIf(String displayIf)
    {
        mButton.setDisplayIf(displayIf);
    }

    public boolean getDisplay()
    {
        return mButton.getDisplay();
    }

    public void setDisplay(boolean display)
    {
        mButton.setDisplay(display);
    }
    
    public String getValidationfunction()
    {
        return mButton.getValidationfunction();
    }

    public void setValidationfunction(String validationfunction)
    {
        mButton.setValidationfunction(validationfunction);
    }

    public String getMaxselected()
    {
        return mButton.getMaxselected();
    }

    public void setMaxselected(String maxselected)
    {
        mButton.setMaxselected(maxselected);
    }

    public String getMinselected()
    {
        return mButton.getMinselected();
    }

    public void setMinselected(String minselected)
    {
       mButton.setMinselected(minselected);
    }

    public String getButtonid()
    {
        return mButton.getButtonid();
    }

    public void setButtonid(String id)
    {
        mButton.setButtonid(id);
    }

    public String getFormname()
    {
        return mButton.getFormname();
    }

    public void setFormname(String formname)
    {
        mButton.setFormname(formname);
    }

    public String getElementname()
    {
        return mButton.getElementname();
    }

    public void setElementname(String elementname)
    {
        mButton.setElementname(elementname);
    }

    public void setMenuid(String value)
    {
        mButton.setMenuid(value);
    }
    public String getMenuid()
    {
        return mButton.getMenuid();
    }
    public String getDropdown()
    {
        return mButton.getDropdown();
    }
    public void setDropdown(String dropdown)
    {
        mButton.setDropdown(dropdown);
    }
    public String getDisable()
    {
        return mButton.getDisable();
    }
    public void setDisable(String disable)
    {
        mButton.setDisable(disable);
    }
    public String getSelection()
    {
        return mButton.getSelection();
    } 
    public void setSelection(String selection)
    {
        mButton.setSelection(selection);
    }    
    public String getButtonStyle()
    {
        return mButton.getButtonStyle();
    }
    public void setButtonStyle(String buttonStyle)
    {
        mButton.setButtonStyle(buttonStyle);
    }
          
    public int doStartTag() throws JspException
    {
        evaluateExpressions();
        // SKIP_BODY here means neither the body nor any markup is written, and doEndTag sees the
        // same false flag and skips the closing markup too.
        if (!getDisplay()) 
            return SKIP_BODY;

        // Style and styleId live on the base tag, not the widget, so they are copied over just
        // before rendering.
        mButton.setStyle(getStyle());
        mButton.setStyleId(getStyleId());

        ResponseUtils.write(pageContext, mButton.buttonStart());

        // EVAL_BODY_INCLUDE writes the tag body directly between the buttonStart and buttonEnd
        // output.
        return EVAL_BODY_INCLUDE;
    }
 
    /**
     * Both return empty text; because they are protected, a subclass can override them.
     */
    protected String getButtonTextStart() throws JspException
    {
        return "";
    }

    protected String getButtonTextEnd()
    {
        return "";
    }

    public int doEndTag() throws JspException
    {
        if (!getDisplay()) 
            return EVAL_PAGE;
        
        ResponseUtils.write(pageContext, mButton.buttonEnd());
        return EVAL_PAGE;
    }

    private void evaluateExpressions() throws JspException
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
        // non-null value, such as "yes", hides the button; a null displayIf leaves the display
        // flag unchanged.
        if(getDisplayIf() != null)
        {
            setDisplay(Boolean.parseBoolean(getDisplayIf()));
        }
        
        // Default values for attributes that were left empty.
        if (getMinselected() == null || "".equals(getMinselected()))
        {
            setMinselected("-1");
        }
        
        if (getMaxselected() == null || "".equals(getMaxselected()))
        {
            setMaxselected("-1");
        }
        
        if (getValidationfunction() == null || "".equals(getValidationfunction()))
        {
            // The default is the four-letter text "null", not a Java null.
            setValidationfunction("null");
        }
        
        if (getElementname() == null || "".equals(getElementname()))
        {
            setElementname("_listItem");
        }
    }

    public void release()
    {
        super.release();
        // Only these widget attributes are cleared. Display, displayIf, the selection limits and
        // the validation function keep their last values when the instance is reused.
        mButton.setDisable(null);
        mButton.setDropdown(null);
        mButton.setMenuid(null);
        mButton.setFormname(null);
        mButton.setElementname(null);
        mButton.setButtonid(null);
        mButton.setSelection(null);
        mButton.setButtonStyle(null);
    }
}
