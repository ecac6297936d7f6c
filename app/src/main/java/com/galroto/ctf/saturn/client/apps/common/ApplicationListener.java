/*
 * At startup, wraps each available Command bean in a JSON servlet and registers it under a URL
 * derived from its class name, using the /ctf-api/ prefix and / between name parts. Commands whose
 * class name does not begin with the package prefix get no URL and are not registered.
 */
package com.galroto.ctf.saturn.client.apps.common;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebListener;

/**
 *
 * Initializes the CTF-CommonServlet commands
 * 
 * <pre>
 * com.galroto.ctf.saturn.client.apps.ActionPlugin$PluginGetData
 * 
 * will be mapped to
 * 
 * /ctf-api/actionPlugin/pluginGetData
 * </pre>
 */
@WebListener
@SuppressWarnings("rawtypes")
public class ApplicationListener<I, O> implements ServletContextListener {

	private static final String PREFIX = "com.galroto.ctf.saturn.client.apps.";

	@Inject
	private Instance<Command<?, ?>> mActions;

	public void contextInitialized(ServletContextEvent servletContextEvent) {

		ServletContext context = servletContextEvent.getServletContext();
		for (Command<?, ?> action : mActions) {
			String urlPattern = PatternExtractor.extract(action.getClass(), PREFIX, "/ctf-api/", "/");
			if (urlPattern != null) {
				Servlet servlet = new JSONServletDelegate<>(action);

				// The full class name serves as the servlet name, so each command class gets its
				// own registration.
				ServletRegistration.Dynamic dynamic = context.addServlet(action.getClass().getName(), servlet);
				dynamic.addMapping(urlPattern);
			}
		}
	}

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}
}
