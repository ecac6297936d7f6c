/*
 * Exposes an application's registry data as management bean attributes. Only the name is held.
 * Every other getter looks up the definition in ApplicationRegistryService by that name on each
 * call and returns one field of it, so values follow whatever the registry holds at that moment.
 * The registry reference is fetched by the field initializer, which runs before the constructor
 * body, once per instance.
 */
package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.jalvinex.sf.server.services.ServiceUtil;

/**
 * Implements <code>ManagedApplicationMBean</code>.
 *
 * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean
 */
public class ManagedApplication implements ManagedApplicationMBean {

    /** Member - name */
    private String mName;

    /** Member - Application Registry Service **/
    private ApplicationRegistryService appRegistry = ServiceUtil.getApplicationRegistryService();

    /** Constructor */
    public ManagedApplication(String name) {
        // The name is the only lookup key; it is stored as given and not checked against the
        // registry here.
        mName = name;
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean#getName()
     */
    @Override
    public String getName() {
        return mName;
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean#getTitle()
     */
    @Override
    public String getTitle() {
        // With a fresh lookup per attribute read, two getters called in turn can see different
        // registry states if the definition changes between the calls.
        ApplicationDefIF appData = appRegistry.getApplicationDef(mName);
        return appData.getTitle();
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean#getDescription()
     */
    @Override
    public String getDescription() {
        ApplicationDefIF appData = appRegistry.getApplicationDef(mName);
        return appData.getDescription();
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean#getVersion()
     */
    @Override
    public String getVersion() {
        ApplicationDefIF appData = appRegistry.getApplicationDef(mName);
        return appData.getApplicationVersion();
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean#getVendor()
     */
    @Override
    public String getVendor() {
        ApplicationDefIF appData = appRegistry.getApplicationDef(mName);
        return appData.getVendor();
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.apps.sfmain.application.ManagedApplicationMBean#getCopyright()
     */
    @Override
    public String getCopyright() {
        ApplicationDefIF appData = appRegistry.getApplicationDef(mName);
        return appData.getCopyright();
    }
}
