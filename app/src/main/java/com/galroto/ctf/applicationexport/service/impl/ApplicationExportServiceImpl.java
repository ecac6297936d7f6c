/*
 * Resolves export handles for an installed application. Handle names and each handle's data record
 * come from the injected application registry. The implementation class that the record names is
 * then loaded and instantiated by reflection. A failed registry lookup is reported as
 * NoSuchExportHandleException, and a failed class load is wrapped in SfSystemException.
 */
package com.galroto.ctf.applicationexport.service.impl;

import com.galroto.ctf.applicationexport.service.ApplicationExportService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.application.ApplicationExportHandleDO;
import com.jalvinex.sf.server.services.applicationexport.ApplicationExportHandle;
import com.jalvinex.sf.server.services.applicationexport.NoSuchExportHandleException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;

@Profiled
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ApplicationExportServiceImpl extends Service implements
        ApplicationExportService {

    /**
     * Raw map from handle name to handle object. getHandle checks it before asking the registry,
     * and it is keyed by handle name alone, without the application name.
     */
    private Map                        mHandleMap = new HashMap();

    @EJB
    private ApplicationRegistryService mAppRegistry;

    /**
     * @see ApplicationExportService#getHandleNamesByApplication(String)
     */
    public String[] getHandleNamesByApplication(String applicationname) throws SfApplicationException {
        // The application name goes straight to the registry, and any SfApplicationException it
        // raises reaches the caller unchanged.
        return mAppRegistry.getApplicationExportHandleNames(applicationname);

    }

    /**
     * @see ApplicationExportService#getHandle(String, String)
     */
    @SuppressWarnings("rawtypes")
    public ApplicationExportHandle getHandle(String appname,
            String handlename) throws NoSuchExportHandleException {
        if (mHandleMap.containsKey(handlename)) {
            return (ApplicationExportHandle) mHandleMap.get(handlename);
        }

        try {
            ApplicationExportHandleDO handleDO = mAppRegistry.getApplicationExportHandleData(appname,
                    handlename);

            String implclass = handleDO.getImplementationClass();
            // A record that names no implementation class is treated the same as a handle that is
            // not found.
            if (implclass == null) {
                throw new NoSuchExportHandleException(handlename);
            }

            Class applicationExportHandleClass = Class.forName(implclass);

            // Class.newInstance needs a concrete class with an accessible no-argument constructor.
            // Otherwise it throws InstantiationException or IllegalAccessException, and both are
            // wrapped below. Each call that misses the map builds a new instance.
            Object implclassInstance = applicationExportHandleClass.newInstance();
            // A class that loads but does not implement ApplicationExportHandle fails here with a
            // ClassCastException, which none of the catch clauses below handles.
            ApplicationExportHandle result = (ApplicationExportHandle) implclassInstance;

            return result;
        } catch (SfApplicationException e) {
            // Any registry failure becomes NoSuchExportHandleException carrying only the handle
            // name, so the application name is not part of the report.
            throw new NoSuchExportHandleException(handlename);
        } catch (ClassNotFoundException e) {
            throw new SfSystemException(e);
        } catch (InstantiationException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        }
    }

}
