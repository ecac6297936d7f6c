/*
 * Command that takes no input and fetches the orchestrate schema list from a fixed endpoint,
 * returning a map from each schema's "name" to its "custom_schema_store_id". Errors are logged
 * rather than thrown, so with a user present the result is always a map, empty or partly filled.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class GetOrchestrateXDSSchemas implements Command<Void, Map<String, String>>  {

	@Inject
	private Logger logger;

	@Inject
	private OrchApiHelper orchApiHelper;
	
	private static final String XDS_SCHEMA_ENDPOINT= "/api/stable/schemas";
	
	@Override
	public Class<Void> getInputClass() {
		return Void.class;
	}

	@Override
	public Map<String, String> execute(UserSessionKey sessionKey, UserDO currentUserData,
			Void input, Session session) {
		
		if (currentUserData == null) {
			return null;
		}
		
		Map<String, String> xdsSchemaMap = new HashMap<String, String>();
		try {
			JSONArray xdsSchemas = orchApiHelper.get(sessionKey,
					session.getHttpServletRequest(), XDS_SCHEMA_ENDPOINT, JSONArray.class);
			
			// A null API result leaves the map empty.
			if (xdsSchemas != null) {
				for (Object schemaObject : xdsSchemas) {
					JSONObject xdsSchema = (JSONObject) schemaObject;
					// Both values are cast to String, and a non-string throws into the catch,
					// keeping the entries added so far. A repeated name overwrites the earlier
					// entry, and missing keys store null.
					xdsSchemaMap.put((String) xdsSchema.get("name"), (String) xdsSchema.get("custom_schema_store_id"));
				}
			}

		} catch (Exception e) {
			logger.error(
					"Exception occurred in getting Orchestrate XDS schemas ", e);

		}
		return xdsSchemaMap;

	}
}
