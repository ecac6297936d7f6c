/*
 * Shows and saves the discussion defaults of a project's discussion application folder: email
 * monitoring, email posting and web posting. Every request first puts the license modes, the
 * selected link and three option maps, built by getDefaultValueMapForDiscussions from the site
 * configuration, into request attributes. A submitted form needs the general admin permission;
 * with the "save" option it stores the three form values as preferences on the folder, and any
 * submission then adds a success message and returns to the input page. Otherwise the admin
 * permission is checked ignoring the license, the stored preferences are read, normalized and
 * capped at the configured maximum, and loaded into the form.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * AdminDiscussionAction to set the properties of discussions
 */

public class AdminDiscussionAction extends AbstractAction
{
    /**
     * Logger object to log information to the logger
     */
    private static final Logger smLogger = Logger
            .getLogger(AdminDiscussionAction.class);

    /**
     * Constant for submit option "save"
     */
    public static final String FORM_OPTION_SAVE = "save";

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,org.apache.struts.action.ActionForm,javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException
    {
        // The mapping must supply a DynaActionForm, because its three fields are read and set by
        // name; any other form type fails this cast with a ClassCastException.
        DynaActionForm form = (DynaActionForm) actionForm;
        // The same admin operation guards both paths, but the submit path checks it with the
        // license and the display path ignores the license.
        Operation discussionAdminOperation = 
            DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN;
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        // All three preferences are read from and written to this key of the project's discussion
        // application folder, so the cast relies on the core service returning a
        // DiscussionAppFolderKey for that folder.
        DiscussionAppFolderKey discussionAppfolderKey = 
            (DiscussionAppFolderKey) getCoreService().
            getFolderKey(DiscussionApplication.
                getApplicationFolder(projectPath),
                    new UserSessionKey[] { sessionKey });
        ConfigurationDO config = SfConfiguration.getConfiguration();
        // The map holds Boolean values that are unboxed below, so a license type missing from the
        // map would throw a NullPointerException.
        Map<LicenseType,Boolean> licenseMap = getUserLicenseMap();
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION);        
        request.setAttribute("almMode", isAlmMode);
        request.setAttribute("scmMode", isScmMode);
        request.setAttribute("devOpsMode", isDevOpsMode);
        request.setAttribute("collaborationMode", isCollaborationMode);        
        request.setAttribute("selectedLink", "discussion_admin");
        // The option maps are built before the submit branch so the input page can render them
        // after a save as well as on display.
        Map emailPostingOptions = getDefaultValueMapForDiscussions(request,
                "emailPosting", config);
        request.setAttribute("emailPostingOptions", emailPostingOptions);
        Map emailMonitoringOptions = getDefaultValueMapForDiscussions(
                request, "emailMonitoring", config);
        request.setAttribute("emailMonitoringOptions",
                emailMonitoringOptions);
        Map webPostingOptions = getDefaultValueMapForDiscussions(request,
                "webPosting", config);
        request.setAttribute("webPostingOptions", webPostingOptions);

        String emailMonitoring = null;
        String emailPosting = null;
        String webPosting = null;

        if (isSubmitted())
        {
            if (!AccessControl.hasGeneralPermission(request,
                    discussionAdminOperation))
            {
                throw new RBACPermissionDeniedException(
                        discussionAdminOperation);
            }

            String sfsubmit = getSubmittedValue();
            // Only the "save" option writes preferences; any other submitted value skips the
            // writes but still gets the success message and the input forward.
            if (FORM_OPTION_SAVE.equals(sfsubmit))
            {
                // The submitted strings are stored as given; the default of "1" and the cap at the
                // configured maximum are applied only when the values are read back for display.
                emailMonitoring = (String) form.get("emailMonitoring");
                emailPosting = (String) form.get("emailPosting");
                webPosting = (String) form.get("webPosting");

                try
                {
                    getCoreService().setPreference(
                            DiscussionAppFolderType.getType(),
                            null,
                            discussionAppfolderKey,
                            "emailMonitoring",
                            emailMonitoring,
                            new UserSessionKey[] { sessionKey });

                    getCoreService().setPreference(
                            DiscussionAppFolderType.getType(),
                            null,
                            discussionAppfolderKey,
                            "emailPosting",
                            emailPosting,
                            new UserSessionKey[] { sessionKey });

                    getCoreService().setPreference(
                            DiscussionAppFolderType.getType(),
                            null,
                            discussionAppfolderKey,
                            "webPosting",
                            webPosting,
                            new UserSessionKey[] { sessionKey });

                }
                catch (InvalidUsernameException e)
                {
                    // The preference calls declare InvalidUsernameException, which is wrapped in
                    // the unchecked SfSystemException so the action's signature need not declare
                    // it.
                    throw new SfSystemException(e);
                }
            }
            // The message and the forward sit outside the save check, so they run for every
            // submission.
            SessionMessages.addSessionMessage(request,
                    "admin_discussion.success");
            return findInputForward(actionMapping);
        }

