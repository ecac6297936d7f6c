/*
 * Scopes request parameters to one widget instance by suffixing each base name with an underscore
 * and the instance id, then reads values from the request held at construction. getInstanceIds
 * works the other way, scanning all parameter names for a prefix to recover instance ids.
 */
package com.jalvinex.sf.client.common.widget;

import com.jalvinex.sf.client.common.ReservedParams;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class Widget
  implements ReservedParams
{

  private String mId;
  private HttpServletRequest mRequest;

  public Widget(final HttpServletRequest httpServletRequest,
                final String             widgetId)
  {
    mId = widgetId;
    mRequest = httpServletRequest;
  }

  public String getParamName(final String paramBaseName)
  {
    // For base name status and id 3 this builds status_3, the same form the static overload
    // produces.
    return paramBaseName + "_" + mId;
  }

  public static String getParamName(final String widgetId,
                                    final String paramBaseName)
  {
    return paramBaseName + "_" + widgetId;
  }

  public String getParameter(final String paramBaseName)
  {
    return mRequest.getParameter(getParamName(paramBaseName));
  }

  public String[] getParameterValues(final String paramBaseName)
  {
    return mRequest.getParameterValues(getParamName(paramBaseName));
  }

  public static String[] getInstanceIds(final HttpServletRequest httpServletRequest,
                                        final String             typeName)
  {
    // Here typeName plays the role of the base name; with typeName status, a parameter status_3
    // yields id 3, each matching parameter name adds one entry, and no match gives an empty array.
    String prefix = typeName + "_";
    int prefixLength = prefix.length();
    ArrayList result = new ArrayList();
    for (Enumeration e = httpServletRequest.getParameterNames(); e.hasMoreElements();) {
      String widgetParam = (String)e.nextElement();
      if (widgetParam.startsWith(prefix)) {
        result.add(widgetParam.substring(prefixLength));
      }
    }
    return (String[])result.toArray(new String[0]);
  }
}
