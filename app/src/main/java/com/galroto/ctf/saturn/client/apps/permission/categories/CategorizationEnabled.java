/*
 * Reports whether categorization is enabled by asking the categorization service from ServiceUtil,
 * wrapping the caller's session key in a one-element array.
 */
package com.galroto.ctf.saturn.client.apps.permission.categories;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class CategorizationEnabled implements DisplayComponent<Boolean, Void>
{
    public Class<Void> getInputType()
    {
        return null;
    }

    /**
     * Unlike the super-user checks, the user argument is ignored, so a null user does not force
     * false; only the session key reaches the service.
     */
    public Boolean get(UserSessionKey userSessionKey, UserDO user, Void nothing)
    {
        // The service is fetched from ServiceUtil on every call rather than injected.
        CategorizationService catApi = ServiceUtil.getCategorizationService();
        return catApi.isCategorizationEnabled(new UserSessionKey[]{userSessionKey});
    }
}
