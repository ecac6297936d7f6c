/*
 * Builds the request attributes for the license display page. It reads the entered license key
 * into a map, and uses the default value map when the key is missing or malformed. It then adds
 * per-type user limits from the access control service and actual user counts from the user
 * service. When the entered machine identifier fails validation, it also sets error messages with
 * the summed registered user limits and the default machine identifier. The page reads all of this
 * from request attributes after the forward to the mapping's input.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.NoLicenseKeyException;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisplayLicenseAction extends AbstractAction {
	Logger mLogger = Logger.getLogger(DisplayLicenseAction.class);

	private static final String NUM_USERS_ERROR = "registeredNumUsersError";

	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
		// The permission check runs before any license lookup, so a caller who fails it gets no
		// attributes set on the request.
		requireGlobalViewPerm();
		Map enteredLicenseMap = null;
		boolean showDefaultAsRegistered = false;
		try {
			enteredLicenseMap = LicenseUtil.getValueMapFromLicense();
		} catch (InvalidLicenseKeyFormatException e) {
			// A malformed key is handled like a missing one: default values are shown as
			// registered. The parse error text is wrapped in parentheses, so a message X is shown
			// as "(X)".
			showDefaultAsRegistered = true;
			request.setAttribute(NUM_USERS_ERROR, "(" + e.getErrorMessage() + ")");
		} catch (NoLicenseKeyException e) {
			showDefaultAsRegistered = true;
		} finally {
			// The finally block sets the yes/no licenseEntered text from whether parsing produced
			// a map. It runs after either caught exception, and also before any other exception
			// propagates.
			if (enteredLicenseMap == null) {
				request.setAttribute("licenseEntered", MessageUtil.renderString(request, "sfmain",
						"display_license.license_entered.no"));
			} else {
				request.setAttribute("licenseEntered", MessageUtil.renderString(request, "sfmain",
						"display_license.license_entered.yes"));
			}
		}

		// Defaults replace the map only in the two caught cases. A null returned without an
		// exception is handled by the next check.
		if (showDefaultAsRegistered) {
			enteredLicenseMap = LicenseUtil.getDefaultValueMap();
		}

		// An empty map keeps the later get calls from failing on null; every lookup in it simply
		// returns null.
		if (enteredLicenseMap == null) {
			enteredLicenseMap = new HashMap<String,String>(); 
		}

		UserSessionKey sessionKey = getSessionKey();
		// The displayed limits come from the access control service keyed by each LicenseType
		// string, not from the parsed map. They are therefore the same whether or not the key
		// parsed.
		Map<String, Integer> userLimitMap = getAccessControlService().getUserLimit(new UserSessionKey[] { sessionKey });
		request.setAttribute("registeredNumAlmUsers", userLimitMap.get(LicenseType.ALM.toString()));
		request.setAttribute("registeredNumScmUsers", userLimitMap.get(LicenseType.SCM.toString()));
		request.setAttribute("registeredNumVcUsers", userLimitMap.get(LicenseType.VC.toString()));
		request.setAttribute("registeredNumDevOpsUsers", userLimitMap.get(LicenseType.DEVOPS.toString()));
		request.setAttribute("registeredNumTrackersUsers", userLimitMap.get(LicenseType.TRACKERS.toString()));
		request.setAttribute("registeredNumCollabUsers", userLimitMap.get(LicenseType.COLLABORATION.toString()));
		request.setAttribute("registeredNumForgeIQUsers", userLimitMap.get(LicenseType.FORGEIQ.toString()));

		// Holds the negation of RequestUtil.isLicenseValid. When it is false, the default machine
		// identifier is shown; when it is true, the entered one is shown.
		boolean isLicenseValid = !RequestUtil.isLicenseValid(request);
		boolean hasEnteredLicense = getAccessControlService().hasEnteredLicenseMode(new UserSessionKey[] {sessionKey});
		request.setAttribute("displayExpDate", hasEnteredLicense);
		String enteredMachineIdentifier = (String) enteredLicenseMap.get("RegisteredMachineIdentifier");
		// For an identifier rejected by isValidMachineIdentifier, the error carries the sum of the
		// seven registered counts read as strings from the map. For example, ALM "10", SCM "5" and
		// the rest "0" give 15. Each value must parse as an integer, because Integer.parseInt
		// throws otherwise. This error replaces any parse error stored earlier under the same
		// attribute.
		if (!LicenseUtil.isValidMachineIdentifier(enteredMachineIdentifier)) {
			Map defaultLicenseMap = LicenseUtil.getDefaultValueMap();
			String almUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumAlmUsers");
			String scmUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumScmUsers");
			String vcUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumVcUsers");
			String devOpsUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumDevOpsUsers");
			String trackersUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumTrackersUsers");
			String collabUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumCollaborationUsers");
			String forgeIQUserLimitStr = (String) enteredLicenseMap.get("RegisteredNumForgeIQUsers");

			request.setAttribute(NUM_USERS_ERROR, MessageUtil.renderString(request, SfMainApplication.getName(),
					"display_license.registered_num_alm_users.error", new Object[] {(Integer.parseInt(almUserLimitStr) +
					Integer.parseInt(scmUserLimitStr) + Integer.parseInt(vcUserLimitStr) + Integer.parseInt(devOpsUserLimitStr)
					+ Integer.parseInt(trackersUserLimitStr) + Integer.parseInt(collabUserLimitStr) +
					Integer.parseInt(forgeIQUserLimitStr)) } ));

			// The identifier error quotes the default map's machine identifier, not the entered
			// one.
			request.setAttribute("registeredMachineIdentifierError", MessageUtil.renderString(request,
					SfMainApplication.getName(), "display_license.registered_machine_identifier.error", 
					new Object[] {defaultLicenseMap.get("RegisteredMachineIdentifier")}));
		}
		if (!isLicenseValid) {
			Map defaultValueMap = LicenseUtil.getDefaultValueMap();
			request.setAttribute("registeredMachineIdentifier", defaultValueMap.get("RegisteredMachineIdentifier"));
		} else {
			request.setAttribute("registeredMachineIdentifier", enteredLicenseMap.get("RegisteredMachineIdentifier"));
		}
		request.setAttribute("registeredTo", enteredLicenseMap.get("RegisteredTo"));

		// The expiration date is always fetched and formatted for this request. displayExpDate
		// only records whether entered-license mode is on.
		Date expirationDate = getAccessControlService().getExpirationDate(new UserSessionKey[] { getSessionKey() });

		request.setAttribute("expDate", DateUtil.formatDisplayDate(expirationDate, request));

		UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
		// An empty type array is passed to getUsersCount. Any type missing from the result is
		// shown as 0, except ALM, whose value is passed through as is.
		Map<String,Integer> usersCount = userService.getUsersCount(new String[] { });
		request.setAttribute("actualNumScmUsers", (usersCount.containsKey(LicenseType.SCM.toString())) ?
				usersCount.get(LicenseType.SCM.toString()) : Integer.valueOf(0));
		request.setAttribute("actualNumAlmUsers", usersCount.get(LicenseType.ALM.toString()));
		request.setAttribute("actualNumVcUsers", (usersCount.containsKey(LicenseType.VC.toString())) ?
				usersCount.get(LicenseType.VC.toString()) : Integer.valueOf(0));
		request.setAttribute("actualNumDevOpsUsers", (usersCount.containsKey(LicenseType.DEVOPS.toString())) ?
				usersCount.get(LicenseType.DEVOPS.toString()) : Integer.valueOf(0));
		request.setAttribute("actualNumTrackersUsers", (usersCount.containsKey(LicenseType.TRACKERS.toString())) ?
				usersCount.get(LicenseType.TRACKERS.toString()) : Integer.valueOf(0));
		request.setAttribute("actualNumCollabUsers", (usersCount.containsKey(LicenseType.COLLABORATION.toString())) ?
				usersCount.get(LicenseType.COLLABORATION.toString()) : Integer.valueOf(0));
		request.setAttribute("actualNumForgeIQUsers", (usersCount.containsKey(LicenseType.FORGEIQ.toString())) ?
				usersCount.get(LicenseType.FORGEIQ.toString()) : Integer.valueOf(0));

		request.setAttribute("purchaseUrl", MessageUtil.renderCommonString(request, "license.purchase.url"));
		// The warning is true only when the read/write status is ReadWriteAny and the SCM user
		// count exceeds the SCM limit. For example, 12 users against a limit of 10 sets it, but 10
		// against 10 does not.
		request.setAttribute("displayLicenseWarning", ((getReadWriteStatus() == ReadWriteStatus.ReadWriteAny) && 
				((getUserService().getScmUserCount(new UserSessionKey[] { sessionKey })) > userLimitMap.get(LicenseType.SCM.toString()).intValue())));

		return actionMapping.getInputForward();
	}
}
