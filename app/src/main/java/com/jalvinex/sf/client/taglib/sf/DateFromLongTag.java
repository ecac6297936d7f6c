/*
 * JSP tag that turns a millisecond count, given as a string attribute, into display text written
 * to the page. doStartTag clears the valid flag first. evaluateExpressions then parses the
 * attribute into longDate and sets the flag again. Only when the flag is set is a Date built and
 * formatted through DateUtil: a date-time format for "dateTime", otherwise a date with or without
 * time zone. A null or empty attribute writes an empty string, a non-numeric one throws
 * JspException, and the body is always included.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.DateUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

public class DateFromLongTag extends BaseHandlerTag
{
    public String getDateAsLong()
    {
        return dateAsLong;
    }

    public void setDateAsLong( String dateAsLong )
    {
        this.dateAsLong = dateAsLong;
    }

    private long getLongDate()
    {
        return longDate;
    }

    private void setLongDate( long longDate )
    {
        this.longDate = longDate;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat( String format )
    {
        this.format = format;
    }

    public boolean isValidDate()
    {
        return validDate;
    }

    public void setValidDate( boolean validDate )
    {
        this.validDate = validDate;
    }

    public Boolean isApplyTimeZone()
    {
        return this.applyTimeZone;
    }

    public void setApplyTimeZone( Boolean applyTimeZone )
    {
        this.applyTimeZone = applyTimeZone;
    }

    // STATE
    private String dateAsLong;
    /**
     * Epoch milliseconds parsed from dateAsLong; read only when validDate is true.
     */
    private long longDate;
    /**
     * Any value other than "dateTime" takes the date-only branch, so the default "date" and
     * unknown values format alike.
     */
    private String format = "date";
    private boolean validDate = false;
    /**
     * By default date-only output includes the time zone; the flag has no effect for the
     * "dateTime" format.
     */
    private Boolean applyTimeZone = true;
    private static final long serialVersionUID = -4753774731209258231L;

    public int doStartTag()
        throws JspException
    {
        // Reset on every start so a parse result from an earlier use of the instance does not
        // carry over; evaluateExpressions sets it again when a number is present.
        validDate = false;

        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

        evaluateExpressions();

        StringBuffer results = new StringBuffer();
        String dateString = "";

        // False when dateAsLong is null or empty, in which case dateString stays "" and an empty
        // string is written.
        if( isValidDate() )
        {
            Date date = new Date( getLongDate() );
            if( "dateTime".equals( getFormat() ) )
            {
                dateString = DateUtil.formatDisplayDateTime( date, req );
            }
            else
            {
                if( isApplyTimeZone() ) {
                    dateString = DateUtil.formatDisplayDateWithTZ( date, req );
                }
                else {
                    dateString = DateUtil.formatDisplayDate( date, req );
                }
            }
        }

        results.append( dateString );
        ResponseUtils.write( pageContext, results.toString() );

        return EVAL_BODY_INCLUDE;
    }

    private void evaluateExpressions()
        throws JspException
    {
        String tmpDateAsLong = getDateAsLong();
        // A null attribute leaves validDate false, as reset in doStartTag.
        if( tmpDateAsLong != null )
        {
            if( "".equals( tmpDateAsLong ) )
            {
                setValidDate( false );
                return;
            }
            long longDate = 0;
            try
            {
                // Example: "0" gives 0, the start of the epoch; "abc" or a value beyond the long
                // range throws NumberFormatException, rethrown as JspException.
                longDate = Long.parseLong( tmpDateAsLong );
                setLongDate( longDate );
            }
            catch( NumberFormatException nfe )
            {
                throw new JspException( "Date should be an represented as a String representation of a Long" );
            }
            setValidDate( true );
        }
    }
}
