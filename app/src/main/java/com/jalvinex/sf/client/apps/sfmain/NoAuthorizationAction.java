/*
 * Handles an access failure that carries a return URL. The url parameter is HTML-unescaped and
 * stripped of script-like markup. Its host is then compared in turn against the request's server
 * name, the app server root URL host and the configured application host. On a match the URL is
 * stored as _returnUrl and throwExceptionError raises the error; any other outcome ends in an
 * SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Subclasses change only the exception that is raised, by overriding throwExceptionError.
 */
public class NoAuthorizationAction
    extends AbstractAction {
  private static final Logger smLogger = Logger.getLogger(NoAuthorizationAction.class);

  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response)
      throws InvalidPathException, SfApplicationException {

    // The three patterns remove, case-insensitively, script elements, tags containing
    // "javascript:", and tags with whitespace followed by "on". In each case the text up to the
    // next closing tag is removed as well.
    String returnTo =
       request.getParameter("url") == null ? null : StringEscapeUtils
                   .unescapeHtml(request.getParameter("url"))
                   .replaceAll("(?i)<script.*?>.*?</script.*?>", "")
                   .replaceAll("(?i)<.*?javascript:.*?>.*?</.*?>", "")
                   .replaceAll("(?i)<.*?\\s+on.*?>.*?</.*?>", "");

    boolean isValidTargetUrl = false;
    try {
      // A missing url parameter leaves returnTo null, which the URL constructor rejects with
      // MalformedURLException. A relative value such as "/home" fails the same way, so both cases
      // end as invalid.
      URL returnToUrl = new URL(returnTo);
      isValidTargetUrl = returnToUrl.getHost().equals(request.getServerName());
      if (!isValidTargetUrl) {
        try {
          // An unparsable root URL is logged and only this check fails, so the configured host is
          // still tried.
          URL targetUrl = new URL(NetworkUtil.getAppServerRootUrl());
          String host = targetUrl.getHost();
          isValidTargetUrl = returnToUrl.getHost().equals(host);
        } catch (MalformedURLException e) {
          smLogger.error("Invalid return to URL", e);
        }
      }
      if (!isValidTargetUrl) {
        SessionManager.getUserSessionKey(request.getSession());
        String host = SfConfiguration.getConfiguration().getApplicationHost();
        isValidTargetUrl = returnToUrl.getHost().equals(host);
      }
    } catch (MalformedURLException e) {
      smLogger.error("Invalid return to URL", e);
    }

    if (isValidTargetUrl) {
      // Return URL is allowed
      request.setAttribute("_returnUrl", returnTo);
      // Both shown implementations always throw, so the SfSystemException below is reached only
      // for a rejected URL.
      throwExceptionError();
    }
    throw new SfSystemException("Invalid URL");
  }

  protected void throwExceptionError()
      throws SfApplicationException {
    // This is the default error, raised after a valid return URL has been stored.
    throw new RBACPermissionDeniedException();
  }
}
