package com.jalvinex.sf.server.services;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.deployer.ServiceDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the services deployed from the service descriptors of the deployed packages, and starts and
 * stops them with the application. A service bean that the locator offers starts itself once, when
 * the container creates it; it is started here by its first call, its status. A service is looked
 * up by its name: the service the service
 * locator ({@link ServiceUtil}) offers under that name (e.g. "PluggableService" through
 * getPluggableService()), or else an instance of the descriptor's implementation class.
 */
public final class ServiceManager {

    private static final Logger smLogger = Logger.getLogger(ServiceManager.class);

    private static final ServiceManager smInstance = new ServiceManager();

    /** The deployed services by name, in deployment order. */
    private final Map<String, ServiceDescriptor> mDescriptors = new LinkedHashMap<String, ServiceDescriptor>();

    /** The service objects by name, once looked up. */
    private final Map<String, Object> mServices = new LinkedHashMap<String, Object>();

    /** The names of the services that the service locator offers. */
    private final java.util.Set<String> mLocatorServices = new java.util.HashSet<String>();

    /** The names of the started services, in start order. */
    private final List<String> mStarted = new ArrayList<String>();

    private boolean mRunning;

    private ServiceManager() {
    }

    /**
     * @return the service manager of the application
     */
    public static ServiceManager getInstance() {
        return smInstance;
    }

    /**
     * The service of a name.
     *
     * @param serviceName the name of a service, e.g. "PluggableService"
     * @return the service
     * @throws ServiceInitializationException if there is no such service
     */
    public static Object getService(String serviceName) {
        return smInstance.lookupService(serviceName);
    }

    /**
     * Adds a service from its descriptor; a service deployed while the services run is started at
     * once.
     *
     * @param descriptor the descriptor of the service
     * @throws DuplicateServiceException if a service of that name is deployed already
     */
    public synchronized void deployService(ServiceDescriptor descriptor) {
        String serviceName = descriptor.getServiceName();
        if (mDescriptors.containsKey(serviceName)) {
            throw new DuplicateServiceException(serviceName);
        }
        mDescriptors.put(serviceName, descriptor);
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Deployed service " + serviceName + " " + descriptor.getServiceVersion());
        }
        if (mRunning) {
            startService(serviceName);
        }
    }

    /**
     * Starts the deployed services that do not run yet, in deployment order.
     *
     * @throws ServiceInitializationException if a service fails to start
     */
    public synchronized void startServices() {
        mRunning = true;
        for (String serviceName : new ArrayList<String>(mDescriptors.keySet())) {
            if (!mStarted.contains(serviceName)) {
                startService(serviceName);
            }
        }
    }

    /**
     * Stops the running services, the last started first. Every service is stopped even if one
     * fails; the first failure is thrown afterwards.
     *
     * @throws ServiceInitializationException if a service fails to stop
     */
    public synchronized void stopServices() {
        mRunning = false;
        List<String> started = new ArrayList<String>(mStarted);
        Collections.reverse(started);
        ServiceInitializationException failure = null;
        for (String serviceName : started) {
            Object service = mServices.get(serviceName);
            mStarted.remove(serviceName);
            if (!(service instanceof Service)) {
                continue;
            }
            try {
                ((Service) service).stop(new ServiceMetaData());
            } catch (SfApplicationException e) {
                smLogger.error("Unable to stop service " + serviceName, e);
                if (failure == null) {
                    failure = new ServiceInitializationException(serviceName, e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void startService(String serviceName) {
        Object service = lookupService(serviceName);
        if (mLocatorServices.contains(serviceName)) {
            // A service bean of the locator starts itself (its @PostConstruct start) when the
            // container creates it, and looking it up does not create it: its status call does,
            // so that it starts once, now.
            touchService(serviceName, service);
        } else if (service instanceof Service) {
            try {
                ((Service) service).start(new ServiceMetaData());
            } catch (SfApplicationException e) {
                throw new ServiceInitializationException(serviceName, e);
            }
        }
        mStarted.add(serviceName);
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Started service " + serviceName);
        }
    }

    private void touchService(String serviceName, Object service) {
        for (Method method : service.getClass().getMethods()) {
            if (!"status".equals(method.getName())) {
                continue;
            }
            Object[] args = new Object[method.getParameterCount()];
            if (args.length > 0 && method.getParameterTypes()[0] == ServiceMetaData.class) {
                args[0] = new ServiceMetaData();
            }
            for (int i = 1; i < args.length; i++) {
                // the trailing session keys of a service call
                args[i] = java.lang.reflect.Array.newInstance(method.getParameterTypes()[i].getComponentType(), 0);
            }
            try {
                method.invoke(service, args);
            } catch (IllegalAccessException e) {
                throw new ServiceInitializationException(serviceName, e);
            } catch (InvocationTargetException e) {
                throw new ServiceInitializationException(serviceName,
                    e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            }
            return;
        }
    }

    private synchronized Object lookupService(String serviceName) {
        Object service = mServices.get(serviceName);
        if (service == null) {
            service = createService(serviceName);
            mServices.put(serviceName, service);
        }
        return service;
    }

    /**
     * The service offered by the service locator under the name, or else an instance of the
     * implementation class of the service's descriptor.
     */
    private Object createService(String serviceName) {
        try {
            Method getter = ServiceUtil.class.getMethod("get" + serviceName);
            Object service = getter.invoke(null);
            mLocatorServices.add(serviceName);
            return service;
        } catch (NoSuchMethodException e) {
            // not a service of the locator: use the descriptor's implementation class
        } catch (IllegalAccessException e) {
            throw new ServiceInitializationException(serviceName, e);
        } catch (InvocationTargetException e) {
            throw new ServiceInitializationException(serviceName,
                e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        }
        ServiceDescriptor descriptor = mDescriptors.get(serviceName);
        if (descriptor == null || descriptor.getImplementationClass() == null) {
            throw new ServiceInitializationException(serviceName);
        }
        try {
            return Class.forName(descriptor.getImplementationClass()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServiceInitializationException(serviceName, e);
        }
    }
}
