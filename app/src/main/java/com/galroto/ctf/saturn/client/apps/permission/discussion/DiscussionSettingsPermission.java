/*
 * Builds three option maps, for email posting, email monitoring and web posting, each keyed by
 * this class's string constants with Integer codes. get reads the configuration once from the
 * injected ConfigurationHelperBean and calls getDefaultValueMapForDiscussions three times with a
 * type string, storing each map in a DiscussionSettingsPermissionResponse. The session key and
 * user are never consulted, so every caller receives options derived from the same configuration
 * values.
 */
package com.galroto.ctf.saturn.client.apps.permission.discussion;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DiscussionSettingsPermission implements DisplayComponent<DiscussionSettingsPermissionResponse, Void>
{
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    /**
     * These constants are the keys of the returned maps; one key can carry different codes
     * depending on the config type.
     */
    private static final String ALLOW_ONLY_FORUM_ADMINS = "allowOnlyForumAdmins";
    private static final String USERS_WITH_ROLES_AND_PERMISSIONS = "usersWithRolesAndPermissions";
    private static final String ALL_LOGGED_IN_USERS = "allLoggedInUsers";
    private static final String ALL_KNOWN_EMAIL_ADDRESSES_ONLY = "allKnownEmailAddressesOnly";
    private static final String ALLOW_ALL_SITE_USERS_AND_GUESTS = "allowAllSiteUsersAndGuests";

    @Override
    public Class<Void> getInputType() {
        return null;
    }

    @Override
    public DiscussionSettingsPermissionResponse get(UserSessionKey userSessionKey, UserDO user, Void nothing)
    {
        DiscussionSettingsPermissionResponse response = new DiscussionSettingsPermissionResponse();
        // A single configuration read feeds all three maps, so they come from the same
        // ConfigurationDO object.
        ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();

        response.setEmailPostingOptions(getDefaultValueMapForDiscussions("emailPosting", configurationDO));
        response.setEmailMonitoringOptions(getDefaultValueMapForDiscussions("emailMonitoring", configurationDO));
        response.setWebPostingOptions(getDefaultValueMapForDiscussions("webPosting", configurationDO));
        return  response;

    }

    /**
     * Adds each option whose threshold the configured value reaches; the LinkedHashMap keeps
     * insertion order, so entries come out in ascending code order.
     */
    private Map getDefaultValueMapForDiscussions(String configType, ConfigurationDO config) {

        Map discussionMap = new LinkedHashMap();
        // The default of 1 applies when configType matches none of the three strings, leaving only
        // codes 0 and 1.
        int domainValue = 1;
        // Code 0 is always present, even when the configured value is zero or negative.
        discussionMap.put(ALLOW_ONLY_FORUM_ADMINS, new Integer(0));
        if("emailPosting".equals(configType))
        {
            domainValue = config.getDiscussionEmailPosting();
        }else  if("emailMonitoring".equals(configType))
        {
            domainValue = config.getDiscussionEmailMonitoring();
        }else if("webPosting".equals(configType))
        {
            domainValue = config.getDiscussionWebPosting();
        }

        // Offer every option up to the configured value; which values apply depends on the config type
        if(domainValue >= 1)
        {
            // Code 1 is shared by all three types.
            discussionMap.put(USERS_WITH_ROLES_AND_PERMISSIONS, new Integer(1));
        }
        // Web posting uses codes 0 to 3, with logged-in users at 2 and site users and guests at 3;
        // webPosting at 3 yields 0, 1, 2, 3.
        if(domainValue >= 2 && "webPosting".equals(configType))
        {
            discussionMap.put(ALL_LOGGED_IN_USERS, new Integer(2));
        }
        if(domainValue >= 3  && "webPosting".equals(configType))
        {
            discussionMap.put(ALLOW_ALL_SITE_USERS_AND_GUESTS, new Integer(3));
        }
        // Email types skip 2 and 3 and give the logged-in key code 4, so emailPosting configured
        // at 3 still yields only 0 and 1.
        if(domainValue >= 4 && !"webPosting".equals(configType))
        {
            discussionMap.put(ALL_LOGGED_IN_USERS, new Integer(4));
        }
        // Code 5 maps to a different key per email type: known email addresses for posting, site
        // users and guests for monitoring.
        if(domainValue >= 5)
        {
            if("emailPosting".equals(configType))
            {
                discussionMap.put(ALL_KNOWN_EMAIL_ADDRESSES_ONLY, new Integer(5));
            }else if("emailMonitoring".equals(configType))
            {
                discussionMap.put(ALLOW_ALL_SITE_USERS_AND_GUESTS, new Integer(5));
            }
        }
        // Only email posting reaches 6; emailPosting at 6 gives 0, 1, 4, 5, 6, while
        // emailMonitoring at 6 stops at 5.
        if(domainValue >= 6 && "emailPosting".equals(configType))
        {
            discussionMap.put(ALLOW_ALL_SITE_USERS_AND_GUESTS, new Integer(6));
        }

        // A value above a type's highest code adds nothing beyond that code.
        return discussionMap;
    }
}
