/*
 * Popup where an administrator views and manages the per-user resource cache held by the access
 * control service. Opening the popup needs global view permission, and a submitted button also
 * needs global edit permission. The submitted value selects disable, enable, clear or change size,
 * and each success is reported through a session message. The cache state and statistics are then
 * read after any change, so the popup shows the result.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AdminUserResourceCacheAction extends AbstractPopupAction {

  /**
   * {@inheritDoc}
   */
  public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response)
      throws RBACPermissionDeniedException {
    // Checked before anything else, so a user without view permission never reaches the cache
    // calls.
    requireGlobalViewPerm();

    if (isSubmitted()) {
      // Edit permission is required only for submissions, so viewing alone needs just the view
      // check.
      requireGlobalEditPerm();
      // A submit value matching none of the four buttons changes nothing, and the popup is simply
      // redrawn.
      String submitValue = getSubmittedValue();
      if ("Disable".equals(submitValue)) {
        getAccessControlService().disableUserResourceCache(new UserSessionKey[] { getSessionKey() });
        SessionMessages
            .addSessionMessage(request, "user_resource_cache_admin.disable_cache.success");
      } else if ("Enable".equals(submitValue)) {
        getAccessControlService().enableUserResourceCache(new UserSessionKey[] { getSessionKey() });
        SessionMessages
            .addSessionMessage(request, "user_resource_cache_admin.enable_cache.success");
      } else if ("ClearCache".equals(submitValue)) {
        getAccessControlService().clearUserResourceCache(new UserSessionKey[] { getSessionKey() });
        SessionMessages
            .addSessionMessage(request, "user_resource_cache_admin.clear_cache.success");
      } else if ("ChangeSize".equals(submitValue)) {
        AdminUserResourceCacheForm form = (AdminUserResourceCacheForm)actionForm;
        int maxCacheSize = getAccessControlService().getUserResourceCacheMaxSize(
            new UserSessionKey[] { getSessionKey() });
        int suggestedSize = form.getMaxSize();
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        int maxLimit = sfConfig.getUserResourceCacheMaxSizeLimit();
        // A request above the configured limit is reduced to the limit and reported. Example:
        // limit 1000, request 5000 gives an error message and a new size of 1000.
        if (suggestedSize > maxLimit) {
          SessionMessages.addSessionMessage(request,
              "user_resource_cache_admin.max_limit.error", new Object[] { String
                  .valueOf(maxLimit) });
          suggestedSize = maxLimit;
        }
        // The test reads the form value, not the clamped one, so zero or negative input changes
        // nothing. If the clamped size equals the current maximum, no call or success message
        // follows. Example: current 1000, limit 1000, request 5000 gives only the limit error.
        if (form.getMaxSize() > 0 && suggestedSize != maxCacheSize) {
          getAccessControlService().setUserResourceCacheMaximumSize(suggestedSize,
              new UserSessionKey[] { getSessionKey() });
          SessionMessages.addSessionMessage(request,
              "user_resource_cache_admin.max_cache_size.success");
        }
      }
    }

    // These reads come after any change above, so the popup shows the updated enabled flag, size,
    // maximum and statistics.
    request
        .setAttribute("isEnabled", getAccessControlService().isUserResourceCachingEnabled(
            new UserSessionKey[] { getSessionKey() }));
    request.setAttribute("currentSize", new Integer(getAccessControlService()
        .getUserResourceCacheSize(new UserSessionKey[] { getSessionKey() })));
    request.setAttribute("maxSize", new Integer(getAccessControlService()
        .getUserResourceCacheMaxSize(new UserSessionKey[] { getSessionKey() })));
    request.setAttribute("cacheStats", getAccessControlService().getUserResourceCacheStatistics(
        new UserSessionKey[] { getSessionKey() }));

    return findForward(actionMapping, "admin");
  }

}
