package com.jalvinex.sf.customization.tools;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Velocity tool that gives templates configuration flags and request attributes. Some flags come
 * from SfConfiguration. Others are Boolean request attributes named by the IS_ constants, and
 * those read as false unless something set them on this request.
 */
public class GlobalsTool
{
    private static final Logger smLogger = Logger.getLogger(GlobalsTool.class);
    public static final String IS_HOSTED_MODE = "isHostedMode";
    public static final String IS_SFCE_MODE = "isSfceMode";
    public static final String IS_LOGGED_IN = "isLoggedIn";
    public static final String IS_SUPER_USER = "isSuperUser";
    public static final String IS_SELF_CREATION_ENABLED = "isSelfCreationEnabled";
    public static final String IS_USING_EXTERNAL_AUTHENTICATION = "isUsingExternalAuthentication";
    public static final String IS_USING_BROWSER_CACHE_PASSWORD = "isUsingBrowserCachePassword";
    public static final String IS_APPROVAL_REQUIRED_FOR_NEW_USERS = "isApprovalRequiredForNewUsers";
    public static final String IS_REQUIRE_ASSOCIATION_ON_DOCUMENT_CREATE = "isRequireAssociationOnDocumentCreate";
    public static final String IS_TOP_BUTTONS = "isTopButtons";
    public static final String IS_DISABLE_DOCUMENT_STATUS_BUTTON = "isDisableDocumentStatusButton";
    public static final String IS_DISABLE_DOCUMENT_REVIEW = "isDisableDocumentReview";
    public static final String IS_CATEGORIZATION_ENABLED = "isCategorizationEnabled";
    public final static String IS_TEAMFORGE_IDP_ENABLED = "isTeamforgeIDPEnabled"; 
    public final static String IS_SAML_IDP_ENABLED = "isSamlIDPEnabled";
    public static final String DATE_PATTERN = "datePattern";
    public static final String IMAGE_ROOT = "/sf-images";
    
    /** Holds the request for this tool. */
    private HttpServletRequest mRequest;

    /**
     * Builds the helper tool passing in the request.
     *
     * @param request for the tool.
     */
    public GlobalsTool(HttpServletRequest request)
    {
        mRequest = request;
    }

    /**
     * Returns whether or not this is running in remote help.
     *
     * @return true
     */
    public boolean isRemoteHelp()
    {
        // Always true, whatever the configuration or request.
        return true;
    }

    /**
     * Returns whether this is running in hosted mode.
     *
     * @return true if SfConfiguration's IsHostedMode() method returns true.
     */
    public boolean isHostedMode()
    {
        return SfConfiguration.getConfiguration().getIsHostedMode();
    }

    /**
     * Returns whether users are authenticated outside of TeamForge.
     *
     * @return true if users are authenticated outside of TeamForge.
     */
    public boolean isUsingExternalAuthentication()
    {
        return SfConfiguration.getConfiguration().getIsUsingExternalUserAuthentication();
    }

    /**
     * Read from configuration, not from the request.
     */
    public boolean isUsingBrowserCachePassword()
    {
        return SfConfiguration.getConfiguration().getUseBrowserCachePassword();
    }

    public boolean isSessionCookiesOnly()
    {
        return SfConfiguration.getConfiguration().getSessionCookiesOnly();    
    }
    
    /**
     * Is self creation enabled?
     *
     * @return true if self creation is enabled.
     */
    public boolean isSelfCreationEnabled()
    {
        // An absent attribute reads as false; see booleanAttribute.
        return booleanAttribute(IS_SELF_CREATION_ENABLED);
    }

    /**
     * Is approval required for newly-created users.
     *
     * @return true if approval is required
     */
    public boolean isApprovalRequiredForNewUsers()
    {
        return booleanAttribute(IS_APPROVAL_REQUIRED_FOR_NEW_USERS);
    }

    /**
     * Is an association required when creating documents.
     *
     * @return true if an association is required when creating documents.
     */
    public boolean isRequireAssociationOnDocumentCreate()
    {
        return booleanAttribute(IS_REQUIRE_ASSOCIATION_ON_DOCUMENT_CREATE);
    }

    public boolean isTopButtons()
    {
        return booleanAttribute(IS_TOP_BUTTONS);
    }

    public String getImageRoot()
    {
        return IMAGE_ROOT;
    }

