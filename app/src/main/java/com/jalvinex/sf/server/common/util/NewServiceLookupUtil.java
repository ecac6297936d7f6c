package com.jalvinex.sf.server.common.util;

import com.galroto.ctf.common.services.simbel.SimbelService;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;

/**
 * Locator of the service beans of the newer service layer (com.galroto.ctf.common.services), for
 * code that cannot have them injected. The beans are looked up by their global JNDI names, and
 * the proxies are kept for the later calls.
 */
public final class NewServiceLookupUtil {

    /** EJB module of the beans. */
    private static final String CORE_MODULE = "core";

    private static final NewServiceLookupUtil smInstance = new NewServiceLookupUtil();

    private NewServiceLookupUtil() {
    }

    /**
     * @return the single instance
     */
    public static NewServiceLookupUtil getInstance() {
        return smInstance;
    }

    /**
     * @return the user service bean (UserServiceProxy)
     */
    public UserService getNewUserService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "UserServiceProxy", UserService.class);
    }

    /**
     * @return the simbel service bean (SimbelServiceProxy)
     */
    public SimbelService getNewSimbelService() {
        return ServiceUtilRestrictedIF.lookupService(CORE_MODULE, "SimbelServiceProxy", SimbelService.class);
    }
}
