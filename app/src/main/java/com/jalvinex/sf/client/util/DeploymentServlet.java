package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.common.deployer.DeploymentException;
import com.jalvinex.sf.server.common.deployer.DeploymentManager;
import com.jalvinex.sf.server.common.deployer.DeploymentType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.velocity.app.Velocity;

/**
 * This servlet installs the packages when the web app is first loaded.
 */
public class DeploymentServlet extends HttpServlet {
 
  private static final long serialVersionUID = -437262524898804222L;

  /** Logger. */
  private static final Logger smLogger = Logger.getLogger(DeploymentServlet.class);

  /**
   * Initialize the DeploymentServlet.
   * 
   * @param servletConfig The ServletConfig object.
   * @throws ServletException Thrown if an exception occurs during servlet initialization.
   */
  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    // This must run first, because getServletContext below depends on the config stored by
    // super.init.
    super.init(servletConfig);

    smLogger.info("************* Begin Deployment *****************");

    try {
      // Load string resources
      URL stringResourcesUrl = getServletContext().getResource("/META-INF/sf-string-resources.xml");
      try {
        // The parse result is discarded. Malformed XML fails deployment here, before the localizer
        // loads anything.
        XmlHelper.parseXml(stringResourcesUrl);
      }
      catch (XmlException e) {
        throw new SfSystemException(e);
      }
      try {
        Localizer.loadStringResource(stringResourcesUrl);
      }
      catch (XmlException e) {
        smLogger.error("Deployment failed to load string resource: " + stringResourcesUrl, e);
        throw new SfSystemException(e);
      }
      smLogger.info("************* String Resources Loaded *****************");
  
      // Initiate package deployment
      URL packageDescriptorUrl = getServletContext().getResource("/META-INF/sf-package.xml");
      DeploymentManager deploymentManager = DeploymentManager.getDeploymentManager();
      try {
        // Packages are deployed only after the string resources are loaded.
        deploymentManager.deploy(DeploymentType.PACKAGE, packageDescriptorUrl);
      }
      catch (DeploymentException e) {
        smLogger.error("Deployment failed during bootstrap.", e);
        throw new SfSystemException(e);
      }
    } catch (MalformedURLException e) {
      // getResource throws this when a resource path is malformed. Every failure in init is
      // rethrown unchecked, because init only declares ServletException, so the web app does not
      // start.
      smLogger.error("Deployment failed to load resources");
      throw new SfSystemException(e);
    }

    smLogger.info("************* Package Deployed *****************");

    // Initialize the Velocity engine
    try {
      // Velocity properties
      Properties props = new Properties();

      // configuration for the FileResourceLoader
      // (points to $SF_HOME)
      props.put("resource.loader", "file, class");
      String sourceForgeHome = SfPaths.sourceforgeHome();
      props.put("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");

      // Looks for templates in $SF_OVERRIDES_HOME
      // then $SF_DATA_HOME, then $SF_HOME
      String sourceForgeOverrides = SfConfiguration.getConfiguration().getOverridesDir();
      // Template lookup order is overrides, then the data directory, then home, and the first
      // match wins. The class loader is only tried after all three directories.
      props.put("file.resource.loader.path",
          sourceForgeOverrides + "," + SfPaths.dataDir() + "," + sourceForgeHome);

      // Caching follows the configuration switch. When caching is on, templates are rechecked for
      // changes every 10 seconds.
      props.put("file.resource.loader.cache", 
          SfConfiguration.getConfiguration().getDisableVelocityCache() ? "false" : 
            "true");
      props.put("file.resource.loader.modificationCheckInterval", "10");

      // If the FileResourceLoader fails to find the template, it will then hand over to the ClasspathResourceLoader
      props.put("class.resource.loader.class",
          "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

      // Don't log the path of the template that was found
      props.put("resource.manager.logwhenfound", "false");

      // have velocity log  via Log4j
      props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
      props.put("runtime.log.logsystem.log4j.category", "org.apache.velocity");

      // Configures Velocimacro, allowing local macro definitions
      props.put("velocimacro.permissions.allow.inline.local.scope", "true");

      // Allow for global macros contained in the standard library
      // templates/VM_global_library.vm
      props.put("velocimacro.library", "templates/VM_global_library.vm");

      // Use UTF-8
      props.put("input.encoding", "UTF-8");
      props.put("output.encoding", "UTF-8");

      // Now initialize Velocity.
      try {
        // Velocity.init configures the process-wide singleton engine, so these properties apply to
        // every Velocity.* caller.
        Velocity.init(props);
      } catch (Exception e) {
        throw new SfSystemException("Unable to initialize velocity engine", e);
      }
    } catch (Exception e) {
      // The inner SfSystemException is caught here as well, so any Velocity setup failure is
      // logged once and then rethrown.
      smLogger.error("failed to initialize velocity", e);
      throw new SfSystemException(e);
    }
    smLogger.info("************* Velocity Initialized and Started *****************");

    smLogger.info("************* End Deployment *****************");
  }    
}
