/*
 * Produces two XML descriptors for an integrated application by rendering two Velocity templates
 * against one shared context. The context holds the component data, an iterator tool and a
 * StringUtils instance. getIntegratedApplicationDescriptors loads the data and builds the context,
 * and generateXmlString renders each named template into a string.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.uiframework.TemplateManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.IteratorTool;

public class IntegratedAppXmlGenerator {

	/**
	 * Returns the deployment XML descriptors for Integrated Application,
	 * generated from the ia_application.vm and ia_deploy.vm templates.
	 */
	public String[] getIntegratedApplicationDescriptors(
			UserSessionKey userSessionKey, String plugId) {

		PluggableService pluggableComponent = ServiceUtil
				.getPluggableService();
		PluggableComponentKey plugKey = null;
		PluggableComponentDO plugDO = null;
		try {
			// A null plugId skips the lookup, so the templates render with plugDO set to null.
			if (plugId != null) {
				plugKey = new PluggableComponentKey(plugId);
				plugDO = pluggableComponent.getPluggableAppData(plugKey,
						new UserSessionKey[] { userSessionKey });
			}
		} catch (NoSuchObjectException e) {
			// A missing component is rethrown as an unchecked system exception that names the key.
			throw new SfSystemException("Cannot find Integrated App with key: "
					+ plugKey.getGuid());
		}

		VelocityContext context = new VelocityContext();
		context.put("plugDO", plugDO);
		context.put("iterator", new IteratorTool());
		context.put("StringUtils", new StringUtils());

		// Index 0 holds the application descriptor and index 1 the deployment descriptor, both
		// rendered from the same context.
		String[] generatedXml = new String[2];

		generatedXml[0] = generateXmlString(context, "ia_application.vm");
		generatedXml[1] = generateXmlString(context, "ia_deploy.vm");

		return generatedXml;
	}

	/**
	 * Generates the XML string from the velocity template name
	 */
	private String generateXmlString(VelocityContext context,
			String templateName) {
		StringWriter intAppXML = new StringWriter();

		try {
			Template template = TemplateManager.getTemplate(templateName);
			template.merge(context, intAppXML);
		} catch (Exception ex) {
			// Any failure in loading or merging the template is wrapped as an unchecked system
			// exception, so no partial string is returned.
			throw new SfSystemException(ex);
		}

		return intAppXML.toString();

	}

}
