/*
 * Starts a set of platform services when the container initializes this servlet, and stops the
 * services held by ServiceManager when it is destroyed. In init, the user, OAuth configuration,
 * core, RBAC, group and application configuration services are started one after another, and only
 * then does ServiceManager start its services. Each failure is rethrown as SfSystemException, so
 * initialization stops instead of carrying on with some services not started. After the services
 * are up, the JVM default locale is set to English.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.deployment.service.DeploymentService;
import com.jalvinex.sf.server.services.ServiceManager;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.util.Locale;

import javax.ejb.EJB;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This servlet starts and stops the SourceForge services.
 * 
 */
public class BootstrapServicesServlet extends HttpServlet {

    /**
     * Serial Version UID
     */
	private static final long serialVersionUID = -7736884044860647395L;

	/**
     * Logger
     */
    private static final Logger smLogger = Logger
            .getLogger(BootstrapServicesServlet.class);

    @EJB
    DeploymentService deploymentService;
   
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // super.init must run first so that the inherited getServletConfig and getServletContext
        // return this config.
        super.init(servletConfig);
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("BootstrapServicesServlet.init() - starting services");
        }
        try {
            // These six calls share one try block, so an exception from any of them skips every
            // call after it and also skips ServiceManager below.
            ServiceUtil.getUserService().start();
            ServiceUtil.getOAuthConfigService().start();
            ServiceUtil.getCoreService().start();
            ServiceUtil.getRBACService().start( null);
            ServiceUtil.getGroupService().start(null);
            ServiceUtil.getAppConfigurationService().start();
            
        } catch (SfApplicationException e) {
            // init only declares ServletException, so SfSystemException must be unchecked;
            // throwing it here aborts this servlet's initialization.
            throw new SfSystemException(e);
        }

        try {
            // Runs only after all six individual starts have succeeded; any exception is logged
            // and then rethrown wrapped, which also fails init.
            ServiceManager.getInstance().startServices();
        } catch (Exception e) {
            smLogger.error("Error starting SourceForge services!", e);
            throw new SfSystemException(e);
        }

        if (smLogger.isInfoEnabled()) {
            smLogger.info("*** Setting system default locale ***");
        }
        // Changes the default for the whole JVM, so every later Locale.getDefault() call in any
        // component sees English.
        Locale.setDefault(new Locale("en"));
        if (smLogger.isInfoEnabled()) {
            smLogger.info("*** Default locale : "
                    + Locale.getDefault().getDisplayName() + " ***");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        super.destroy();
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("BootstrapServicesServlet.destroy() - stopping services");
        }
        try {
            // A stop failure is logged, then rethrown out of destroy as an unchecked
            // SfSystemException.
            ServiceManager.getInstance().stopServices();
        } catch (Exception e) {
            smLogger.error("Error stopping services!", e);
            throw new SfSystemException(e);
        }
    }

}
