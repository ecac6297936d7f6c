/*
 * Runs one-time application startup when the container initializes this servlet. It sets the JVM
 * default locale to English and schedules a recurring user session cleanup job, unless the
 * sf.messagingDebugMode system property was "true" when the class loaded. It then prepares default
 * project data through PreloadDefaultProject and creates the wiki engine for the first time. The
 * preload steps run in a fixed order inside one try block, so a failure logs an error, skips the
 * remaining steps and still lets startup continue. The wiki engine is created only after
 * GalroToWikiContext has been filled with a fixed page, project and session; a failure there is
 * also only logged.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.ecyrd.jspwiki.WikiEngine;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.preload.PreloadDefaultProject;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.ejb.EJB;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This servlet runs the application's bootstrap process.
 *
 */
public class BootstrapServlet extends HttpServlet {
    /**
     * Serial Version UID
     **/
	private static final long serialVersionUID = -7780104577513278331L;

	/**
     * Logger
     */
    private static Logger smLogger = Logger.getLogger(BootstrapServlet.class);

    /**
     * Debugging mode for the messaging system.
     */
    private static boolean smDebugMode = "true".equals(System
            .getProperty("sf.messagingDebugMode"));


	@EJB
	private SchedulerService schedulerService;
	
    /**
     * Disables SSL certificate and host name validation when the
     * "sfmain.ssl.validate_certs" option is set to false.
     */
    static {
        String validateCerts = SfGlobalOptionsManager.getOptions()
        	.getOption("sfmain.ssl.validate_certs");
        if("false".equalsIgnoreCase(validateCerts)) {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        // do nothing, this will basically accept everything
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        // do nothing, this will basically accept everything
                    }
                }
            };
     
            // Install the all-trusting trust manager
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                smLogger.error("Error while trying to set fake SSL factory");
            }
     
            // Create a all-trusting host name verifier
            HostnameVerifier hv = new HostnameVerifier() {
                public boolean verify(String urlHostname, SSLSession certHostname) {
                    return true;
                }
            };
            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        }
    }
	

	/**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so that the inherited config accessors return this config.
        super.init(config);
        if (smLogger.isInfoEnabled()) {
            smLogger.info("*** Begin Bootstrap Process ***");
        }

        if (smLogger.isInfoEnabled()) {
            smLogger.info("*** Loading Sourceforge Global Options ***");
        }

        if (smLogger.isInfoEnabled()) {
            smLogger.info("*** Setting system default locale ***");
        }
        // Sets the default for the whole JVM, not only for this servlet.
        Locale.setDefault(new Locale("en"));

        if (smLogger.isInfoEnabled()) {
            smLogger.info("*** Starting project access tracker thread ***");
        }

        // smDebugMode is read once, when the class is initialized, so changing the system property
        // afterwards does not change this choice.
        if (!smDebugMode) {
        	// The six-field cron expression fires at second 0 of every fifth minute, for example
        	// 10:00:00, 10:05:00, 10:10:00.
        	ServiceUtil.getSchedulerService().scheduleJob("UserSessionCleanupJob", "UserSessionCleanupJobGroup", UserSessionCleanupJob.class, "UserSessionCleanupTrigger", "UserSessionCleanupTriggerGroup","0 0/5 * * * ?");
        } else {
            if (smLogger.isInfoEnabled()) {
                smLogger.info("Disabling UserSessionCleanupJob in test mode");
            }
        }

        // All preload work below runs as the system user session.
        PreloadDefaultProject preloadProject = new PreloadDefaultProject(
                UserConstants.SYSTEM_USERSESSION_KEY);
        try {
            // The system key fetched here and the project path fetched below are both passed to
            // createBrandingRepositoryIfNeeded, so these calls must stay before it.
            ExternalSystemKey sysKey = preloadProject.getSubversionSystemKey(false);
            smLogger.info("*** Subversion external integration : "
                    + sysKey.getGuid() + " ***");

            ProjectPath projPath = preloadProject.getDefaultProject();
            smLogger.info("Default Project with: "
                    + projPath.getProjectName() + " Available");

            // An exception from this check jumps to the catch below and skips the branding,
            // migration and SCM role steps that follow it.
            ServiceUtil.getSearchService().isSearchServerReachable(
                    new UserSessionKey[] { UserConstants.SYSTEM_USERSESSION_KEY });

            preloadProject.createBrandingRepositoryIfNeeded(projPath, sysKey);
            smLogger.info("Branding Repository Creation Done");

            // Runs only after the branding repository step has returned without an exception.
            preloadProject.migrateRemotePublishing();
            smLogger.info("Migrate Remote publishing repositories Done");
            
            // Last preload step; it runs only if every earlier call in this block succeeded.
            preloadProject.addSCMUserToSCMSystemSiteRole();
        } catch (Exception ex) {
            smLogger.error("Error creating the Branding repository.", ex);
        }

        if (smLogger.isInfoEnabled()) {
            smLogger.info("Before Intializing WikiEngine for the first time");
        }
        try {
            // Set up the wiki context before the engine is first initialized
            GalroToWikiContext.setWikiItemPath(new ItemPath("projects.look", "wiki",
                    "HomePage"));
            // The project path, session key, request URI and from-URL key are set together with
            // the item path above, and all of them come before getInstance below.
            GalroToWikiContext.setProjectPath(ProjectPath.LOOK_PROJECT_PATH);
            GalroToWikiContext.setSessionKey(new UserSessionKey("uses100"));
            GalroToWikiContext.setRequestURI("/sf/wiki/do/viewPage/projects.look/wiki/HomePage");
            GalroToWikiContext.setFromURLKey("FromBootstrap");
            // Any exception from engine creation or from the context setup above is logged, and
            // startup still reaches the end of init.
            WikiEngine.getInstance(config);
        } catch (Exception ex) {
            smLogger.error("Error Initializing Wiki engine : ", ex);
        }
        if (smLogger.isInfoEnabled()) {
            smLogger.info("After Initializing WikiEngine ***");
        }

        smLogger.info("*** End Bootstrap Process ***");
    }
}
