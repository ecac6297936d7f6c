/*
 * Shares the descriptors of one package across its tests. The @BeforeClass step reads the package
 * file, keeps every descriptor in a static list, deploys each application descriptor into the
 * ApplicationRegistry singleton and then initializes the applications. The tests check each
 * descriptor by its deployment type and look up types, relationships and templates in the
 * registry. They also expect DeploymentException from a second deployment of the same
 * applications, from a package with a bad entry, and from an application manager of the wrong
 * class. Registry state persists between tests, so the tests that read it rely on that one
 * deployment.
 */
package com.jalvinex.sf.server.common.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.ctf.applicationregistry.ApplicationRegistry;
import com.jalvinex.sf.server.apps.sfmain.application.ApplicationDef;
import com.jalvinex.sf.server.apps.sfmain.application.ObjectTypeDef;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.RelationshipTypeDO;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the package that sf.war ships (/META-INF/sf-package.xml) through the deployers' own descriptors, as
 * DeploymentServlet does, and registers its applications in the application registry as the server does (without the
 * object type rows of the database).
 */
public class PackageDeploymentTest {

    /**
     * The path is relative to the working directory, so the tests must run from the directory that
     * holds src/main/webapp.
     */
    private static final File PACKAGE = new File("src/main/webapp/sf/META-INF/sf-package.xml");

    /**
     * Filled once by deployPackage and read by several tests; it is static because JUnit makes a
     * new instance for each test.
     */
    private static final List<DeploymentDescriptor> smDescriptors = new ArrayList<DeploymentDescriptor>();

    @BeforeClass
    public static void deployPackage() throws Exception {
        PackageDescriptor pkg = (PackageDescriptor) DeploymentManager.getDeploymentManager()
                .getDeploymentDescriptor(DeploymentType.PACKAGE, PACKAGE.toURI().toURL());
        // The raw iterator is copied into the list, in the package's order, so the tests can walk
        // the descriptors more than once.
        for (Iterator i = pkg.getDeploymentDescriptors(); i.hasNext();) {
            smDescriptors.add((DeploymentDescriptor) i.next());
        }
        for (Iterator i = pkg.getDeploymentDescriptors(DeploymentType.APPLICATION); i.hasNext();) {
            ApplicationRegistry.getInstance().deployApplication((ApplicationDescriptor) i.next(), false);
        }
        // Initialization runs after every application has been deployed, so each application is
        // registered before any is initialized.
        ApplicationRegistry.getInstance().initializeApplications();
    }

    @Test
    public void everyDescriptorOfThePackageNamesClassesThatExist() throws Exception {
        VelocityEngine velocity = new VelocityEngine();
        // Velocity's log goes to NullLogChute, so evaluating templates writes no log output.
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocity.init();
        Map<String, String> prefixes = new HashMap<String, String>();
        int applications = 0;
        for (DeploymentDescriptor descriptor : smDescriptors) {
            switch (descriptor.getDeploymentType()) {
            case SERVICE:
                ServiceDescriptor service = (ServiceDescriptor) descriptor;
                // The service interface is the return type of the ServiceUtil getter named "get"
                // plus the service name, so a service without such a getter fails here with
                // NoSuchMethodException.
                Class<?> serviceInterface = ServiceUtil.class.getMethod("get" + service.getServiceName()).getReturnType();
                assertTrue(service.getServiceName(),
                        serviceInterface.isAssignableFrom(Class.forName(service.getImplementationClass())));
                break;
            case TRANSPORT:
                // A transport class that cannot be loaded makes Class.forName throw
                // ClassNotFoundException, which fails the test.
                Class.forName(((TransportDescriptor) descriptor).getTransportDef().getImplementationClass());
                break;
            case ADAPTER:
                assertNotNull(((AdapterDescriptor) descriptor).getAdapterDef().getAdapterClass());
                break;
            case APPLICATION:
                applications++;
                ApplicationDef app = ((ApplicationDescriptor) descriptor).getApplicationDef();
                assertNotNull(app.getApplicationName(), app.getApplicationManager());
                for (Object handle : app.getApplicationExportHandleNames()) {
                    // Export handle classes are only loaded, not instantiated.
                    Class.forName(app.getApplicationExportHandleDef((String) handle).getImplementationClass());
                }
                for (String typeName : app.getObjectTypeNames()) {
                    ObjectTypeDef type = app.getObjectTypeDef(typeName);
                    if (type.getSearchExportHandleName() != null) {
                        app.getApplicationExportHandleDef(type.getSearchExportHandleName());
                    }
                    // the id prefix of the type's own class is the one its keys are made with
                    ObjectType objectType = ObjectType.findObjectType(typeName);
                    // A type with no ObjectType class, or whose class has no prefix, skips the
                    // comparison.
                    if (objectType != null && objectType.getPrefix() != null) {
                        assertEquals(typeName, objectType.getPrefix(), type.getObjectTypePrefix());
                    }
                    if (type.getObjectTypePrefix() != null) {
                        // Map.put returns the type stored earlier under the same prefix. A null
                        // result therefore means no type of any application seen so far used that
                        // prefix, and the message names the clashing prefix.
                        assertEquals(type.getObjectTypePrefix(), null, prefixes.put(type.getObjectTypePrefix(), typeName));
                    }
                }
                for (String template : app.getMessageTemplateNames()) {
                    MessagingTemplateDO data = app.getMessageTemplateData(template);
                    assertEquals(template, data.getName());
                    // Title and body are both parsed and run against an empty context, so a
                    // template syntax error throws and fails the test.
                    velocity.evaluate(new VelocityContext(), new StringWriter(), template, data.getTitleTemplate());
                    velocity.evaluate(new VelocityContext(), new StringWriter(), template, data.getBodyTemplate());
                }
                break;
            default:
                // Any other deployment type in the package fails the test.
                fail("unexpected " + descriptor.getDeploymentType());
            }
        }
        // The count of application descriptors must equal the number of applications in the
        // registry, so the registry holds as many applications as the package describes.
        assertEquals(ApplicationRegistry.getInstance().getApplicationNames().length, applications);
    }

