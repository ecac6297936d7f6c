/*
 * Stores a URL in the user's session and returns a key that refers to it. The input is cut at its
 * first '?' into a path and a query. The query becomes a map from each name to a one-element
 * String array. Both are wrapped in a SmartReturnManager, which is put into a per-session map
 * under a key taken from the current time in milliseconds. The session map is created on the first
 * call and shared by later calls on the same session.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.common.StoreType;
import com.jalvinex.sf.client.util.SmartReturnManager;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.Dependent;

@Dependent
public class GenerateSmartReturn implements Command<String, String>
{
    /**
     * The session attribute under which the key-to-SmartReturnManager map is kept.
     */
    public static final String SMART_RETURN_PARAM_NAME = "smartReturnMap";

    @Override
    public Class<String> getInputClass()
    {
        return String.class;
    }

    @Override
    public String execute(UserSessionKey sessionKey, UserDO currentUserData, String input, Session session)
    {
        // This is the text before the first '?', or the whole input when it has none; a null input
        // throws here.
        String uri = input.split("\\?")[0];
        Map parameters = createParametersMap(input);
        SmartReturnManager smartReturnManager = new SmartReturnManager(uri, parameters);
        Map smartReturnMap = this.getSmartReturnMapFromSession(session);
        String urlKey = generateUrlKey();
        // Two calls in the same millisecond produce the same key, so the later manager replaces
        // the earlier one.
        smartReturnMap.put(urlKey, smartReturnManager);

        return urlKey;
    }

    private Map createParametersMap(String url)
    {
        Map parameterMap = new HashMap();

        String[] urlParts = url.split("\\?");

        if (urlParts.length > 1)
        {

            // Only the text between the first and second '?' is parsed, and names and values are
            // kept without URL decoding.
            String[] parameters = urlParts[1].split("&");
            for (int i = 0; i < parameters.length; i++)
            {
                String parameter = parameters[i];
                // Example: "a=1&b&a=2" gives a mapped to ["2"] and b mapped to [""], because a
                // repeated name keeps its last value. With "x=1=2", only "1" is kept.
                String[] parameterArray = parameter.split("=");
                // Need to create a String array to throw into the parametersMap
                // as a value
                // for the Key in the map.
                parameterMap.put(parameterArray[0], new String[]{ parameterArray.length > 1 ? parameterArray[1] : "" });
            }
        }

        return parameterMap;
    }

    protected Map getSmartReturnMapFromSession(Session session)
    {
        Map smartReturnMap = (Map)session.getAttribute(SMART_RETURN_PARAM_NAME, StoreType.SESSION);

        if (smartReturnMap == null)
        {
            // A concurrent map is created once and stored back in the session, so later requests
            // on that session add to the same map.
            smartReturnMap = new ConcurrentHashMap();
            session.addAttribute(SMART_RETURN_PARAM_NAME, smartReturnMap, StoreType.SESSION);
        }
        return smartReturnMap;
    }

    /**
    * Generates a key for the smart return url from the current time
    *
    * @return String key which is used as a reference in the session
    */
    private String generateUrlKey()
    {
        // The key is the decimal form of Date.getTime(), so it grows with the clock.
        return Long.toString(java.util.Calendar.getInstance().getTime().getTime());
    }

}
