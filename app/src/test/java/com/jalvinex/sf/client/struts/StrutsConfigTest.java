/*
 * Reads the webapp's web.xml and treats each init-param whose name starts with "config" as a
 * module. The module's comma-separated struts-config files are parsed, and the Tiles definitions
 * that all of them load are merged into one map. Every config of the module is then checked
 * against that map. Problems are appended as text lines to one fault list instead of failing at
 * once, so a single run reports all of them.
 */
package com.jalvinex.sf.client.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.tiles.Controller;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The struts-config of every module that web.xml names: its classes exist, every forward and input that is not a path
 * names a Tiles definition the module loads, and every JSP those definitions name is in sf.war.
 */
public class StrutsConfigTest {

    /**
     * Resolved against the working directory, so every file below is found only when the tests run
     * from the folder holding src/main.
     */
    private static final File WEBAPP = new File("src/main/webapp/sf");

    @Test
    public void everyModuleConfigNamesClassesDefinitionsAndPagesThatExist() throws Exception {
        List<String> faults = new ArrayList<String>();
        Document web = parse(new File(WEBAPP, "WEB-INF/web.xml"));
        NodeList params = web.getElementsByTagName("init-param");
        int modules = 0;
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            String name = text(param, "param-name");
            if (!name.startsWith("config")) {
                continue;
            }
            modules++;
            // the config files of a module make one configuration: the Tiles plug-in of one serves all
            List<Document> configs = new ArrayList<Document>();
            for (String config : text(param, "param-value").split(",")) {
                configs.add(parse(new File(WEBAPP, config.trim())));
            }
            // All definitions are gathered before any check, so a forward in one file may name a
            // definition loaded by another file's plug-in; a later definition with the same name
            // replaces an earlier one.
            Map<String, Element> definitions = new HashMap<String, Element>();
            for (Document config : configs) {
                addDefinitions(config, definitions);
            }
            for (Document config : configs) {
                check(name, config, definitions, faults);
            }
        }
        // The count pins the number of config params, so a module added to or removed from web.xml
        // needs this value changed as well.
        assertEquals("modules in web.xml", 22, modules);
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * getElementsByTagName searches the whole document, so a definitions-config set-property
     * anywhere in the config counts, not only one inside the Tiles plug-in element.
     */
    private void addDefinitions(Document config, Map<String, Element> definitions) throws Exception {
        NodeList properties = config.getElementsByTagName("set-property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            if ("definitions-config".equals(property.getAttribute("property"))) {
                for (String file : property.getAttribute("value").split(",")) {
                    NodeList defs = parse(new File(WEBAPP, file.trim())).getElementsByTagName("definition");
                    for (int j = 0; j < defs.getLength(); j++) {
                        Element def = (Element) defs.item(j);
                        definitions.put(def.getAttribute("name"), def);
                    }
                }
            }
        }
    }

    private void check(String module, Document config, Map<String, Element> definitions, List<String> faults)
            throws Exception {
        checkClasses(module, config, "form-bean", "type", ActionForm.class, faults);
        checkClasses(module, config, "action", "type", Action.class, faults);
        NodeList forwards = config.getElementsByTagName("forward");
        for (int i = 0; i < forwards.getLength(); i++) {
            Element forward = (Element) forwards.item(i);
            // A forward without contextRelative yields "", which checkTarget treats like false, so
            // its .jsp path is not looked up as a file.
            checkTarget(module, forward.getAttribute("path"), forward.getAttribute("contextRelative"), definitions, faults);
        }
        NodeList actions = config.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            // Inputs and action forwards are passed as not context-relative, so a "/" path there
            // is never checked as a page, and an absent attribute gives "", which is skipped.
            checkTarget(module, action.getAttribute("input"), "false", definitions, faults);
            checkTarget(module, action.getAttribute("forward"), "false", definitions, faults);
        }
        // The map holds the definitions of the whole module and is walked once per config file, so
        // a fault in a definition is listed once for each of the module's files.
        for (Element definition : definitions.values()) {
            String controller = definition.getAttribute("controllerClass");
            if (!controller.isEmpty() && !Controller.class.isAssignableFrom(load(controller))) {
                faults.add(module + ": " + controller + " is no Tiles controller");
            }
            List<String> pages = new ArrayList<String>();
            // The definition's own path and each put value are candidates, but only those ending
            // in .jsp are checked, so puts naming other definitions or plain strings pass.
            pages.add(definition.getAttribute("path"));
            NodeList puts = definition.getElementsByTagName("put");
            for (int i = 0; i < puts.getLength(); i++) {
                pages.add(((Element) puts.item(i)).getAttribute("value"));
            }
            for (String page : pages) {
                if (page.endsWith(".jsp") && !new File(WEBAPP, page).isFile()) {
                    faults.add(module + ": definition " + definition.getAttribute("name") + " names no page " + page);
                }
            }
        }
    }

    /** A path ("/...") must name a page of sf.war when it is context-relative; anything else is a Tiles definition. */
    private void checkTarget(String module, String path, String contextRelative, Map<String, Element> definitions,
                             List<String> faults) {
        // Example: "/a.jsp" with contextRelative "true" must be a file under the webapp; "/a.do",
        // or "/a.jsp" without that flag, passes unchecked; "a.list" must be a key of the map; ""
        // passes.
        if (path.startsWith("/")) {
            if ("true".equals(contextRelative) && path.endsWith(".jsp") && !new File(WEBAPP, path).isFile()) {
                faults.add(module + ": no page " + path);
            }
        } else if (!path.isEmpty() && !definitions.containsKey(path)) {
            faults.add(module + ": no Tiles definition " + path);
        }
    }

    private void checkClasses(String module, Document config, String tag, String attribute, Class<?> base,
                              List<String> faults) {
        NodeList nodes = config.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String type = ((Element) nodes.item(i)).getAttribute(attribute);
            try {
                if (!type.isEmpty() && !base.isAssignableFrom(load(type))) {
                    faults.add(module + ": " + type + " is no " + base.getSimpleName());
                }
            } catch (ClassNotFoundException e) {
                faults.add(module + ": no class " + type);
            }
        }
    }

    /** Loads without initialising: the classes' static parts may need the running server. */
    private static Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, false, StrutsConfigTest.class.getClassLoader());
    }

    /**
     * Takes the first matching descendant, trimmed; an element without one makes item(0) null and
     * throws.
     */
    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Every external entity, such as the DTD a Struts or Tiles file declares, is answered with
        // empty content, so parsing reads no DTD from the network or disk.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(file);
    }
}