        // Viewing the settings only needs the admin operation regardless of the user's license,
        // unlike saving them.
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(request,
                discussionAdminOperation, getProjectPath()))
        {
            throw new RBACPermissionDeniedException(discussionAdminOperation);
        }

        try
        {
            // Each stored value is cast to String, so a preference kept as another type would fail
            // here with a ClassCastException.
            emailMonitoring = (String) getCoreService().getPreferenceValue(
                    DiscussionAppFolderType.getType(), null,
                    discussionAppfolderKey, "emailMonitoring", true,
                    new UserSessionKey[] { getSessionKey() });

            emailPosting = (String) getCoreService().getPreferenceValue(
                    DiscussionAppFolderType.getType(), null,
                    discussionAppfolderKey, "emailPosting", true,
                    new UserSessionKey[] { getSessionKey() });

            webPosting = (String) getCoreService().getPreferenceValue(
                    DiscussionAppFolderType.getType(), null,
                    discussionAppfolderKey, "webPosting", true,
                    new UserSessionKey[] { getSessionKey() });
        }
        catch (InvalidUsernameException e)
        {
            throw new SfSystemException(e);
        }

        // An empty or non-numeric stored value defaults to "1", and any value is capped at the
        // site-wide maximum. For example, a stored "5" with a configured maximum of 3 is shown as "3".
        emailMonitoring = StringUtil.isEmpty(emailMonitoring) || !isInteger(emailMonitoring) ? "1"
                : emailMonitoring;
        // The empty and non-integer check just above means parseInt only sees a string that
        // isInteger accepted.
        if (config.getDiscussionEmailMonitoring() < Integer
                .parseInt(emailMonitoring))
        {
            emailMonitoring = String.valueOf(config
                    .getDiscussionEmailMonitoring());
        }

        emailPosting = StringUtil.isEmpty(emailPosting) || !isInteger(emailPosting) ? "1" : emailPosting;
        if (config.getDiscussionEmailPosting() < Integer
                .parseInt(emailPosting))
        {
            emailPosting = String.valueOf(config.getDiscussionEmailPosting());
        }

        webPosting = StringUtil.isEmpty(webPosting) || !isInteger(webPosting) ? "1" : webPosting;
        // With a configured web posting maximum of 2, a stored "3" is replaced by "2", and a
        // stored "0" or "2" is kept.
        if (config.getDiscussionWebPosting() < Integer.parseInt(webPosting))
        {
            webPosting = String.valueOf(config.getDiscussionWebPosting());
        }

        // Writing the normalized values into the form makes the option lists show them as the
        // selected choices.
        form.set("emailMonitoring", emailMonitoring);
        form.set("emailPosting", emailPosting);
        form.set("webPosting", webPosting);

        return findInputForward(actionMapping);
    }

    /**
     * @param request
     *            HttpServletRequest
     * @param configType
     *            String
     * @param config
     *            ConfigurationDO
     * @return Map
     */
    private Map getDefaultValueMapForDiscussions(HttpServletRequest request,
            String configType, ConfigurationDO config)
    {
        // Keys are the localized labels and values are the Integer option codes; LinkedHashMap
        // keeps insertion order, so options render in ascending code order and option 0 is always
        // first.
        Map discussionMap = new LinkedHashMap();
        // An unrecognized configType keeps the value 1, which yields only options 0 and 1.
        int domainValue = 1;
        discussionMap.put(MessageUtil.renderString(request, "discussion",
                "Forum.defaultOption0"), new Integer(0));

        if ("emailPosting".equals(configType))
        {
            domainValue = config.getDiscussionEmailPosting();
        }
        else if ("emailMonitoring".equals(configType))
        {
            domainValue = config.getDiscussionEmailMonitoring();
        }
        else if ("webPosting".equals(configType))
        {
            domainValue = config.getDiscussionWebPosting();
        }

        // Every type gets option 1 once its maximum reaches 1.
        if (domainValue >= 1)
        {
            discussionMap.put(MessageUtil.renderString(request, "discussion",
                    "Forum.defaultOption1"), new Integer(1));
        }
        // Web posting uses the codes 2 and 3, while the email types skip straight from 1 to 4, so
        // an email maximum of 2 or 3 still offers only options 0 and 1.
        if (domainValue >= 2 && "webPosting".equals(configType))
        {
            discussionMap.put(MessageUtil.renderString(request, "discussion",
                    "Forum.defaultOption4"), new Integer(2));
        }
        if (domainValue >= 3 && "webPosting".equals(configType))
        {
            discussionMap.put(MessageUtil.renderString(request, "discussion",
                    "Forum.defaultOption6"), new Integer(3));
        }
        // For example, email monitoring with a maximum of 5 yields codes 0, 1, 4 and 5, and the
        // label "Forum.defaultOption6" goes with code 5.
        if (domainValue >= 4 && !"webPosting".equals(configType))
        {
            discussionMap.put(MessageUtil.renderString(request, "discussion",
                    "Forum.defaultOption4"), new Integer(4));
        }
        // Code 5 gets a different label for each email type, and web posting never gets it.
        if (domainValue >= 5)
        {
            if ("emailPosting".equals(configType))
            {
                discussionMap.put(MessageUtil.renderString(request,
                        "discussion", "Forum.defaultOption5"), new Integer(5));
            }
            else if ("emailMonitoring".equals(configType))
            {
                discussionMap.put(MessageUtil.renderString(request,
                        "discussion", "Forum.defaultOption6"), new Integer(5));
            }
        }
        // Only email posting reaches code 6; with a maximum of 6 it yields codes 0, 1, 4, 5 and 6.
        if (domainValue >= 6 && "emailPosting".equals(configType))
        {
            discussionMap.put(MessageUtil.renderString(request, "discussion",
                    "Forum.defaultOption6"), new Integer(6));
        }
        return discussionMap;
    }
}
