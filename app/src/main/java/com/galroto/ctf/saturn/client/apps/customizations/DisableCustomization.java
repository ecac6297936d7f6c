/*
 * Disables one custom event handler named by the key in a CustomizationRequest. ViewCustomizations
 * is checked first, and a refusal returns before the service is called. Every path returns null,
 * so callers get no outcome back from the result.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.customizations.ViewCustomizations;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DisableCustomization implements Command<CustomizationRequest, Void> {

	@Inject
	private CustomEventHandlerService customEventHandlerService;

	@Inject
	private ViewCustomizations viewCustomizations;

	@Override
	public Class<CustomizationRequest> getInputClass() {
		return CustomizationRequest.class;
	}

	@Override
	public Void execute(UserSessionKey sessionKey, UserDO currentUserData,
			CustomizationRequest input, Session session) {

		boolean isAuthorized = viewCustomizations.get(sessionKey,
				currentUserData, null);
		if (!isAuthorized) {
			return null;
		}
		// A NoSuchObjectException raised while disabling is swallowed, so the method falls through
		// to the same null return as a successful disable.
		try {
			customEventHandlerService.disableCustomEventHandler(input
					.getCustomizationKey(), sessionKey);
		} catch (NoSuchObjectException e) {
			// Do nothing.
		}

		return null;
	}
}
