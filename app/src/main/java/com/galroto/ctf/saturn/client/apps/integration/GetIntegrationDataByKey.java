/*
 * Reads one stored integration value for an object. The request's object id is first resolved to
 * an object key through the core service, and the namespace id is wrapped in a namespace key. Both
 * keys and the request key then go to the integration data service under the caller's session.
 * Lookup and permission failures are rethrown as unchecked system exceptions rather than returned.
 */
package com.galroto.ctf.saturn.client.apps.integration;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integrationdata.service.IntegrationDataService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetIntegrationDataByKey implements Command<GetIntegrationDataByKeyRequest, String> {

    
    @Inject
    IntegrationDataService integrationDataService;

    @Inject
    CoreService coreService;
    
    @Override
    public Class<GetIntegrationDataByKeyRequest> getInputClass() {
        return GetIntegrationDataByKeyRequest.class;
    }

    @Override
    public String execute(UserSessionKey sessionKey, UserDO currentUserData,
            GetIntegrationDataByKeyRequest input, Session session) {
        try {
            // The object key is resolved first because the data lookup takes a key rather than the
            // raw id, so an unknown object id fails here before the data service is called.
            ObjectKey ok = coreService.getObjectKey(input.getObjectId(), sessionKey); 
            return integrationDataService.getData(new IntegrationDataNamespaceKey(input.getNamespaceId()), ok, input.getKey(), sessionKey);
        } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        
    }

}
