/*
 * Holds the system OAuth configuration, read once from an XML file and checked against a schema
 * from the classpath. The issuer and the client and service lists are exposed through one shared
 * instance. Loading runs during class initialization, so the first use of the class reads the
 * file, and a parse or validation failure surfaces as an initialization error.
 */
package com.galroto.ctf.idp.configuration;

import com.jalvinex.sf.common.configuration.SfPaths;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class SystemOAuthConfig {

    private static final String AUTH_CONFIG_SCHEMA = "oauth-configuration.xsd";

    private static final String AUTH_CONFIG_XML = "oauth-configuration.xml";

    private static final OAuthConfiguration CONFIGURATION = loadConfiguration();

    private static final SystemOAuthConfig INSTANCE = new SystemOAuthConfig();

    private SystemOAuthConfig() {
        // Prevent outside instantiation
    }

    private static OAuthConfiguration loadConfiguration() {

        try {
            // Load schema file
            URL schemaFileURL = SystemOAuthConfig.class.getClassLoader().getResource(
                    AUTH_CONFIG_SCHEMA);
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = schemaFactory.newSchema(schemaFileURL);

            // JAXB context
            JAXBContext context = JAXBContext.newInstance(OAuthConfiguration.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            unmarshaller.setSchema(schema);

            // Unmarshall Auth configuration file
            String authConfigPath = SfPaths.runtimeConfPath(AUTH_CONFIG_XML);
            // A document that fails the schema raises an exception here instead of yielding a
            // partly filled object.
            return (OAuthConfiguration) unmarshaller
                    .unmarshal(new File(authConfigPath));
        } catch (SAXException | JAXBException e) {
            // Checked XML errors are wrapped unchecked because this runs in a static initializer,
            // so the class then fails to initialize.
            throw new RuntimeException(e);
        }
    }

    public String getIssuer() {
        return CONFIGURATION.getIssuer();
    }

    /**
     * Returns the unmarshalled list itself, so callers that change it change the shared
     * configuration.
     */
    public List<ClientConfiguration> getSystemClientConfigurations() {
        return CONFIGURATION.getClientConfigurations();
    }

    public List<ServiceConfiguration> getSystemServiceConfigurations() {
        return CONFIGURATION.getServiceConfigurations();
    }

    public static SystemOAuthConfig getInstance() {
        return INSTANCE;
    }
}
