/*
 * Wraps a request so that four calls (request URL, session-id-from-cookie, character encoding and
 * parameter map) go past a Struts multipart wrapper to the request it wraps, while any other
 * request receives them directly. All other methods keep the default delegation of
 * HttpServletRequestWrapper.
 */
package com.jalvinex.sf.client.struts;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * Request wrapper which calls methods on HttpServletRequest version which is in Servlet Spec 2.3
 */
public class StrutsServlet23CompatabilityRequestWrapper extends HttpServletRequestWrapper
{
  /**
   * The same object is passed to super, and it is kept as a field so each override can test its
   * runtime type.
   */
  private HttpServletRequest mRequest;

  public StrutsServlet23CompatabilityRequestWrapper(HttpServletRequest request)
  {
    super(request);
    mRequest = request;
  }

  /**
   * Returns the request URL of the underlying request, unwrapping a multipart request wrapper if needed.
   * @return the request URL
   */
  @Override
  public StringBuffer getRequestURL()
  {
    // For a multipart request, the URL comes from the request inside the multipart wrapper rather
    // than from the wrapper itself.
    if (mRequest instanceof MultipartRequestWrapper)
    {
      return ((MultipartRequestWrapper)mRequest).getRequest().getRequestURL();
    }
    else
    {
      return mRequest.getRequestURL();
    }
  }

  @Override
  public boolean isRequestedSessionIdFromCookie()
  {
    if (mRequest instanceof MultipartRequestWrapper)
    {
      return ((MultipartRequestWrapper)mRequest).getRequest().isRequestedSessionIdFromCookie();
    }
    else
    {
      return mRequest.isRequestedSessionIdFromCookie();
    }
  }

  @Override
  public void setCharacterEncoding(String encoding)
    throws UnsupportedEncodingException
  {
    if (mRequest instanceof MultipartRequestWrapper)
    {
      ((MultipartRequestWrapper)mRequest).getRequest().setCharacterEncoding(encoding);
    }
    else
    {
      mRequest.setCharacterEncoding(encoding);
    }
  }

  @Override
  public Map getParameterMap()
  {
    // Parameters are read from the request inside a multipart wrapper, bypassing that wrapper's
    // own getParameterMap.
    if (mRequest instanceof MultipartRequestWrapper)
    {
      return ((MultipartRequestWrapper)mRequest).getRequest().getParameterMap();
    }
    else
    {
      return mRequest.getParameterMap();
    }
  }
}
