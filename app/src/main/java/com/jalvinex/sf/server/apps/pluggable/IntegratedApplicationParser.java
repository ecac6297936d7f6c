/*
 * Parses the two XML descriptors of a pluggable integrated application into property objects,
 * using Commons Digester. Each public parse method builds a new validating Digester for that call.
 * It installs a DtdResolver subclass that accepts only one DTD file name and installs
 * DigesterErrorHandler so that validation errors abort the parse. It then registers pattern rules,
 * parses the stream and logs the resulting root object. The rules map element paths under the
 * integrated-application root to setters, method calls and nested objects made by factories, which
 * addSetNext attaches to the object beneath them when their element closes.
 */
package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.xml.DtdResolver;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class IntegratedApplicationParser {
    /**
     * Shared by both parse methods to log the full descriptor after a parse succeeds.
     */
    private static final Logger smLogger = Logger.getLogger(IntegratedApplicationParser.class);
    /**
     * Compared against only the last path segment of the DTD system ID that the deployment
     * descriptor declares, so the directory part of that reference is not checked.
     */
    private static final String DEP_DTD = "sf-pluggable-deploy-descriptor_1_0.dtd";
    private static final String APP_DTD = "sf-pluggable-application-descriptor_1_0.dtd";

    /**
     * Warnings are ignored, while error and fatalError rethrow, so any validation failure against
     * the DTD ends digester.parse with a SAXParseException that reaches the caller.
     */
    class DigesterErrorHandler implements ErrorHandler {

        /**
         * Warnings are swallowed, and parsing goes on without logging them.
         */
        public void warning(SAXParseException exception) throws SAXException {
        }

        /**
         * Without this rethrow, the Digester would report a recoverable DTD violation, such as an
         * element the DTD does not allow, and go on building objects from an invalid document.
         */
        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    }

    /**
     * Returns the object created for the root element, fully populated by the rules below; read
     * failures, a wrong DTD reference or invalid content all surface as IOException or
     * SAXException instead of a partial result.
     */
    public IntegratedAppApplicationProperties parseApplicationDescriptor(InputStream in) throws IOException, SAXException {
        Digester digester = new Digester();
        digester.setValidating(true);

        // Resolves DTDs through DtdResolver and rejects any DTD other than
        // the application descriptor DTD.
        digester.setEntityResolver(new DtdResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                // The parent resolver runs first, so a failure to resolve the entity surfaces
                // before the name check is made.
                InputSource is = super.resolveEntity(publicId, systemId);

                // Verify the DTD reference as specified in the descriptor.
                String systemIdBaseName = systemId.substring(systemId.lastIndexOf('/') + 1);
                // The comparison is exact and case-sensitive, so even a deployment descriptor DTD
                // is refused here.
                if (!systemIdBaseName.equals(APP_DTD)) {
                    throw new SAXException("The DTD of Application Descriptor should be " + APP_DTD);
                }
                return is;
            }
        });

        // Enforce strict parsing--fail on any error.
        digester.setErrorHandler(new DigesterErrorHandler());

        // The rules must be registered before parse is called, because the Digester matches each
        // element against the rules it holds at that moment.
        addApplicationDescriptorRules(digester);
        // Digester.parse returns the first object pushed onto its stack, which is the one created
        // for the root element, so this cast holds for any document that passes validation.
        IntegratedAppApplicationProperties intAppDef = (IntegratedAppApplicationProperties) digester.parse(in);
        smLogger.info("[ Integrated App Application Descriptor: \n" + intAppDef.toString() + "\n ]");
        return intAppDef;
    }

    /**
     * Adds digester rules for application descriptor parsing.
     *
     * @param digester
     * @throws SAXException
     */
    private void addApplicationDescriptorRules(Digester digester) throws SAXException {
        // The root object stays at the bottom of the object stack for the whole parse, so each
        // addSetNext for a direct child of the root calls its add or set method.
        digester.addObjectCreate("integrated-application",
                IntegratedAppApplicationProperties.class);
        // With only a pattern, the element's body text goes to the bean property that has the
        // element's own name, here setName.
        digester.addBeanPropertySetter("integrated-application/name");
        digester.addBeanPropertySetter("integrated-application/description");
        digester.addBeanPropertySetter("integrated-application/license");
        digester.addBeanPropertySetter("integrated-application/prefix");
        // The element name does not match the setter, so CallMethod is used; with one String
        // parameter and CallParam index 0 with no attribute, the body text becomes the argument,
        // and the call runs when the element ends.
        digester.addCallMethod("integrated-application/id-pattern", "setIdPattern",
                1);
        digester.addCallParam("integrated-application/id-pattern", 0);
        // Same body-text-to-method pattern as id-pattern, passing the text as a String to
        // setRequireprefixproject.
        digester.addCallMethod("integrated-application/require-per-project-prefix",
                "setRequireprefixproject", 1);
        digester.addCallParam("integrated-application/require-per-project-prefix",
                0);
        digester.addCallMethod("integrated-application/require-scm-integration",
                "setRequirescmintegration", 1);
        digester.addCallParam("integrated-application/require-scm-integration",
                0);
        digester.addCallMethod("integrated-application/is-search-supported",
                "setIsSearchSupported", 1);
        digester.addCallParam("integrated-application/is-search-supported",
                0);
        // Parser for permission element
        digester.addFactoryCreate("integrated-application/permissions/permission",
                new AbstractObjectCreationFactory() {
                    // Permission is an inner class and needs an enclosing instance, so a new,
                    // unrelated IntegratedAppApplicationProperties is created for it rather than
                    // the root being built.
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        // Create the new permission...
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Permission();
                    }
                });
        // Three CallMethod rules share this pattern, and each CallParam is registered right after
        // its CallMethod so it fills that call's parameter array; reordering these pairs would
        // hand a value to the wrong method.
        digester.addCallMethod("integrated-application/permissions/permission",
                "setName", 1);
        digester.addCallParam("integrated-application/permissions/permission",
                0);
        // e.g. <permission isToolAdmin="x" dapMappedTo="y">P</permission> gives setName("P"),
        // setToolAdmin("x") and setDapMappedTo("y") on the new Permission.
        digester.addCallMethod("integrated-application/permissions/permission",
                "setToolAdmin", 1);
        digester.addCallParam("integrated-application/permissions/permission", 0, "isToolAdmin");
        digester.addCallMethod("integrated-application/permissions/permission",
                "setDapMappedTo", 1);
        digester.addCallParam("integrated-application/permissions/permission", 0, "dapMappedTo");
        // Runs when the permission element closes, after its method calls, and passes the finished
        // Permission to addPermission on the root below it.
        digester.addSetNext("integrated-application/permissions/permission",
                "addPermission");

        // Parser for page component element
        digester.addFactoryCreate("integrated-application/page-component",
                new AbstractObjectCreationFactory() {

                    // A new PageComponent is pushed for each page-component element and set on the
                    // root by setPageComponent when the element closes.
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new PageComponent();
                    }
                });
        digester.addCallMethod("integrated-application/page-component/require-page-component",
                "setRequirePageComponent", 1);
        digester.addCallParam("integrated-application/page-component/require-page-component", 0);
        // addSetNext fires at the end of page-component, after the nested details element has
        // already been attached, so the page component is complete when the root receives it.
        digester.addSetNext("integrated-application/page-component", "setPageComponent");
        digester.addFactoryCreate("integrated-application/page-component/page-component-details",
                new AbstractObjectCreationFactory() {
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        // Built on a new, unrelated outer pair of objects, yet attached by
                        // setPageComponentDetails to the real PageComponent below it on the stack.
                        return (new IntegratedAppApplicationProperties()).new PageComponent().new PageComponentDetails();
                    }
                });
        digester.addBeanPropertySetter("integrated-application/page-component/page-component-details/inputtype");
        digester.addBeanPropertySetter("integrated-application/page-component/page-component-details/resultformat");
        digester.addBeanPropertySetter("integrated-application/page-component/page-component-details/description");
        digester.addBeanPropertySetter("integrated-application/page-component/page-component-details/title");
        digester.addSetNext("integrated-application/page-component/page-component-details", "setPageComponentDetails");

        // Parser for configuration form parameters
        digester.addFactoryCreate("integrated-application/config-parameters/param",
                new AbstractObjectCreationFactory() {

                    // Each param under config-parameters becomes its own Param, which is the top
                    // of the stack while its child elements are read.
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Param();
                    }
                });
        digester.addBeanPropertySetter("integrated-application/config-parameters/param/title");
        digester.addBeanPropertySetter("integrated-application/config-parameters/param/name");
        digester.addBeanPropertySetter("integrated-application/config-parameters/param/description");
        digester.addBeanPropertySetter("integrated-application/config-parameters/param/defaultvalue");
        digester.addBeanPropertySetter("integrated-application/config-parameters/param/displaytype");
        // No object is created for displaytype, so its attributes become properties of the
        // enclosing Param, while its body text goes to that Param's displaytype property through
        // the previous rule.
        digester.addSetProperties("integrated-application/config-parameters/param/displaytype");
        // What to do when its closed
        digester.addSetNext("integrated-application/config-parameters/param",
                "addConfigParam");

        digester.addFactoryCreate("integrated-application/config-parameters/param/option",
                new AbstractObjectCreationFactory() {

                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        // Option is nested in Param, so a new, unrelated Param serves only as its
                        // enclosing instance; the real parent is the Param below it on the stack.
                        return dummyIntAppD.new Param().new Option();
                    }
                });
        digester.addCallMethod("integrated-application/config-parameters/param/option",
                "setValue", 1);
        digester.addCallParam("integrated-application/config-parameters/param/option", 0);
        digester.addCallMethod("integrated-application/config-parameters/param/option",
                "setName", 1);
        // e.g. <option name="A">1</option> gives setValue("1") from the body and setName("A") from
        // the attribute.
        digester.addCallParam("integrated-application/config-parameters/param/option", 0, "name");

        // Attaches each option to the Param currently being built, so a param's options accumulate
        // in document order.
        digester.addSetNext("integrated-application/config-parameters/param/option",
                "addOption");
        // Rules are selected by element path, not by registration order, so this rule applies to
        // editable even though it is registered after the option rules.
        digester.addBeanPropertySetter("integrated-application/config-parameters/param/editable");


        // Parser for global configuration form parameters
        digester.addFactoryCreate("integrated-application/global-config-params/param",
                new AbstractObjectCreationFactory() {
                    // The rule set matches the one for config-parameters, but the finished Param
                    // goes to addGlobalConfigParam, which keeps global parameters apart from the
                    // others.
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Param();
                    }
                });
        digester.addBeanPropertySetter("integrated-application/global-config-params/param/title");
        digester.addBeanPropertySetter("integrated-application/global-config-params/param/name");
        digester.addBeanPropertySetter("integrated-application/global-config-params/param/description");
        digester.addBeanPropertySetter("integrated-application/global-config-params/param/defaultvalue");
        digester.addBeanPropertySetter("integrated-application/global-config-params/param/displaytype");
        digester.addSetProperties("integrated-application/global-config-params/param/displaytype");
        // What to do when its closed
        digester.addSetNext("integrated-application/global-config-params/param",
                "addGlobalConfigParam");

        digester.addFactoryCreate("integrated-application/global-config-params/param/option",
                new AbstractObjectCreationFactory() {
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Param().new Option();
                    }
                });
        digester.addCallMethod("integrated-application/global-config-params/param/option",
                "setValue", 1);
        digester.addCallParam("integrated-application/global-config-params/param/option", 0);
        digester.addCallMethod("integrated-application/global-config-params/param/option",
                "setName", 1);
        digester.addCallParam("integrated-application/global-config-params/param/option", 0, "name");
        digester.addSetNext("integrated-application/global-config-params/param/option",
                "addOption");
        // Sets editable on the global Param from the element's body text.
        digester.addBeanPropertySetter("integrated-application/global-config-params/param/editable");

        // Parser for snippet definitions
        digester.addFactoryCreate("integrated-application/snippets/snippet",
                new AbstractObjectCreationFactory() {

                    // Each snippet becomes a Snippet that holds its own parameters, and addSnippet
                    // attaches it to the root.
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Snippet();
                    }
                });
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/appname");
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/action");
        digester.addSetNext("integrated-application/snippets/snippet",
                "addSnippet");
        digester.addFactoryCreate("integrated-application/snippets/snippet/config-parameters/param",
                new AbstractObjectCreationFactory() {

                    // These Params sit above a Snippet on the stack, so they attach to that
                    // Snippet, not to the root.
                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Param();
                    }
                });
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/config-parameters/param/title");
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/config-parameters/param/name");
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/config-parameters/param/description");
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/config-parameters/param/defaultvalue");
        digester.addBeanPropertySetter("integrated-application/snippets/snippet/config-parameters/param/displaytype");
        digester.addSetProperties("integrated-application/snippets/snippet/config-parameters/param/displaytype");
        // What to do when its closed
        digester.addSetNext("integrated-application/snippets/snippet/config-parameters/param",
                "addConfigParameter");

        digester.addFactoryCreate("integrated-application/snippets/snippet/config-parameters/param/option",
                new AbstractObjectCreationFactory() {

                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Param().new Option();
                    }
                });
        digester.addCallMethod("integrated-application/snippets/snippet/config-parameters/param/option",
                "setValue", 1);
        digester.addCallParam("integrated-application/snippets/snippet/config-parameters/param/option", 0);
        digester.addCallMethod("integrated-application/snippets/snippet/config-parameters/param/option",
                "setName", 1);
        digester.addCallParam("integrated-application/snippets/snippet/config-parameters/param/option", 0, "name");

        // Each option goes to the enclosing snippet parameter, as in the other two parameter
        // blocks.
        digester.addSetNext("integrated-application/snippets/snippet/config-parameters/param/option",
                "addOption");

        digester.addFactoryCreate("integrated-application/bundles/bundle",
                new AbstractObjectCreationFactory() {

                    @Override
                    public Object createObject(Attributes attributes) throws Exception {
                        // One Bundle is pushed for each bundle element and collects the key
                        // entries nested in it.
                        IntegratedAppApplicationProperties dummyIntAppD = new IntegratedAppApplicationProperties();
                        return dummyIntAppD.new Bundle();
                    }
                });

        // Each attribute on the bundle element is copied to the Bundle's bean property of the same
        // name before any keys are read.
        digester.addSetProperties("integrated-application/bundles/bundle");
        // Two parameters: index 0 from the key's name attribute and index 1 from its body text, so
        // <key name="k">v</key> calls addResource("k", "v") once for each key.
        digester.addCallMethod("integrated-application/bundles/bundle/key",
                "addResource", 2);
        digester.addCallParam("integrated-application/bundles/bundle/key", 0, "name");
        digester.addCallParam("integrated-application/bundles/bundle/key", 1);
        // Attaches the finished Bundle, with all its resources, to the root through addBundle.
        digester.addSetNext("integrated-application/bundles/bundle",
                "addBundle");


    }

    /**
     * Follows the same steps as parseApplicationDescriptor, with the deployment DTD name and a
     * smaller rule set; it returns the populated deployment root or throws.
     */
    public IntegratedAppDeploymentProperties parseDeploymentDescriptor(InputStream in) throws IOException, SAXException {
        Digester digester = new Digester();
        digester.setValidating(true);

        // Resolves DTDs through DtdResolver and rejects any DTD other than
        // the deployment descriptor DTD.
        digester.setEntityResolver(new DtdResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                // The parent resolver runs first, then only the file name of the DTD reference is
                // checked.
                InputSource is = super.resolveEntity(publicId, systemId);

                // Verify the DTD reference as specified in the descriptor.
                String systemIdBaseName = systemId.substring(systemId.lastIndexOf('/') + 1);
                // Only the deployment DTD file name is accepted, so an application descriptor
                // passed here fails before its content is read.
                if (!systemIdBaseName.equals(DEP_DTD)) {
                    throw new SAXException("The DTD of Deploy Descriptor should be " + DEP_DTD);
                }
                return is;
            }
        });

        // Enforce strict parsing--fail on any error.
        digester.setErrorHandler(new DigesterErrorHandler());

        addDeploymentDescriptorRules(digester);
        // The cast holds because the only object-create rule in this rule set makes
        // IntegratedAppDeploymentProperties for the root.
        IntegratedAppDeploymentProperties intAppDepDef = (IntegratedAppDeploymentProperties) digester.parse(in);
        smLogger.info("[ Integrated Application Deployment Descriptor: \n" + intAppDepDef.toString() + "\n ]");
        return intAppDepDef;
    }

    /**
     * Adds digester rules for deployment descriptor parsing.
     *
     * @param digester
     * @throws SAXException
     */
    private void addDeploymentDescriptorRules(Digester digester) throws SAXException {
        // Every other rule in this set writes directly to this root object, so deployment parsing
        // builds no nested objects.
        digester.addObjectCreate("integrated-application",
                IntegratedAppDeploymentProperties.class);
        digester.addBeanPropertySetter("integrated-application/name");
        digester.addBeanPropertySetter("integrated-application/baseurl");
        digester.addBeanPropertySetter("integrated-application/gourl");
        digester.addBeanPropertySetter("integrated-application/endpoint");
        digester.addBeanPropertySetter("integrated-application/servicetype");
        digester.addBeanPropertySetter("integrated-application/adminurl");
        digester.addBeanPropertySetter("integrated-application/category");

        // A parameter count of zero makes the Digester pass the element's body text as the single
        // String argument, e.g. <isbaseapp>true</isbaseapp> gives setIsBaseApp("true").
        digester.addCallMethod("integrated-application/isbaseapp", "setIsBaseApp", 0);
    }
}
