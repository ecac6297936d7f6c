/*
 * Tag that renders one listing filter input, either a dropdown or a text box, only while filtering
 * is enabled for the request. doStartTag sets a default style class and creates an empty ordered
 * option map. During the body, nested FilterOptionsTag elements fill that map through getOptionMap
 * and setDropdownMode. doEndTag reads the current filter value from a request attribute whose key
 * FilterUtil derives from name and type. It builds the HTML through FilterHtmlElementUtil,
 * optionally adds a calendar, and calls release, so the option map exists only between the start
 * and end of one use.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.listing.FilterHtmlElementUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * FilterElementTag provides filter elements. If filtering is not activated, then no content is rendered.
 */
public class FilterElementTag extends TagSupport
{
    public String getDropdownMode()
    {
        return mDropdownMode;
    }

    public void setDropdownMode( String dropdownMode )
    {
        mDropdownMode = dropdownMode;
    }

    public String getName()
    {
        return mName;
    }

    public void setName( String name )
    {
        mName = name;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle( String title )
    {
        mTitle = title;
    }

    public String getPlaceHolder() {
        return mPlaceHolder;
    }

    public void setPlaceHolder( String placeHolder ) {
        mPlaceHolder = placeHolder;
    }

    public String getStyleClass()
    {
        return mStyleClass;
    }

    public void setStyleClass( String styleClass )
    {
        mStyleClass = styleClass;
    }

    public String getType()
    {
        return mType;
    }

    public void setType( String type )
    {
        mType = type;
    }

    public String getSize()
    {
        return mSize;
    }

    public void setSize( String size )
    {
        mSize = size;
    }

    public boolean isShowDatePicker()
    {
        return mShowDatePicker;
    }

    public void setShowDatePicker( boolean showDatePicker )
    {
        mShowDatePicker = showDatePicker;
    }

    public boolean isOrCombiner()
    {
        return mOrCombiner;
    }

    public void setOrCombiner( boolean orCombiner )
    {
        mOrCombiner = orCombiner;
    }

    public void setMultiple( boolean multiple )
    {
        mMultiple = multiple;
    }

    public boolean isMultiple()
    {
        return mMultiple;
    }

    /**
     * Processes the start tag.
     *
     * @return EVAL_BODY_INCLUDE if filtering is enabled, else SKIP_BODY
     * @throws javax.servlet.jsp.JspException if an error occurs while processing this tag
     */
    public int doStartTag()
        throws JspException
    {
        // Skips both body and output; release runs here because doEndTag returns early under the
        // same condition.
        if( !FilterManager.isFilteringEnabled( pageContext.getRequest() ) )
        {
            release();
            return SKIP_BODY;
        }
        evaluateExpressions();
        // Created fresh for each use so options from an earlier element never appear; nested
        // option tags add to it while the body runs.
        mOptionMap = new LinkedHashMap();

        return EVAL_BODY_INCLUDE;
    }

    /**
     * Shows the CalendarTag for the given element.
     *
     * @param elementName element ID
     * @throws javax.servlet.jsp.JspException if an error occurs while processing this tag
     */
    private void showDatePicker( String elementName )
        throws JspException
    {
        // Only the page context and id are set and only doStartTag runs; the calendar output is
        // written after the filter input that doEndTag already wrote.
        CalendarTag t = new CalendarTag();
        t.setPageContext( pageContext );
        t.setId( elementName );
        t.doStartTag();
    }

    /**
     * Renders the filter element and releases any acquired resources.
     *
     * @return EVAL_PAGE
     * @throws javax.servlet.jsp.JspException if an error occurs while processing this tag
     */
    @Override
    public int doEndTag()
        throws JspException
    {
        // Mirrors doStartTag: with filtering off the option map was never created and the
        // attributes are already released, so nothing is rendered.
        if( !FilterManager.isFilteringEnabled( pageContext.getRequest() ) )
        {
            return EVAL_PAGE;
        }
        if( StringUtil.isEmpty( getSize() ) )
        {
            // Default text box width when no size attribute is given.
            setSize( "15" );
        }
        StringBuffer results = new StringBuffer();

        if( getName() != null )
        {
            setName( getName() );
        }

        String value = null;
        String[] valueArray = null;
        String filterName;
        // The filter key and current value are found in one of three ways: combined or-fields,
        // user fields or plain fields.
        if( mOrCombiner )
        {
            StringBuffer orElements = new StringBuffer();

            // Example: name "a, b" gives the or-element names of a and b, each followed by a
            // comma, so the key ends with a trailing comma.
            StringTokenizer nameTokenizer = new StringTokenizer( getName(), "," );
            while( nameTokenizer.hasMoreElements() )
            {
                String elementName = (String) nameTokenizer.nextElement();
                elementName = elementName.trim();

                orElements.append( FilterUtil.getFilterOrElementName( elementName, getType() ) );
                orElements.append( "," );
            }

            filterName = orElements.toString();
            // Here the request attribute is read as a single String, and valueArray stays null.
            value = (String) pageContext.getRequest().getAttribute( filterName );
        }
        else if( getType().equals( "user" ) )
        {
            // The full name is shown under a key with the "_FullName_" prefix, while the user ids
            // are read from the plain element key; only the first id is resolved.
            filterName = FilterUtil.getFilterElementNameWithCustomPrefix( "_FullName_", getName(), getType() );
            String[] userIds = (String[]) pageContext.getRequest().getAttribute( FilterUtil.getFilterElementName( getName(), getType() ) );

            try
            {
                if( userIds != null && !StringUtil.isEmpty( userIds[0] ) )
                {
                    // If the id does not resolve to a user, NoSuchObjectException is swallowed and
                    // value stays null, so the box is empty.
                    value = FilterUtil.getUserData( userIds[0], (HttpServletRequest) pageContext.getRequest() ).getFullName();
                }
            }
            catch( NoSuchObjectException e )
            {
                //ignore
            }
        }
        else
        {
            filterName = FilterUtil.getFilterElementName( getName(), getType() );
            valueArray = (String[]) pageContext.getRequest().getAttribute( filterName );
            if( valueArray != null )
            {
                // Only the first value fills a text box; the whole array is passed on as the
                // selection when a dropdown is rendered.
                value = valueArray[0];
            }
        }

        // A default Enter-key handler is built only when none was given.
        if( getOnKeyPress() == null )
        {
            String formName = (String) pageContext.getRequest().getAttribute( "_FILTER_FORM" );
            String formObject = formName != null ? "document." + formName : "this.form";

            // Example: with the request attribute _FILTER_FORM set to "listForm" this yields
            // captureEnterAndSubmit(event, 'listForm', '', document.listForm, '_filterApply');
            // without it, this.form.name and this.form are used.
            String onKeyPress = "captureEnterAndSubmit(event, " +
                (formName == null ? "this.form.name" : "'" + formName + "'") + ", '', " +
                formObject + ", '_filterApply')";

            setOnKeyPress( onKeyPress );
        }

        // Nested option tags supplied entries, so a dropdown is rendered; its selection list is
        // empty when no value array was read, as in the or-combined and user branches.
        if( mOptionMap.size() > 0 )
        {
            Map valueList = mOptionMap;
            Locale locale = RequestUtil.getUserLocale( (HttpServletRequest) pageContext.getRequest() );
            results.append( FilterHtmlElementUtil.generateDropdownFilterElement( filterName, getType(), valueList,
                valueArray == null ? Collections.EMPTY_LIST: Arrays.asList( valueArray ), getStyleClass(), locale,
                getOnChange(), getOnKeyPress(), getTitle(), isMultiple() ) );
        }
        else
        {
            // An explicit id attribute replaces the filter key as the element id; the filter key
            // is still passed separately.
            String id = filterName;
            if( !StringUtil.isEmpty( getId() ) )
            {
                id = getId();
            }

            // HTML-escapes the current value before it goes into an input box.
            value = StringEscapeUtils.escapeHtml( value );

            if( getType().equals( "user" ) )
            {
                results.append( FilterHtmlElementUtil.generateInputBoxFilterElement( filterName, id, getType(), value,
                                                                                     getSize(), getStyleClass(), true, getOnChange(), getOnKeyPress(),
                                                                                     getTitle(), null ) );
            }
            else if( ( ( getType().equals( "date" ) ) || ( getType().equals( "dateFrom" ) ) || ( getType().equals( "dateTo" ) ) ) &&
                isShowDatePicker() && !( getType().equals( "dateRange" ) ) )
            {
                // The user's date pattern becomes the placeholder and replaces any placeholder
                // attribute.
                String datePattern = DateUtil.getDatePattern( (HttpServletRequest) pageContext.getRequest(),
                    RequestUtil.getUserData( (HttpServletRequest) pageContext.getRequest() ) );
                setPlaceHolder( datePattern );
                results.append( "<script type=\"text/javascript\"> addPlaceHolder(\"" + id + "\", \"" + getPlaceHolder() + "\")</script>" );
                results.append( FilterHtmlElementUtil.generateInputBoxFilterElement( filterName, id, getType(),
                                                                                     value, getSize(), getStyleClass(), false, getOnChange(), getOnKeyPress(), getTitle(),
                                                                                     getPlaceHolder() ) );
            }
                else
                {
                    // The placeholder script is emitted only when a placeholder was given;
                    // otherwise the overload without a placeholder is used.
                    if( !StringUtil.isEmpty( getPlaceHolder() ) ) {
                        results.append( "<script type=\"text/javascript\"> addPlaceHolder(\"" + id + "\", \"" + getPlaceHolder() + "\")</script>" );
                        results.append( FilterHtmlElementUtil.generateInputBoxFilterElement( filterName, id, getType(),
                                value, getSize(), getStyleClass(), getOnChange(), getOnKeyPress(), getTitle(),
                                getPlaceHolder()));
                    } else {
                        results.append( FilterHtmlElementUtil.generateInputBoxFilterElement( filterName, id, getType(),
                                value, getSize(), getStyleClass(), getOnChange(), getOnKeyPress(), getTitle()));
                    }
                }
        }

        ResponseUtils.write( pageContext, results.toString() );
        // Same date condition as the input branch, so the calendar follows its input and uses
        // filterName as its id.
        if( ( ( getType().equals( "date" ) ) || ( getType().equals( "dateFrom" ) ) || ( getType().equals( "dateTo" ) ) ) &&
            isShowDatePicker() && !( getType().equals( "dateRange" ) ) )
        {
            showDatePicker( filterName );
        }
        // Clears attributes so the instance does not carry them into its next use.
        release();
        return EVAL_PAGE;
    }

    /**
     * Release any acquired resources.
     */
    @Override
    public void release()
    {
        // Only these fields are reset. The date picker, or-combiner and multiple flags and
        // onChange keep their values.
        setType( null );
        setOnKeyPress( null );
        setName( null );
        setSize( null );
        setStyleClass( null );
        setTitle( null );
        setPlaceHolder( null );
        // With the map gone, getOptionMap returns null until the next doStartTag.
        mOptionMap = null;
        mDropdownMode = null;
        super.release();
    }

    // PRIVATE

    /**
     * Evaluates the expressions of the currently set attributes.
     */
    private void evaluateExpressions()
        throws JspException
    {
        // A missing or empty style class falls back to "inputfield".
        if( getStyleClass() == null || "".equals( getStyleClass() ) )
        {
            setStyleClass( "inputfield" );
        }
    }

    /**
     * Returns the field itself, so nested option tags write straight into the map this tag
     * renders; null outside a start–end pair.
     */
    public Map getOptionMap() {
        return mOptionMap;
    }

    public String getOnKeyPress()
    {
        return mOnKeyPress;
    }

    public void setOnKeyPress( String onKeyPress )
    {
        mOnKeyPress = onKeyPress;
    }

    public String getOnChange()
    {
        return mOnChange;
    }

    public void setOnChange( String onChange )
    {
        mOnChange = onChange;
    }

    // STATE

    private String mType;
    private String mSize;
    private String mStyleClass;
    private String mName;
    private String mTitle;
    private String mPlaceHolder;
    /**
     * Defaults to true; for date, dateFrom and dateTo types it adds a pattern placeholder and a
     * CalendarTag, and FilterOptionsTag reads it to decide whether a date field takes options.
     */
    private boolean mShowDatePicker = true;
    /**
     * When true, name holds a comma-separated list of fields whose filter names are joined into
     * one key.
     */
    private boolean mOrCombiner = false;
    private boolean mMultiple;
    private String mOnKeyPress;
    private String mOnChange;

    /**
     * Filled by nested FilterOptionsTag: keyed by option value, or by sub-field name for multiple
     * dropdowns; a non-empty map switches output to a dropdown.
     */
    private Map mOptionMap;
    /**
     * Set by nested FilterOptionsTag to the single or multiple list constant; cleared by release.
     */
    private String mDropdownMode;

    public static final String DROPDOWN_MODE_MULTIPLE_LIST = "multiple";
    public static final String DROPDOWN_MODE_SINGLE_LIST = "single";

    private static final long serialVersionUID = 3583319727922651028L;
}
