/*
 * Decides which license notice a user sees, returned as a slash-separated status path with a day
 * count. Each AccessControlService result becomes a path word; valid enterprise licenses needing
 * no notice get an empty response, and otherwise the path, a day count chosen by license type and
 * an SCM user limit check are filled in.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetLicenseStatus implements Command<Void, GetLicenseStatusResponse> {

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private UserService userService;

    /**
     * Trial length in days; days used is this minus days remaining, and twice it, 60, is how many
     * days an admin needs left to skip the notice.
     */
    private static final int TRIAL_MAX_DAYS = 30;

    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public GetLicenseStatusResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        boolean licenseExpired = !accessControlService.isLicenseValid(sessionKey);
        boolean hasEnteredLicense = accessControlService.hasEnteredLicenseMode(sessionKey);

        GetLicenseStatusResponse result = new GetLicenseStatusResponse();
        boolean isSiteAdmin = currentUserData != null && currentUserData.getIsSuperUser();
        int daysRemaining = accessControlService.getLicenseDaysRemaining(sessionKey);
        ReadWriteStatus readWriteStatus = accessControlService.getReadWriteStatus(sessionKey);
        String readWriteStatusValue = "scm";
        String licenseStatus = licenseExpired ? "expired" : "notExpired";
        String licenseType = hasEnteredLicense ? "enterprise" : "trial";
        String userPermission = isSiteAdmin ? "admin" : "notAdmin";

        // Defaults to scm above; only the two Any statuses switch it to alm, and the admin case
        // below can switch it to scm-rw.
        if (readWriteStatus == ReadWriteStatus.ReadOnlyAny || readWriteStatus == ReadWriteStatus.ReadWriteAny) {
            readWriteStatusValue = "alm";
        }
        // A site admin on a valid license with SCM read/write status is shown the scm-rw status
        if (isSiteAdmin && !licenseExpired && readWriteStatus == ReadWriteStatus.ReadWriteSCM) {
            // licenseStatus was already fixed, so the path still says notExpired; the flag only
            // adds the scm-rw segment and skips the early return, giving for an enterprise license
            // license/notExpired/enterprise/scm-rw/admin.
            licenseExpired = true;
            readWriteStatusValue = "scm-rw";
        }
        int daysUsed = TRIAL_MAX_DAYS - daysRemaining;
        // Returns with all fields unset: days null, status null, limit flag false. A non-admin on
        // a valid enterprise license always returns here; an admin only with 60 or more days left.
        if ("enterprise".equals(licenseType) && !licenseExpired &&
                (!isSiteAdmin || daysRemaining >= (TRIAL_MAX_DAYS * 2))) {
            return result;
        }
        Map<String, Integer> userLimitMap = accessControlService.getUserLimit(sessionKey);
        StringBuilder licenseStatusResponse = new StringBuilder();
        licenseStatusResponse.append("license/");
        licenseStatusResponse.append(licenseStatus);
        licenseStatusResponse.append("/");
        licenseStatusResponse.append(licenseType);
        if (licenseExpired) {
            licenseStatusResponse.append("/");
            licenseStatusResponse.append(readWriteStatusValue);
        }
        licenseStatusResponse.append("/");
        licenseStatusResponse.append(userPermission);
        result.setLicenseStatus(licenseStatusResponse.toString());
        // Enterprise shows days remaining while trial shows days used, e.g. 12 days remaining
        // gives 30 - 12 = 18.
        result.setDays("enterprise".equals(licenseType) ? daysRemaining : daysUsed);
        result.setScmLimitExceeded(readWriteStatus == ReadWriteStatus.ReadWriteAny &&
                userService.getScmUserCount(sessionKey) > userLimitMap.get(LicenseType.SCM.toString()));
        return result;
    }

}
