/*
 * Tag that, at the end of its element, asks the core service for the "JBOSS" log level using the
 * current session's user key. Only when the answer is exactly "DEBUG" does it write a
 * session-message div holding a localized warning text; for any other level it writes nothing.
 * Page evaluation always continues.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

public class DebugWarningMessageTag extends BaseHandlerTag
{
    public DebugWarningMessageTag()
    {
    }

    private static final long serialVersionUID = 4212052670401332598L;

    public int doEndTag()
        throws JspException
    {
        CoreService coreService = ServiceUtil.getCoreService();
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey( req.getSession() );
        // The session key is passed as a one-element array; the comparison is case-sensitive, so a
        // lowercase "debug" would not show the warning.
        String logLevel = coreService.getLogLevel( "JBOSS", new UserSessionKey[] { sessionKey } );
        if ("DEBUG".equals(logLevel))
        {
            StringBuffer result = new StringBuffer();
            result.append( "<div ng-bindable=\"\" class=\"ctf-content\"><div id=\"Sf_MessageId\" class=\"" );
            result.append( "errorText" );
            result.append( " widget-session-message\">" );

            // The text comes from the message key and is appended between the opening and closing
            // div markup.
            String message = MessageUtil.renderString( pageContext, "configure_logging.message.confirm.warning" );
            result.append( message );
            result.append( "</div></div>" );
            ResponseUtils.write( pageContext, result.toString() );
        }

        return EVAL_PAGE;
    }

}
