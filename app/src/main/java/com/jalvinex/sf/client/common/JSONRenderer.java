/*
 * Static helpers that build org.json.simple responses whose "action" entry tells the client what
 * to do, such as "error" or "refresh", plus access to the core and access-control services through
 * ServiceUtil.
 */
package com.jalvinex.sf.client.common;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;

import org.json.simple.JSONObject;

/**
 * General base class for ajax-type parsing of the response data
 */
public class JSONRenderer
{
  /**
   * Name of parameter that contains the requested action.
   */
  public static final String PARAM_ACTION = "action";

  /**
   * Action code for a renderable message.
   */
  public static final String ACTION_RENDER = "render";

  public static final String PARAM_DATA = "mydata";

  /**
   * Every response here starts from this object, so "action" is always present.
   */
  public static JSONObject createJSONObject(String action)
  {
    JSONObject result = new JSONObject();
    result.put(PARAM_ACTION, action);
    return result;
  }

  public static JSONObject renderErrorMessage(String errorMessage)
  {
    JSONObject result = createJSONObject("error");
    result.put("message", errorMessage);
    return result;
  }

  /**
   * Same as the single-argument form, but also adds an errorCode entry next to the message.
   */
  public static JSONObject renderErrorMessage(String errorMessage, String errorCode)
  {
    JSONObject result = createJSONObject("error");
    result.put("message", errorMessage);
    result.put("errorCode", errorCode);
    return result;
  }

  public static JSONObject renderRefresh()
  {
    return createJSONObject("refresh");
  }

  /**
   * Protected so subclasses can reach the services without calling ServiceUtil directly.
   */
  protected static CoreService getCoreService()
  {
    return ServiceUtil.getCoreService();
  }

  protected static AccessControlService getAccessControlService()
  {
    return ServiceUtil.getAccessControlService();
  }

}
