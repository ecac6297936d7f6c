/*
 * Struts action that shows and changes the server log level for one logging category through the
 * core service. A plain visit reads the level of the default category and preloads the form with
 * it. A submission with the value "submit" writes the chosen level for the chosen category. Both
 * paths set the sidebar attributes first and return to the input page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Configure log level action
 */

public class ConfigureLogLevelAction extends AbstractAction {

    private static final String LOG_LEVEL = "LogLevel";
    private static final String LOG_CATEGORY = "LogCategory";
    /**
     * This category is used both to preload the form and as the fallback when the submitted
     * category is blank.
     */
    private static final String DEFAULT_LOG_CATEGORY = "JBOSS";

    private static final Logger smLogger = Logger.getLogger(ConfigureLogLevelAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {
        requireGlobalViewPerm();

        UserSessionKey userSessionKey = getSessionKey();

        request.setAttribute("selectedLink", "configureLogging");
        request.setAttribute("sysTools", Boolean.TRUE);
        request.setAttribute("showCustomEventHandlersLink", isCustomEventHandlersEnabled());

        DynaActionForm configureLoggingForm = (DynaActionForm) actionForm;
        if (isSubmitted()) {
            String submissionType = this.getSubmittedValue();
            if (!StringUtil.isEmpty(submissionType)) {
                // Any other submitted value falls through and redisplays the form without changing
                // the level.
                if (submissionType.equals("submit")) {
                    // set the loglevel

                    String newLogLevel = configureLoggingForm.get(LOG_LEVEL).toString();
                    String category = configureLoggingForm.get(LOG_CATEGORY).toString();

                    // A blank category falls back to JBOSS. For example, an empty field with the
                    // level "debug" sets category "JBOSS" to "DEBUG", because both strings are
                    // uppercased before the call.
                    if (StringUtil.isEmpty(category)) {
                        category = DEFAULT_LOG_CATEGORY;
                    }

                    getCoreService().setLogLevel(category.toUpperCase(), newLogLevel.toUpperCase(), new UserSessionKey[] {userSessionKey});

                    SessionMessages.addSessionMessage(request, "sfmain", "configure_logging.loglevel.success");
                }
            }
        } else {
            // get the loglevel
            String currentLogLevel = getCoreService().getLogLevel(DEFAULT_LOG_CATEGORY, new UserSessionKey[] {userSessionKey});

            configureLoggingForm.set(LOG_LEVEL, currentLogLevel);
            configureLoggingForm.set(LOG_CATEGORY, DEFAULT_LOG_CATEGORY);

            // The prefilled form is also exposed under "configureLogging" for the view.
            request.setAttribute("configureLogging", configureLoggingForm);
        }

        return findInputForward(mapping);
    }

}
