/*
 * Asks the custom event handler service to process a new jar, named in the request, once the
 * ViewCustomizations check passes. An unauthorized session gets null back and nothing is
 * processed.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.customizations.ViewCustomizations;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidEventJarException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class LoadCustomization implements
		Command<LoadCustomizationRequest, Void> {

	@Inject
	private CustomEventHandlerService customEventHandlerService;

	@Inject
	private ViewCustomizations viewCustomizations;

	@Override
	public Class<LoadCustomizationRequest> getInputClass() {
		return LoadCustomizationRequest.class;
	}

	@Override
	public Void execute(UserSessionKey sessionKey, UserDO currentUserData,
			LoadCustomizationRequest input, Session session) {

		boolean isAuthorized = viewCustomizations.get(sessionKey,
				currentUserData, null);
		if (!isAuthorized) {
			return null;
		}
		// InvalidNameException and InvalidEventJarException are both caught with empty handlers. A
		// rejected name or an unusable jar therefore ends in the same null return as a successful
		// load.
		try {
			customEventHandlerService.processNewJar(input.getJarName(),
					sessionKey);
		} catch (InvalidNameException e) {
		} catch (InvalidEventJarException e) {
		}

		return null;
	}
}