    @Test
    public void registeredApplicationsResolveTypesRelationshipsAndTemplates() throws Exception {
        ApplicationRegistry registry = ApplicationRegistry.getInstance();
        // A guid with the TrackerApp prefix must resolve to a tracker application folder key,
        // which depends on the prefixes the deployed applications registered.
        assertTrue(registry.getObjectKeyFromGuid("TrackerApp1001") instanceof TrackerAppFolderKey);
        RelationshipTypeDO assignment = registry.getRelationshipTypeData("TaskAssignment");
        // assertSame, because the relationship must hold the very instances that getType returns.
        assertSame(UserType.getType(), assignment.getOriginType());
        assertSame(TaskType.getType(), assignment.getTargetType());
        assertEquals("sfmain", registry.getApplicationDefFromTemplate("forgot_password").getApplicationName());
    }

    @Test
    public void aTemplateWithoutItsLocaleFallsBackToTheDefault() throws Exception {
        ApplicationDef sfmain = ApplicationRegistry.getInstance().getApplicationDef("sfmain");
        // The locale of the returned template is en and its body is the one given without a
        // locale, so a locale with no template of its own falls back to the default.
        MessagingTemplateDO french = sfmain.getMessageTemplateData("forgot_password", Locale.FRANCE);
        assertEquals("en", french.getLocale());
        assertEquals(sfmain.getMessageTemplateData("forgot_password").getBodyTemplate(), french.getBodyTemplate());
    }

    /**
     * Every application was already deployed in deployPackage, so deploying the first one again
     * throws and ends the loop.
     */
    @Test(expected = DeploymentException.class)
    public void anApplicationIsDeployedOnce() throws Exception {
        for (DeploymentDescriptor descriptor : smDescriptors) {
            if (descriptor instanceof ApplicationDescriptor) {
                ApplicationRegistry.getInstance().deployApplication((ApplicationDescriptor) descriptor, false);
            }
        }
    }

    @Test
    public void aPackageFailsOnAnUnknownTypeOrAMissingDescriptor() throws Exception {
        // The first entry names an existing descriptor under an unknown type; the second names a
        // known type with a descriptor path that does not exist.
        assertPackageFails("<deployment-type>widget</deployment-type>"
                + "<deployment-descriptor>/META-INF/deploy/service-pluggableservice.xml</deployment-descriptor>");
        assertPackageFails("<deployment-type>service</deployment-type>"
                + "<deployment-descriptor>/META-INF/deploy/no-such-service.xml</deployment-descriptor>");
    }

    @Test
    public void anApplicationManagerMustBeOne() throws Exception {
        try {
            // String can be loaded but is not accepted as a manager, so the cause check makes sure
            // the failure comes from the class's type and not from a class that could not be
            // found.
            new ApplicationDescriptor().initialize(write("application", "<application><application-name>x</application-name>"
                    + "<application-manager-class>java.lang.String</application-manager-class></application>"));
            fail();
        } catch (DeploymentException e) {
            assertFalse(e.getCause() instanceof ClassNotFoundException);
        }
    }

    private static void assertPackageFails(String deployment) throws Exception {
        try {
            new PackageDescriptor().initialize(write("package", "<package><package-name>p</package-name><deployment>"
                    + deployment + "</deployment></package>"));
            fail(deployment);
        } catch (DeploymentException e) {
            // Both failures are reported with the same message prefix, which names the package
            // deployment type.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Deployment failed: PACKAGE"));
        }
    }

    private static URL write(String name, String xml) throws Exception {
        // Each call writes a new temporary file that is deleted when the JVM exits; descriptors
        // initialize from its URL.
        File file = File.createTempFile(name, ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toURL();
    }
}
