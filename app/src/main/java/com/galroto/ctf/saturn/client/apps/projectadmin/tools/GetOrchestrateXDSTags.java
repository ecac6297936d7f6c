/*
 * Command that takes no input and fetches orchestrate tags from a fixed endpoint, returning the
 * "tags" list or an empty list. Exceptions are logged, not thrown.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONObject;

@Dependent
public class GetOrchestrateXDSTags implements Command<Void, List<String>>  {

	@Inject
	private Logger logger;

	@Inject
	private OrchApiHelper orchApiHelper;
	
	private static final String XDS_TAGS_ENDPOINT= "/api/stable/tags";
	
	@Override
	public Class<Void> getInputClass() {
		return Void.class;
	}

	@Override
	public List<String> execute(UserSessionKey sessionKey, UserDO currentUserData,
			Void input, Session session) {
		
		if (currentUserData == null) {
			return null;
		}
		
		List<String> xdsTagsList = new ArrayList<String>();
		try {
			JSONObject xdsTags = orchApiHelper.get(sessionKey,
					session.getHttpServletRequest(), XDS_TAGS_ENDPOINT, JSONObject.class);
			
			// A null API result throws here; the catch logs it and the empty list is returned.
			if (xdsTags.get("tags") != null) {
				// This cast is unchecked: the parsed list is returned itself, and its elements are
				// not verified to be strings.
				xdsTagsList = (List<String>) xdsTags.get("tags");
			}

		} catch (Exception e) {
			logger.error(
					"Exception occurred in getting Orchestrate XDS tags ", e);
		}
		return xdsTagsList;
	}
}
