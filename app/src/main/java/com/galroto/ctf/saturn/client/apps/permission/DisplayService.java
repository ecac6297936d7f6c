/*
 * Answers a request listing display components by returning each one's value, consulting a
 * per-user cache first. Each request entry is either a component name, or a name, a space and a
 * JSON argument. Uncached entries go to callDisplayComponent, which splits the entry, finds the
 * component in the injected map, parses the argument to the component's input type and calls it.
 * Newly computed non-null values are written back to the cache once, after the loop, and only for
 * a known user.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.JSONMapper;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DisplayService<T, I> implements Command<DisplayServiceRequest, DisplayServiceResponse> {

    private static Logger smLogger = Logger.getLogger(DisplayService.class);

    @Inject
    @DC
    private Map<String, DisplayComponent<T, I>> mComponentMap;

    @Inject
    private JSONMapper mJSONMapper;

    @Inject
    private UserDisplayPermissionCache mUserDisplayPermissionCache;


    public Class<DisplayServiceRequest> getInputClass() {
        return DisplayServiceRequest.class;
    }

    public DisplayServiceResponse execute(UserSessionKey sessionKey, UserDO currentUserData, DisplayServiceRequest displayRequest, Session session) {

        DisplayServiceResponse displayResponse = new DisplayServiceResponse();

        // The map from getAll is filled in place below and handed back to update, keyed by the
        // full request entry including any argument.
        Map<String, T> permissionCacheMap = mUserDisplayPermissionCache.getAll(currentUserData);
        boolean cacheChanged = false;

        if (displayRequest.getDisplayComponent() != null) {

            // Copying into a set drops duplicate entries, so each distinct entry is looked up and
            // computed once per request.
            Set<String> displayComponents = new HashSet<String>(displayRequest.getDisplayComponent());

            for (String displayComponent : displayComponents) {
                if (!permissionCacheMap.containsKey(displayComponent)) {
                    T componentValue = callDisplayComponent(sessionKey, currentUserData, displayComponent);

                    // A null value is neither cached nor returned, so the entry is simply absent
                    // from the response and is computed again on the next request.
                    if (componentValue != null) {
                        permissionCacheMap.put(displayComponent, componentValue);
                        cacheChanged = true;
                        displayResponse.addComponent(displayComponent, componentValue);
                    }
                } else {
                    T componentValue = permissionCacheMap.get(displayComponent);
                    displayResponse.addComponent(displayComponent, componentValue);
                }
            }
        }

        // With no current user nothing is written back, so values for anonymous requests are
        // recomputed each time.
        if (cacheChanged && currentUserData != null) {
            mUserDisplayPermissionCache.update(currentUserData, permissionCacheMap);
        }

        return displayResponse;
    }

    private T callDisplayComponent(UserSessionKey sessionKey, UserDO currentUserData, String component) {
        try {
            T result = null;

            String jsonData;
            String componentName;

            // Only the first space splits: "name {"a":1}" gives componentName "name" and jsonData
            // "{"a":1}", while "name" alone gives null jsonData.
            int pos = component.indexOf(" ");

            if (pos == -1) {
                jsonData = null;
                componentName = component;
            } else {
                jsonData = component.substring(pos + 1);
                componentName = component.substring(0, pos);
            }

            DisplayComponent<T, I> displayComponent = mComponentMap.get(componentName);

            if (displayComponent == null) {
                return result;
            }

            // The call goes ahead only when an argument is present exactly when the component
            // declares an input type, that is both null or both non-null; a mismatch, such as an
            // argument for a component with a null input type, falls through to return null.
            if (!(jsonData == null ^ displayComponent.getInputType() == null)) {
                I data = null;

                if (jsonData != null) {
                    data = mJSONMapper.read(new StringReader(jsonData), displayComponent.getInputType());
                }

                result = displayComponent.get(sessionKey, currentUserData, data);

                return result;
            }

        } catch (IOException e) {
            // A parse or I/O failure yields null without logging; any other exception is logged at
            // info level with the full entry and also yields null.
            return null;

        } catch (Exception e) {
            smLogger.info("Caught exception checking display component: " + component, e);
        }

        return null;
    }

    /**
     * These setters let the map, mapper and cache be supplied without the container.
     */
    public void setComponentMap(Map<String, DisplayComponent<T, I>> componentMap) {
        mComponentMap = componentMap;
    }

    public void setJSONMapper(JSONMapper jsonMapper) {
        mJSONMapper = jsonMapper;
    }

    public void setUserDisplayPermissionCache(UserDisplayPermissionCache userDisplayPermissionCache) {
        mUserDisplayPermissionCache = userDisplayPermissionCache;
    }
}
