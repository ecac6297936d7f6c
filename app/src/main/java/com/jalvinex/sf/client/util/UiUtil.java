package com.jalvinex.sf.client.util;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.HTMLEncoder;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.apps.search.SearchConstants;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.events.EventFeedback;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PluggableComponentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * A set of UI utility functions.
 */
public class UiUtil {
    /**
     * This generates URLs for accessing ctf pages.
     */
    public static String generateUrl(String contextPath, String module, String page, Path path, String appData) {
        return generateUrl(contextPath, module, page, path, appData, true);
    }

    /**
     * Same as generateUrl(...) except that you can specify how the path
     * is encoded.
     * 
     * @param encode
     *            if true, the path and query string are JavaScript-encoded.
     *            Otherwise, they are HTML-encoded.
     */
    public static String generateUrl(String contextPath, String module, String page, Path path, String appData,
            boolean encode) {
        // Null module and page become empty strings. Example: "/sf", "/m", "/p", path "a/b?x=1",
        // appData "d" gives "/sf/m/p/" followed by the encoded form of "a/b?x=<encoded params>/d".
        if (module == null) {
            module = "";
        }
        if (page == null) {
            page = "";
        }
        StringBuilder encodedPath = new StringBuilder("/");
        try {
            if (path != null) {
                // Only the text before the first "?" and the text between the first and second "?"
                // are used. Anything after a second "?" is dropped.
                String[] path_array = path.toString().split("\\?");
                String pathPart = path_array[0];
                String queryPart = "";
                if (path_array.length > 1) {
                    queryPart = path_array[1];
                }
                StringBuilder unencodedPath = new StringBuilder();
                unencodedPath.append(pathPart);
                if (!StringUtils.isEmpty(queryPart)) {
                    unencodedPath.append("?");
                    unencodedPath.append(StringUtil.encodeUrlParams(queryPart));
                }
                // appData is used only when path is non-null, and it is appended after any query
                // string.
                if (!StringUtil.isEmpty(appData)) {
                    unencodedPath.append("/" + URLEncoder.encode(appData, "UTF-8"));
                }

                if (encode) {
                    encodedPath.append(StringUtil.jsEncodePath(unencodedPath.toString()));
                } else {
                    encodedPath.append(HTMLEncoder.encode(unencodedPath.toString()));
                }
            }

            return contextPath + module + page + encodedPath.toString();
        }
	catch (UnsupportedEncodingException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * This generates URLs for accessing ctf pages with key:value pair as query
     * string. This is used mainly for key:value that belongs to
     * Map<String,String>
     * 
     */
    public static String generateUrlWithQueryString(String contextPath, String module, String page, Path path,
            Map parameters, String additionalKey, String additionalValue) {
        // Both operands are plain null checks, so the non-short-circuit & gives the same result as
        // &&. The caller's map is modified in place.
        boolean canAddAdditionalParameterToMap = parameters != null & additionalKey != null;
        if (canAddAdditionalParameterToMap) {
            parameters.put(additionalKey, additionalValue);
        }
        return generateUrlForJavascript(contextPath, module, page, path, parameters);
    }

    /**
     * This generates URLs for accessing ctf pages.
     */
    public static String generateUrlForJavascript(String contextPath, String module, String page, Path path,
            Map parameters) {
        if (module == null) {
            module = "";
        }
        // A non-null path always gets a trailing slash. For example, path "proj" with {a=1} gives
        // "/proj/?a=1" before JavaScript encoding.
        String results = "/";
        if (path != null) {
            results += path + "/";
        }
        try {
            // iterate over the parameters and add the <key>=<value> pairs to the
            // string
            String paramString = "";

            if (parameters != null && parameters.size() > 0) {
                Iterator iterator = parameters.keySet().iterator();
                String[] paramParts = new String[parameters.size()];

                int i = 0;
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Parameter values must be non-null because toString is called on them. Keys
                    // must be Strings. Pairs follow the map's iteration order.
                    String value = parameters.get(key).toString();

                    paramParts[i] = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");

                    i++;
                }

                paramString = StringUtil.join(paramParts, "&");
                paramString = "?" + paramString;
            }
            String encodedPath = StringUtil.jsEncodePath(results + paramString);
            return contextPath + module + page + encodedPath;
        }
	catch (UnsupportedEncodingException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * This generates a link for invoking the Feature App pop-up userPicker
     * script.
     * 
     * @param request -
     *            The request the link is to be displayed on.
     * @param contents -
     *            The text/HTML that is to be displayed for the URL link. This
     *            may include a missing field icon image or other HTML for
     *            styling.
     * @param pickerConfigurationId -
     *            The user picker configuration keyword to use if any, null
     *            for default use.
     * @param pickerContextPath -
     *            The resource or folder path where the picker is being invoked
     *            from. ie.
     *            "folderguid23932df349/folderguid9929df3333/resguid998f8ff8" or
     *            null for default use (parse from request).
     * @param styleId -
     *            The style ID for the link/text.
     * @param wildCard -
     *            The wildcard to be passed over to the picker.
     * @param spanName -
     *            The name to be used to initiate the picker. This is the span
     *            ID in which contents are to be wrapped in and is sufficiently
     *            unique to not interfere with other pickers.
     */
    public static String generateUserPickerLink(HttpServletRequest request, String contents,
			String pickerConfigurationId, String pickerContextPath, String styleId, String wildCard,
			String spanName) {
		// pickerConfigurationId and wildCard are URL encoded, and null values become empty
		// strings. The whole URL is JavaScript-encoded afterwards.
		StringBuffer pickerUrl = new StringBuffer("/sf/sfmain/do/userPicker");

		if (StringUtil.isEmpty(pickerContextPath)) {
			// Requested default parsing of context from the request.
			ProjectPath projectPath = RequestUtil.getProjectPath(request);
			if (projectPath != null) {
				pickerContextPath = projectPath.getProjectPathString();
			}
		}

		if (pickerContextPath != null) {
			// Paths starting with "group" are not added to the picker URL.
			if (!pickerContextPath.startsWith("group")) {
				pickerUrl.append("/" + pickerContextPath);
			}
		}

		pickerUrl.append("?" + "_userPickerId" + "=" + encodeQueryValue(pickerConfigurationId) + "&" + "wildcard" + "="
				+ encodeQueryValue(wildCard));

		StringBuffer results = new StringBuffer();
		results.append("<span id=\"").append(spanName == null ? "" : spanName).append("_userPickerDiv\">");
		results.append("<a href=\"#\" onclick=\"");
		results.append("NewWindow(");
		results.append("'");
		results.append(StringUtil.jsEncodePath(pickerUrl.toString()));
		results.append("'");
		// The picker opens in the window named 'sfpfolder' with a size of 650 by 411.
		results.append(", 'sfpfolder', " + 650 + ", " + 411 + ", " + "'no'" + ");return false;\" class=\"UserPicker\"");
		if (styleId != null) {
			results.append(" id=\"").append(styleId).append("\"");
		}
		results.append(">");
		// contents is inserted as raw HTML, as the method comment allows markup such as icons.
		results.append(contents);
		results.append("</a>");
		results.append("</span>");

		return results.toString();
	}

    /**
     * Builds a displayable string from the specified event exception.
     * @param e
     * @return String representation of the event failure
     */
    public static String getErrorStringFromEventException(AbortEventException e) {
        EventFeedback feedback = e.getEventFeedback();
        StringBuffer errorString = new StringBuffer();
        if (feedback == null) {
            // The event code did not provide EventFeedback,
            // so we try using the exception's message instead.
            errorString.append(e.getMessage());
        } else {
            // Error messages are joined with ", ". For example, ["a", "b"] gives "a, b", and an
            // empty array gives an empty string.
            String[] error_msg_array = feedback.getErrorMessages();
            for (int i=0; i<error_msg_array.length; i++) {
                errorString.append(error_msg_array[i]);
                if (i+1 < error_msg_array.length) {
                    errorString.append(", ");
                }
            }
        }
        return errorString.toString();
    }
    
    /**
     * Generates a simple zero padded string from an int value
     * @param i
     * @return a string representation of the number in 2 digit
     */
    public static String generate2DigitString(int i) {
        // For example, 7 gives "07". Values of 10 or more are returned unchanged, so 123 stays
        // "123".
        if (i < 10) {
            return "0" + i;
        }
        return String.valueOf(i);
    }
    
    public static Map<String, String> getSearchableApplications(HttpServletRequest request) {
        // TreeMap keeps applications sorted by name. When several licenses map the same
        // application, the later license's entry replaces the earlier one.
        Map searchMap = new TreeMap();
        String applicationName;
        Iterator i;
        AuthenticationService auth = ServiceUtil.getAuthenticationService();
        User currentUser = auth.getCurrentUserPOJO(SessionManager.getUserSessionKey(request));
        List<String> currentLicenses = LicenseUtil.getLicenseList(currentUser.getUserLicenses());

        for (Iterator it = currentLicenses.iterator(); it.hasNext();) {
            String license = (String) it.next();
            Map searchableAppsForLicense = (Map) (SearchConstants.licenseMap.get(license));
            if (searchableAppsForLicense != null && !searchableAppsForLicense.isEmpty()) {
                searchMap.putAll(searchableAppsForLicense);
            }
            
        }

        // This must run before the title loop because it adds integrated apps to searchMap and
        // removes built-in entries that share their names.
        List<String> plugComponents = includeIntegratedAppComponents(request, searchMap);
        // getSession(false) avoids creating a session, so the User type is shown only to logged-in
        // callers.
        boolean showUserApp = SessionManager.isLoggedIn(request.getSession(false));
        Map<String, String> searchableTypes = new TreeMap<String, String>();
        for (i = searchMap.keySet().iterator(); i.hasNext(); ) {
            applicationName = (String) i.next();
            String title;
            if ("Project".equals(applicationName) || "User".equals(applicationName) || "Page".equals(applicationName)) {
                if (!"User".equals(applicationName) || showUserApp) { 
                    title = MessageUtil.renderString(request, "search", "searchTypes." + applicationName);
                } else {
                    continue;
                }
            } else if(plugComponents.contains(applicationName)){
                title = applicationName + " " + MessageUtil.renderString(request, "search", "searchTypes.IntegratedApp");
            } else {
                title = MessageUtil.renderCommonString(request, "application_title." + applicationName);
            }
            searchableTypes.put(applicationName, title);
        }

        return searchableTypes;
    }
    
    /**
     * A same-named entry is removed even when the integrated app does not support search, which
     * hides that entry from search. When permission is denied, the list gathered so far is
     * returned.
     */
    public static List<String> includeIntegratedAppComponents(HttpServletRequest request, Map searchMap) {
        PluggableService plugComp = ServiceUtil.getPluggableService();
        List<String> plugComponents = new ArrayList<String>();
        try {
            PluggableComponentList linkPlugComponents = plugComp.listPluggableComponents(SessionManager
                    .getUserSessionKey(request));
            if (!linkPlugComponents.isEmpty()) {
                for (Iterator it = linkPlugComponents.iterator(); it.hasNext();) {
                    PluggableComponentRow row = (PluggableComponentRow) it.next();
                    String plugAppName = row.getName();
                    // If the app with the same name exists, remove it and
                    // overwrite.
                    if (searchMap.containsKey(plugAppName)) {
                        searchMap.remove(plugAppName);
                    }
                    if (row.getIsSearchSupported()) {
                        searchMap.put(plugAppName,
                                Arrays.asList(new ObjectType[] { PluggableComponentType.getType() }));
                        plugComponents.add(plugAppName);
                    }
                }
            }
        } catch (RBACPermissionDeniedException e) {
            // no permission: no integrated apps are included
        }
        return plugComponents;
    }
    
    /**
     * Maps each search-capable integrated app name to its icon download URL built from the
     * component guid. When permission is denied, the result is an empty map.
     */
    public static Map<String, String> getIntegratedAppsImageKeys(HttpServletRequest request) {
        PluggableService plugComp = ServiceUtil.getPluggableService();
        Map<String, String> result = new HashMap<String, String>();
        try {
            PluggableComponentList linkPlugComponents = plugComp.listPluggableComponents(SessionManager
                    .getUserSessionKey(request));
            if (linkPlugComponents != null) {
                for (Iterator it = linkPlugComponents.iterator(); it.hasNext();) {
                    PluggableComponentRow row = (PluggableComponentRow) it.next();
                    if (row.getIsSearchSupported()) {
                        result.put(row.getName(),
                                "/sf/pluggable/do/downloadPluggableApplicationIcon/projects.look/"
                                        + row.getId().getGuid());
                    }
                }
            }
        } catch (RBACPermissionDeniedException e) {
            // no permission: no image keys are returned
        }

        return result;
    }
    
    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

    private static String encodeQueryValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * id and contextPath are inserted without escaping. For example, "abc" with "/sf" gives <a
     * href='/sf/go/abc' target="_blank">abc</a>.
     */
    public static String generateAnchorTagLink(String id, String contextPath) {
	    StringBuilder anchorTag = new StringBuilder();
	    anchorTag.append("<a href='").append(contextPath).append("/").append("go").append("/").append(id)
	    .append("' target=\"_blank\">").append(id).append("</a>");
	    return anchorTag.toString();
	}
}
