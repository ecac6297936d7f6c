package com.jalvinex.sf.server.services;

import com.galroto.ctf.appregistry.service.RestrictedAppRegistryService;
import com.galroto.ctf.authentication.service.RestrictedAuthService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.RestrictedCacheService;
import com.galroto.ctf.core.service.RestrictedCoreService;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.user.service.RestrictedUserService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Static locator of the restricted service beans, and the JNDI look-up that {@link ServiceUtil}
 * shares. A bean is looked up under its portable global name,
 * java:global/&lt;application&gt;/&lt;module&gt;/&lt;bean&gt;!&lt;interface&gt;; the application name is the
 * one the deployed event service's own global name carries ({@link EventService#GLOBAL_JNDI_NAME}).
 * Every proxy found is kept by its JNDI name for the later calls; a failed look-up keeps nothing,
 * so the next call tries again.
 */
public final class ServiceUtilRestrictedIF {

    private static final String GLOBAL_PREFIX = "java:global/";

    /** EJB module of the restricted service beans. */
    private static final String CORE_MODULE = "core";

    /** Name of the deployed application, the word after java:global/ in the event service's name. */
    private static final String APPLICATION_NAME = applicationName(EventService.GLOBAL_JNDI_NAME);

    /** The services looked up so far, by JNDI name. */
    private static final Map<String, Object> smServices = new ConcurrentHashMap<String, Object>();

    private ServiceUtilRestrictedIF() {
    }

    /**
     * @return the RestrictedCoreService bean (RestrictedCoreServiceImpl)
     */
    public static RestrictedCoreService getCoreService() {
        return lookupService(CORE_MODULE, "RestrictedCoreServiceImpl", RestrictedCoreService.class);
    }

    /**
     * @return the RestrictedAuthService bean (RestrictedAuthServiceImpl)
     */
    public static RestrictedAuthService getAuthenticationService() {
        return lookupService(CORE_MODULE, "RestrictedAuthServiceImpl", RestrictedAuthService.class);
    }

    /**
     * @return the RestrictedCacheService bean (RestrictedCacheServiceImpl)
     */
    public static RestrictedCacheService getCacheService() {
        return lookupService(CORE_MODULE, "RestrictedCacheServiceImpl", RestrictedCacheService.class);
    }

    /**
     * @return the RestrictedUserService bean (RestrictedUserServiceImpl)
     */
    public static RestrictedUserService getUserService() {
        return lookupService(CORE_MODULE, "RestrictedUserServiceImpl", RestrictedUserService.class);
    }

    /**
     * @return the RestrictedAppRegistryService bean (RestrictedAppRegistryServiceImpl)
     */
    public static RestrictedAppRegistryService getAppRegistryService() {
        return lookupService(CORE_MODULE, "RestrictedAppRegistryServiceImpl", RestrictedAppRegistryService.class);
    }

    /**
     * Looks up a bean of this application by its global JNDI name.
     *
     * @param module the EJB module that holds the bean, e.g. "core"
     * @param beanName the bean's name
     * @param businessInterface the business interface to look up
     * @return the bean's proxy
     * @throws SfSystemException if the name is not bound
     */
    public static <T> T lookupService(String module, String beanName, Class<T> businessInterface) {
        final String jndiName = GLOBAL_PREFIX + APPLICATION_NAME + "/" + module + "/" + beanName + "!"
                + businessInterface.getName();
        Object service = smServices.get(jndiName);
        if (service == null) {
            // The look-up is made on the first call: a bean that asks for a service while it is being built (e.g. in a
            // field initializer) would otherwise have the server build that bean again, and so on without end.
            service = Proxy.newProxyInstance(businessInterface.getClassLoader(), new Class<?>[] { businessInterface },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(this, args);
                            }
                            try {
                                return method.invoke(lookupService(jndiName), args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    });
        }
        return businessInterface.cast(service);
    }

    /**
     * Looks up an object by its JNDI name; an object found before is returned from the cache.
     *
     * @param jndiName the JNDI name, e.g. a java:global name
     * @return the object bound to the name
     * @throws SfSystemException if the name is not bound
     */
    public static Object lookupService(String jndiName) {
        Object service = smServices.get(jndiName);
        if (service == null) {
            InitialContext context = null;
            try {
                context = new InitialContext();
                service = context.lookup(jndiName);
            } catch (NamingException e) {
                throw new SfSystemException("Service look-up failed: " + jndiName, e);
            } finally {
                closeQuietly(context);
            }
            smServices.put(jndiName, service);
        }
        return service;
    }

    /**
     * Returns the application name of a java:global name: the word between "java:global/" and
     * the next '/'.
     */
    private static String applicationName(String globalJndiName) {
        int end = globalJndiName.indexOf('/', GLOBAL_PREFIX.length());
        return globalJndiName.substring(GLOBAL_PREFIX.length(), end);
    }

    private static void closeQuietly(InitialContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                // The look-up is done; a context that cannot be closed holds nothing that is needed.
            }
        }
    }
}
