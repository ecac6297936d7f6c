package com.jalvinex.sf.client.struts;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.TokenGenerator;
import com.galroto.ctf.base.profiler.PageRecord;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionTracker;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.TeamForgeCookie;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionServlet;

/**
 * Struts ActionServlet which keeps the current request in a threadlocal, validates the user session and sets the
 * XSRF token before handing the request to Struts.
 */
public class SfActionServlet extends ActionServlet
{
  private static final long serialVersionUID = -336947314686726691L;
  /**
   * Static, so there is one slot per thread shared by every servlet instance. Each call to
   * setRequest replaces both values, and service restores them when its request finishes.
   */
  private static ThreadLocal<HttpServletRequest> smRequest = new ThreadLocal<HttpServletRequest>();
  private static ThreadLocal<String> smRequestURI = new ThreadLocal<String>();

  /**
   * Override the <code>service</code> method to correctly populate the request reference in the threadlocal
   * <code>smRequest</code>.
   *
   * @param request  The servlet request we are processing
   * @param response The servlet response we are creating
   */
  @Override
  public void service(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    final HttpServletRequest previousRequest = smRequest.get();
    final String previousRequestURI = smRequestURI.get();
    // put the request in a threadlocal variable so it is available through the thread
    setRequest((HttpServletRequest)request);
    try
    {
      // Attributes set while Struts runs are dropped only after this returns normally. If service
      // throws, the cleanup below is skipped.
      super.service(request, response);
      removeAttributesFromRequest(request);
    }
    finally
    {
      if (previousRequest == null)
      {
        smRequest.remove();
        smRequestURI.remove();
      }
      else
      {
        smRequest.set(previousRequest);
        smRequestURI.set(previousRequestURI);
      }
    }
  }

  /**
   * Removes all attributes in <code>request</code> with the exception of attributes that begin with org.jboss.
   *
   * @param request the request to clean attributes from
   */
  private void removeAttributesFromRequest(final ServletRequest request)
  {
    // The names are copied into a list first, so removing attributes does not change the
    // enumeration being walked.
    for ( final Iterator iterator = Collections.list(request.getAttributeNames()).iterator();
          iterator.hasNext(); )
    {
      final String attributeName = (String)iterator.next();
      // Only names starting with "org.jboss" survive. Everything else is removed, including
      // "_xsrftoken", "_xsrftokenname" and "wikiTranslator".
      if (!attributeName.startsWith("org.jboss"))
      {
        request.removeAttribute(attributeName);
      }
    }
  }

  /**
   * Tracks the page, logs off invalid user sessions and sets the XSRF token. Invokes Struts's RequestProcessor.
   *
   * @param request  The servlet request we are processing
   * @param response The servlet response we are creating
   *
   * @throws IOException      if processing the request fails
   * @throws ServletException if processing the request fails
   */
  @Override
  protected void process(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    boolean isException = false;
    PageRecord pageRecord = null;
    // /liveActivity requests are not tracked. pageRecord then stays null and is passed to pageEnd
    // as null.
    if (!"/liveActivity".equals(request.getPathInfo()))
    {
      pageRecord = SessionTracker.pageStart(request);
    }

    try
    {
      UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
      // The anonymous key is never validated. A rejected non-anonymous session is logged off, but
      // the request is still processed.
      if (!UserConstants.ANONYMOUS_USERSESSION_KEY.equals(sessionKey) && 
          !getAuthenticationService().isValidUserSession( sessionKey ))
      {
        HttpSession session = SessionManager.getSession(request);
        // invalidate session;
        SessionManager.logoff( session );
      }
      
      // this is to set the X-XSRF-Cookie at the StrutsServlet level
      setXsrfCookie( request, response );
      
      // call Struts to actually process the request
      super.process(request, response);
    }
    catch (IOException e)
    {
      // The flag tells pageEnd the request failed. Runtime exceptions are not caught here, so for
      // them it stays false.
      isException = true;
      throw e;
    }
    catch (ServletException e)
    {
      isException = true;
      throw e;
    }
    finally
    {
      // release the wiki translator stored in the request
      WikiTranslator translator = (WikiTranslator) request.getAttribute("wikiTranslator");
      // A translator is present only if something stored one under "wikiTranslator" during
      // processing.
      if (translator != null)
      {
        translator.release();
      }
      SessionTracker.pageEnd(request, pageRecord, isException);

      // This sits in finally, so it runs on every outcome, including thrown exceptions.
      GalroToWikiContext.clearAll();
    }
  }

  /**
   * Returns the request threadlocal, locals should check to make sure they need this before attempted to access it.
   *
   * @return The request stored in the threadlocal inside this servlet, or null if the servlet is not being accessed
   *         through a web request.
   *
   * @see #service(ServletRequest, ServletResponse)
   */
  public static HttpServletRequest getRequest()
  {
    return smRequest.get();
  }

  /**
   * Returns the request URI threadlocal, locals should check to make sure they need this before attempted to access
   * it.
   *
   * @return The request URI stored in the threadlocal inside this servlet, or null if none was set.
   *
   * @see #service(ServletRequest, ServletResponse)
   */
  public static String getRequestURI()
  {
    return smRequestURI.get();
  }

  /**
   * Sets the request threadlocal with the given request. If the request is null then this call will be ignored.
   *
   * @param request The request to set the request threadlocal to
   */
  public static void setRequest(HttpServletRequest request)
  {
    // A null request leaves the previous thread values in place.
    if (null != request)
    {
      smRequest.set(request);
      smRequestURI.set(request.getRequestURI());
    }
  }
  
  private static AuthenticationService getAuthenticationService() 
  {
      return ServiceUtil.getAuthenticationService();
  }
  
  /**
   * Set Value for XSRF Cookie
   * @param request Request
   * @param response Response
   */
  private void setXsrfCookie( HttpServletRequest request, HttpServletResponse response )
  {
      // An existing cookie is reused, so the token stays the same across requests. A new one is
      // generated only when the cookie is absent.
      String xsrfToken = AuthCookie.getCookieValue( request.getCookies(), "_xsrftoken" );
      if( xsrfToken == null )
      {
          xsrfToken = TokenGenerator.generateTokenString();
          Cookie authCookie = new TeamForgeCookie("_xsrftoken", xsrfToken);
          // A max age of -1 makes this a browser-session cookie that is not persisted.
          authCookie.setMaxAge(-1);
          // The cookie is sent back only for paths under /sf.
          authCookie.setPath( "/sf" );
          // When enabled in configuration, HttpOnly keeps the token out of reach of page scripts.
          if( SfConfiguration.getConfiguration().getHttpOnlyCookie() )
          {
              authCookie.setHttpOnly( true );
          }
          response.addCookie(authCookie);
      }
      
      // expose the token and its name as request attributes
      request.setAttribute( "_xsrftoken", xsrfToken );
      // The field name is exposed as well, so pages can render it without hard-coding it.
      request.setAttribute( "_xsrftokenname", "_xsrftoken" );
  }

}