    public String getDatePattern()
    {
        return DateUtil.getDatePattern(mRequest, null);
    }

    public String getDateTimeTZPattern()
    {
        return DateUtil.getDateTimeTZPattern(mRequest, null);
    }

    public boolean isCategorizationEnabled()
    {
        return booleanAttribute(IS_CATEGORIZATION_ENABLED);
    }
    
    /**
     * Is TeamForge IdP enabled?
     * 
     * @return true if enabled
     */
    public boolean isTeamforgeIDPEnabled()
    {
        return booleanAttribute(IS_TEAMFORGE_IDP_ENABLED);
    }
 
    /**
     * Is SAML IdP enabled?
     * 
     * @return true if enabled
     */
    public boolean isSamlIDPEnabled()
    {
        return booleanAttribute(IS_SAML_IDP_ENABLED);
    }
 
    /**
     * Gets the xsrf token.
     *
     * @return String the xsrf token, or blank if it does not exist.
     */
    public String getXsrfToken()
    {
        Object obj = mRequest.getAttribute("_xsrftoken");
        // A missing token yields "", so templates can print it without a null check.
        return (obj != null) ? obj.toString() : "";
    }

    /**
     * Gets the xsrf token field name.
     *
     * @return String the xsrf token field name
     */
    public String getXsrfTokenName()
    {
        // Must match the attribute name read in getXsrfToken.
        return "_xsrftoken";
    }
    
    /**
     * Fetch external content.
     *
     * @return fetched external content
     */
    public String fetchContent(String urlString)
    {
        try
        {
            // Opens whatever the URL class accepts and reads the whole body as UTF-8. Lines are
            // rejoined with the platform line separator, and one follows every line, including the
            // last. For example, "a\nb" becomes "a" + sep + "b" + sep.
            URL sfHeaderURL = new URL(urlString);
            StringBuffer content = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(sfHeaderURL.openStream(), "UTF-8");

            try
            {
                BufferedReader br = new BufferedReader(isr);
        
                try
                {
                    String inputLine;
                    while ((inputLine = br.readLine()) != null)
                    {
                        content.append(inputLine);
                        content.append(System.getProperty("line.separator"));
                    }
                }
                finally
                {
                    // The buffered reader closes first, then isr in its own finally, so the stream
                    // is closed even if reading throws.
                    br.close();
                }
            }
            finally
            {
                isr.close();
            }
            return content.toString();
        }
        catch (Throwable e)
        {
            // Throwable is caught, so a malformed URL, an I/O failure or an Error is only logged,
            // and the caller gets "".
            smLogger.error("Unable to fetch external content [" + urlString + "]: " + e.getMessage());
        }
        return "";
    }

    /**
     * Get the named boolean variable.
     *
     * @param attributeName attribute to retrieve.
     * @return true if the named attribute value is true.
     */
    private boolean booleanAttribute(String attributeName)
    {
        // A null attribute means false. A value that is not a Boolean throws ClassCastException
        // here.
        Boolean attributeValue = (Boolean) mRequest.getAttribute(attributeName);
        return attributeValue != null && attributeValue.booleanValue();
    }

    /**
     * Gets the timezone from the user preferences if found, defaulting to system time
     * @return the display timezone
     */
    public TimeZone getDisplayTimezone()
    {
       return DateUtil.getDisplayTimezone(mRequest);
    }

    /**
     * Convenience method to convert to string[] for UI,
     * can't call toArray on ArrayList from velocity.
     *
     * @param list of String.
     * @return String[] of String.
     */
    public String[] toStringArray(ArrayList list)
    {
        // A null list gives null, not an empty array.
        if (list != null)
        {
            // Every element must be a String, or toArray throws ArrayStoreException.
            return (String[]) list.toArray(new String[list.size()]);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * A null list gives null, not an empty array.
     */
    public Object[] toObjectArray(ArrayList list)
    {
        if (list != null)
        {
            return list.toArray(new Object[list.size()]);
        }
        else
        {
            return null;
        }
    }
    
    public Double parseDouble(String doubleString)
    {
        try
        {
            // Returns null instead of throwing for null or unparsable input. Surrounding
            // whitespace is accepted, e.g. " 2.5 " gives 2.5.
            return Double.parseDouble(doubleString);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
