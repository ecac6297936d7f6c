/*
 * Turns an integration namespace name into its identifier. The raw input string is the name, the
 * integration data service looks it up under the caller's session, and the GUID of the returned
 * namespace key is the result.
 */
package com.galroto.ctf.saturn.client.apps.integration;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integrationdata.service.IntegrationDataService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetIntegrationNamespaceIdByName implements Command<String, String> {

    
    @Inject
    IntegrationDataService integrationDataService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public String execute(UserSessionKey sessionKey, UserDO currentUserData,
            String input, Session session) {
        try {
            return integrationDataService.getNamespaceId(input, sessionKey).getGuid();
        } catch (NoSuchObjectException e) {
            // An unknown name surfaces as an unchecked system exception, so callers never receive
            // a null or empty id for a missing namespace.
            throw new SfSystemException(e);
        }
    }

}
