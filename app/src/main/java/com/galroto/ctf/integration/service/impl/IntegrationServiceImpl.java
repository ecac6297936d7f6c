/*
 * Exposes integration administration as a singleton EJB with local and remote views. Adapter
 * queries go to AdapterHelperBean and external-system operations to ExternalSystemHelperBean, and
 * their results are returned unchanged. Startup can be reached through the container's
 * post-construct callback or through the service framework's start(ServiceMetaData). It first
 * checks the username-mode configuration against existing data and then creates the root
 * integration registry node. The adapter and external-system methods take trailing session keys
 * that their bodies do not forward. SessionInterceptor wraps the business methods except the three
 * marked with @ExcludeClassInterceptors.
 */
package com.galroto.ctf.integration.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.integration.ejb.impl.AdapterHelperBean;
import com.galroto.ctf.integration.ejb.impl.ExternalSystemHelperBean;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.integration.service.IntegrationServiceRemote;
import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.integration.IntegrationRegistryKeys;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.AdapterList;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.integration.ExternalSystemList;
import com.jalvinex.sf.server.services.integration.ExternalSystemStatusList;
import com.jalvinex.sf.server.services.integration.IntegrationAdapter;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Local(IntegrationService.class)
@Remote(IntegrationServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn("core.jar#RegistryServiceImpl")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class IntegrationServiceImpl extends Service implements IntegrationService {

    @Inject
    private Logger mLogger;
    @Inject
    private AdapterHelperBean adapterHelper;
    @Inject
    private ExternalSystemHelperBean externalSystemHelper;

    @EJB
    private RegistryService regService;
    
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /**
     * Runs the same checks and registry creation as the post-construct callback, so a second call
     * repeats them.
     */
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        start();
    }

    @PostConstruct
    private void start() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Starting Integration Service...");
        }

        // The relaxed-username flag is checked first. The Linux-username flag matters only when
        // relaxed mode is off.
        boolean isRelaxedUsernameMode = configurationHelperBean.getConfiguration().getIsRelaxedUsernameMode();
        boolean isLinuxUsernameMode = configurationHelperBean.getConfiguration().getIsLinuxUsernameMode();

        // In relaxed mode, startup fails if any SCM external system uses the adapter named exactly
        // "CVS". An SfSystemException thrown here stops startup before the registry node is
        // created.
        if(isRelaxedUsernameMode) {
            // This calls the bean's own method directly, with an empty session-key array, and
            // reaches the external-system helper.
            List<ExternalSystem> systems = listExternalSystems("SCM");
            for (Iterator i = systems.iterator(); i.hasNext();) {
                ExternalSystem row = (ExternalSystem) i.next();
                if(row.getAdapterName().equals("CVS")) {
                    throw new SfSystemException("Attempting to start SourceForge with sf.relaxedUsernameMode=true while having an existing CVS integration");
                }
            }
        } else if(!isLinuxUsernameMode) {
            // Reached only when both modes are off. Startup then fails if the user service reports
            // any relaxed usernames. In Linux mode neither check runs.
            boolean isRelaxedUsernameExists = NewServiceLookupUtil.getInstance().getNewUserService().isRelaxedUsernameExists();

            if(isRelaxedUsernameExists) {
                throw new SfSystemException("Attempting to start TeamForge Integrations with sf.relaxedUsernameMode=false while having users that have username which doesn't start with a letter.");
            }
        }

        /* Register the root Integration node in the registry */
        regService.createRegistryPath(IntegrationRegistryKeys.INTEGRATION_ROOT);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Started Integration Service.");
        }
    }

    /**
     * Returns a fixed message regardless of the actual state.
     */
    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        return "Service Working Properly";
    }

    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
        stop();
    }

    /**
     * Only logs. Nothing created in start, such as the registry path, is removed.
     */
    @PreDestroy
    private void stop() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Stopped Integration Service.");
        }
    }

    public String[] getAdapterCategories(UserSessionKey... sessionKey) {
        return adapterHelper.getAdapterCategories();
    }

    public AdapterList listAdapters(String adapterCategory, UserSessionKey... sessionKey) {
        return adapterHelper.listAdapters(adapterCategory);
    }

    public AdapterDO getAdapterData(String adapterName, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return adapterHelper.getAdapterData(adapterName);
    }

    @Override
    public ExternalSystemDO addExternalSystem(String title, String description, String adapterName, String adapterCategory, NamedValue[] params, UserSessionKey... sessionKey)
            throws ExternalSystemInvalidException {
        return externalSystemHelper.addExternalSystem(title, description, adapterName, adapterCategory, params);
    }

    @Override
    public List<ExternalSystem> listExternalSystems(String adapterCategory, UserSessionKey... sessionKey) {
        return externalSystemHelper.listExternalSystems(adapterCategory);
    }

    /**
     * Like getExternalSystemData(ExternalSystemKey) and getConnection, this overload bypasses
     * SessionInterceptor.
     */
    @ExcludeClassInterceptors
    public ExternalSystemList listExternalSystems(String adapterCategory, Filter filter, UserSessionKey... sessionKey) {
        return externalSystemHelper.listExternalSystems(adapterCategory, filter);
    }

    @Override
    public ExternalSystemDO getExternalSystemData(String systemId, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // The plain string id is wrapped in an ExternalSystemKey and then follows the same helper
        // path as the key overload. Unlike that overload, this one still runs under
        // SessionInterceptor.
        return externalSystemHelper.getExternalSystemData(new ExternalSystemKey(systemId));
    }

    @Override
    @ExcludeClassInterceptors
    public ExternalSystemDO getExternalSystemData(ExternalSystemKey systemId, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return externalSystemHelper.getExternalSystemData(systemId);
    }

    @Override
    public void setExternalSystemData(ExternalSystemDO systemData,UserSessionKey... sessionKey) throws NoSuchObjectException, ExternalSystemInvalidException {
        externalSystemHelper.setExternalSystemData(systemData);
    }

    public void verifyExternalSystem(ExternalSystemKey systemId,UserSessionKey... sessionKey) throws NoSuchObjectException, ExternalSystemInvalidException {
        externalSystemHelper.verifyExternalSystem(systemId);
    }

    public ExternalSystemStatusList getExternalSystemStatus(UserSessionKey... sessionKey) {
        return externalSystemHelper.getExternalSystemStatus();
    }

    @Override
    @ExcludeClassInterceptors
    public IntegrationAdapter getConnection(ExternalSystemKey systemId, UserSessionKey... sessionKey) throws NoSuchObjectException, ExternalSystemInvalidException {
        // Hands back the IntegrationAdapter built by the helper for the given system. Lookup and
        // validation failures surface as the declared exceptions.
        return externalSystemHelper.getConnection(systemId);
    }

    /**
     * Declares no checked exceptions, so any failure from the helper reaches the caller only as an
     * unchecked exception.
     */
    public void deleteExternalSystem(ExternalSystemKey systemId, UserSessionKey... sessionKey) {
        externalSystemHelper.deleteExternalSystem(systemId);

    }

}
