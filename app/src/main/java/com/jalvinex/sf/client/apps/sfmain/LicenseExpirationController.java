/*
 * Fills the request with attributes that a Tiles view reads to show license status. It asks the
 * access control service, with the current session key, for the days remaining, whether license
 * mode has been entered, and the read-write status. It records whether the license has expired,
 * then the days remaining or the trial day, then a status category, and finally login and
 * site-admin flags and purchase contact strings. Order matters: LICENSE_EXPIRED and
 * READ_WRITE_STATUS set early can be overwritten later for site administrators.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class LicenseExpirationController implements Controller {
    public static final String LICENSE_EXPIRED = "licenseExpired";
    public static final String DAYS_REMAINING = "daysRemaining";
    public static final String CURRENT_DAY = "currentDay";
    public static final String IS_LOGGEDIN = "isLoggedIn";
    public static final String IS_SITEADMIN = "isSiteAdmin";
    public static final String IS_ENTERPRISE_LICENSE = "isEnterpriseLicense";
    public static final String DISPLAY_WARNING = "displayWarning";
    public static final String READ_WRITE_STATUS = "readWriteStatus";

	private static final int TRIAL_MAX_DAYS = 30;

    /**
     * {@inheritDoc}
     * @param componentContext {@inheritDoc}
     * @param request {@inheritDoc}
     * @param response {@inheritDoc}
     * @param servletContext {@inheritDoc}
     * @throws ServletException {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    public void perform(final ComponentContext componentContext, final HttpServletRequest request,
            final HttpServletResponse response, final ServletContext servletContext) throws ServletException,
            IOException {
        final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        final boolean licenseExpired = !RequestUtil.isLicenseValid(request);
        // Each service call takes the session key wrapped in a one-element array. The same key is
        // reused for all three service calls in this method.
        final int daysRemaining = getAccessControlService().getLicenseDaysRemaining(new UserSessionKey[] {sessionKey});
        final boolean hasEnteredLicense = getAccessControlService().hasEnteredLicenseMode(new UserSessionKey[] {sessionKey});

        request.setAttribute(IS_ENTERPRISE_LICENSE, hasEnteredLicense);
        request.setAttribute(LICENSE_EXPIRED, licenseExpired);
        // Exactly one of DAYS_REMAINING or CURRENT_DAY is set, so the view must check
        // IS_ENTERPRISE_LICENSE before reading either.
        if (hasEnteredLicense) {
        	request.setAttribute(DAYS_REMAINING, daysRemaining);
        } else {
        	// The trial day is counted up from the remaining days. For example, 12 days remaining
        	// gives day 30 - 12 = 18; a negative remaining count would give a day past 30.
        	request.setAttribute(CURRENT_DAY, (TRIAL_MAX_DAYS - daysRemaining));
        }

        final ReadWriteStatus readWriteStatus =
            getAccessControlService().getReadWriteStatus(new UserSessionKey[] {sessionKey});
        // READ_WRITE_STATUS is only set here when the license is expired: "alm" for either of the
        // two Any statuses, and "scm" for every other status. With a valid license it stays unset
        // unless the site-admin branch below sets it.
        if (licenseExpired) {
            if (readWriteStatus == ReadWriteStatus.ReadOnlyAny || readWriteStatus == ReadWriteStatus.ReadWriteAny) {
                request.setAttribute(READ_WRITE_STATUS, "alm");
            } else {
                request.setAttribute(READ_WRITE_STATUS, "scm");
            }
        }

        // Users who are not logged in get neither IS_LOGGEDIN nor IS_SITEADMIN, so the view sees
        // those attributes as absent rather than false.
        if (SessionManager.isLoggedIn(request.getSession())) {
            request.setAttribute(IS_LOGGEDIN, Boolean.TRUE);

            if (SessionManager.getUserData(request).getIsSuperUser()) {
                request.setAttribute(IS_SITEADMIN, Boolean.TRUE);

                // This replaces the LICENSE_EXPIRED value set earlier in this method, so a site
                // admin with a valid license can still see the expired view, marked "scm-rw".
                if (!licenseExpired && readWriteStatus == ReadWriteStatus.ReadWriteSCM) {
                    // license expiration alerts for site administrators, when
                    // the users would have SCM only access
                    request.setAttribute(LICENSE_EXPIRED, true);
                    request.setAttribute(READ_WRITE_STATUS, "scm-rw");
                }
            } else {
                request.setAttribute(IS_SITEADMIN, Boolean.FALSE);
            }
        }

        // URL or email to which the customer should go for new license purchases
        request.setAttribute("purchaseUrl", MessageUtil.renderCommonString(request, "license.purchase.url"));
        request.setAttribute("purchaseEmail", MessageUtil.renderCommonString(request, "license.purchase.email"));
    }

    /**
     * returns the access control service.
     * @return the AccessControlService object
     */
    private static AccessControlService getAccessControlService() {
        // Looked up again on every call; perform makes three such lookups per request.
        return ServiceUtil.getAccessControlService();
    }

}
