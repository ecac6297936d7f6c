/*
 * Lists the custom event handlers the service returns for the session, each mapped to a
 * CustomizationInfo and wrapped in a ListCustomizationsResponse. The command takes no input, so
 * getInputClass reports Void. After the ViewCustomizations check passes, the service list is
 * walked once in its own order and each row goes through rowToInfo. If the check fails, the method
 * returns null instead of a response, so callers must handle a null result.
 */
package com.galroto.ctf.saturn.client.apps.customizations;

import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.customizations.ViewCustomizations;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.services.event.CustomEventHandlerRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ListCustomizations implements
		Command<Void, ListCustomizationsResponse> {

	@Inject
	private CustomEventHandlerService customEventHandlerService;

	@Inject
	private ViewCustomizations viewCustomizations;

	@Override
	public Class<Void> getInputClass() {
		return Void.class;
	}

	@Override
	public ListCustomizationsResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, Void input, Session session) {

		boolean isAuthorized = viewCustomizations.get(sessionKey,
				currentUserData, null);
		if (!isAuthorized) {
			return null;
		}
		ListCustomizationsResponse result = new ListCustomizationsResponse();

		// Built fresh on every call, so an empty service list yields an empty list in the response
		// rather than null.
		List<CustomizationInfo> list = new ArrayList<CustomizationInfo>();

		CustomEventHandlerList customizations = customEventHandlerService
				.listEventHandlers(sessionKey);
		for (Iterator<CustomEventHandlerRow> iterator = customizations
				.iterator(); iterator.hasNext();) {
			CustomEventHandlerRow row = iterator.next();
			list.add(rowToInfo(row));
		}
		result.setCustomizations(list);
		return result;
	}

	/**
	 * Copies one row field by field: the id is the GUID string of the row's key, and the row's
	 * name becomes the jar name.
	 */
	private CustomizationInfo rowToInfo(CustomEventHandlerRow row) {
		CustomizationInfo info = new CustomizationInfo();
		info.setId(row.getId().getGuid());
		info.setJarName(row.getName());
		info.setCustomizationName(row.getCustomizationName());
		info.setDescription(row.getDescription());
		info.setEnabled(row.getEnabled());
		info.setPriority(row.getPriority());
		return info;
	}
}
