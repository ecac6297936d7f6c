/*
 * Answers SOAP requests for both service paths with one shared instance, so repositories, users,
 * groups and access levels set through one service are seen by the other. handle is synchronized,
 * so calls run one at a time over the unsynchronized maps and the log file. value turns each
 * argument element into a value: it follows href references to multi-ref elements elsewhere in the
 * body, and it turns nested elements into string arrays. The first value, the request key, is
 * neither logged nor passed to invoke. result shapes the reply from invoke's return value: null
 * gives an empty response element, a String[] gives a SOAP array, and a Boolean or Integer gives a
 * typed value. Any other value gives a string. A Fault becomes a SOAP fault with its own code and
 * HTTP status 500, and any other exception becomes a Server fault; Client and Server codes take
 * the envelope's prefix, and other codes take the service's namespace.
 */
package com.galroto.ctf.scmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A plain stand-in for the integration daemon of an SCM server: no SCM server runs on this machine, so this small
 * HTTP server on localhost answers the SOAP calls of the code's ScmSoapStub (RPC, SOAP encoding: the operation is the
 * body's element, its first argument the site's request key, the others follow; a fault's code names the fault) at
 * /integration/services/SubversionScmServerDaemon and /integration/services/CvsScmServerDaemon. It does the work the
 * calls name on a folder of this machine: repositories are directories below that folder (a repository path
 * "/svnroot/x" is the directory "&lt;folder&gt;/svnroot/x"), archived ones move to "&lt;folder&gt;/archive", SSH keys go
 * to "&lt;folder&gt;/keys/&lt;user&gt;/authorized_keys"; users, access groups and access levels are kept in memory.
 * Every call is appended to "&lt;folder&gt;/calls.log" (service, operation, arguments after the request key).
 * <p>
 * Usage: java com.galroto.ctf.scmserver.ScmServerDaemon &lt;port&gt; &lt;folder&gt;
 */
public class ScmServerDaemon {

    private static final String PATH = "/integration/services/";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final File mRoot;
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, String> mStatuses = new HashMap<String, String>();
    private final Map<String, TreeSet<String>> mGroups = new HashMap<String, TreeSet<String>>();
    private final Map<String, Integer> mAccessLevels = new HashMap<String, Integer>();

    /** A refusal the daemon answers with a SOAP fault of the given code. */
    private static class Fault extends Exception {
        final String mCode;

        Fault(String code, String message) {
            super(message);
            mCode = code;
        }
    }

    ScmServerDaemon(File root) {
        mRoot = root;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[1]).getAbsoluteFile();
        root.mkdirs();
        ScmServerDaemon daemon = new ScmServerDaemon(root);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PATH + "SubversionScmServerDaemon", daemon::handle);
        server.createContext(PATH + "CvsScmServerDaemon", daemon::handle);
        server.start();
        System.out.println("SCM server daemon on port " + args[0] + ", folder " + root);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring(PATH.length());
        String operation = "?";
        String answer;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = (Element) request.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
            Element call = firstChild(body);
            operation = call.getLocalName();
            List<Object> args = new ArrayList<Object>();
            for (Element arg = firstChild(call); arg != null; arg = next(arg)) {
                args.add(value(body, arg));
            }
            log(service + " " + operation + " " + toText(args.subList(1, args.size())));
            answer = "<ns1:" + operation + "Response soapenv:encodingStyle=\"" + SOAP_ENC + "\" xmlns:ns1=\"" + service
                + "\">" + result(operation, invoke(service, operation, args.subList(1, args.size()).toArray()))
                + "</ns1:" + operation + "Response>";
        } catch (Fault f) {
            status = 500;
            answer = fault(service, f.mCode, f.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = fault(service, "Server", operation + ": " + e);
        }
        if (status != 200) {
            log(service + " " + operation + " fault: " + answer);
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV
            + "\" xmlns:soapenc=\"" + SOAP_ENC + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI
            + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Does the work of an operation; the arguments are those after the request key. */
    private Object invoke(String service, String operation, Object[] args) throws Fault, IOException {
        switch (operation) {
        case "verifyExternalSystem":
            String type = service.substring(0, service.indexOf("ScmServerDaemon")).toLowerCase();
            if (args[0] == null || !((String) args[0]).toLowerCase().contains(type)) {
                throw new Fault("IntegrationFault", "This SCM server does not run the adapter " + args[0]);
            }
            return null;
        case "initializeExternalSystem":
            write(new File(mRoot, "systems/" + args[0]), service + "\n");
            return null;
        case "deleteExternalSystem":
            new File(mRoot, "systems/" + args[0]).delete();
            return null;
        case "getArchiveRepositoryRootPath":
            return new File(mRoot, "archive").getPath();
        case "archiveRepository":
            File archive = new File(mRoot, "archive/" + new File((String) args[0]).getName() + "-" + System.currentTimeMillis());
            archive.getParentFile().mkdirs();
            return Boolean.valueOf(directory((String) args[0]).renameTo(archive));
        case "createRepository":
            File repository = directory((String) args[1]);
            if (repository.exists()) {
                throw new Fault("ObjectAlreadyExistsFault", "The repository " + args[1] + " exists");
            }
            if (!repository.mkdirs()) {
                throw new Fault("IntegrationFault", "Could not create the repository " + args[1]);
            }
            return args[1];
        case "setupRepository":
            if (!directory((String) args[2]).isDirectory()) {
                throw new Fault("IntegrationFault", "No repository at " + args[2]);
            }
            write(new File(directory((String) args[2]), "repository.properties"),
                "systemId=" + args[0] + "\nrepositoryId=" + args[1] + "\n");
            return null;
        case "setRepositoryAccessLevel":
            mAccessLevels.put((String) args[1], Integer.valueOf((String) args[2]));
            return null;
        case "getAccessLevel":
            return mAccessLevels.get(args[0]);
        case "verifyExistingRepositoryDirectory":
            if (!directory((String) args[0]).isDirectory()) {
                throw new Fault("IntegrationFault", "No repository at " + args[0]);
            }
            return args[0];
        case "createUser":
            if (mPasswords.containsKey(args[0])) {
                throw new Fault("UserAlreadyExistsFault", "The user " + args[0] + " exists");
            }
            mPasswords.put((String) args[0], (String) args[1]);
            return null;
        case "setPassword":
            mPasswords.put((String) args[0], (String) args[2]);
            return null;
        case "setUsersStatus":
            for (int i = 0; i < ((String[]) args[0]).length; i++) {
                mStatuses.put(((String[]) args[0])[i], ((String[]) args[1])[i]);
            }
            return null;
        case "createAuthorizedKeysFile":
            write(new File(mRoot, "keys/" + args[0] + "/authorized_keys"), (String) args[1]);
            return null;
        case "addUsersToAccessGroup":
            String[] created = createUsers((String[]) args[0]);
            group((String) args[1]).addAll(Arrays.asList((String[]) args[0]));
            return created;
        case "removeUsersFromAccessGroup":
            group((String) args[1]).removeAll(Arrays.asList((String[]) args[0]));
            return null;
        case "listGroupMembers":
            return group((String) args[0]).toArray(new String[0]);
        case "setAccessList":
            created = createUsers((String[]) args[0]);
            group((String) args[1]).clear();
            group((String) args[1]).addAll(Arrays.asList((String[]) args[0]));
            return created;
        default:
            throw new Fault("Client", "No such operation: " + operation);
        }
    }

    private String[] createUsers(String[] usernames) {
        List<String> created = new ArrayList<String>();
        for (String username : usernames) {
            if (!mPasswords.containsKey(username)) {
                mPasswords.put(username, null);
                created.add(username);
            }
        }
        return created.toArray(new String[0]);
    }

    private TreeSet<String> group(String name) {
        return mGroups.computeIfAbsent(name, k -> new TreeSet<String>());
    }

    /** @return the directory of a repository path, below the daemon's folder */
    private File directory(String path) {
        return new File(mRoot, path);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void log(String line) throws IOException {
        Files.write(new File(mRoot, "calls.log").toPath(), (new Date() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** @return an argument's value: null, a text, or the texts of an array (also where it is a multi-reference) */
    private static Object value(Element body, Element arg) {
        String href = arg.getAttribute("href");
        if (href.startsWith("#")) {
            for (Element ref = firstChild(body); ref != null; ref = next(ref)) {
                if (href.substring(1).equals(ref.getAttribute("id"))) {
                    return value(body, ref);
                }
            }
        }
        if ("true".equals(arg.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        if (arg.getAttributeNS(SOAP_ENC, "arrayType").length() > 0 || firstChild(arg) != null) {
            List<String> items = new ArrayList<String>();
            for (Element item = firstChild(arg); item != null; item = next(item)) {
                items.add((String) value(body, item));
            }
            return items.toArray(new String[0]);
        }
        return arg.getTextContent();
    }

    private static String result(String operation, Object value) {
        String tag = operation + "Return";
        if (value == null) {
            return "";
        }
        if (value instanceof String[]) {
            StringBuilder items = new StringBuilder();
            for (String item : (String[]) value) {
                items.append("<item xsi:type=\"xsd:string\">").append(escape(item)).append("</item>");
            }
            return "<" + tag + " xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[" + ((String[]) value).length
                + "]\">" + items + "</" + tag + ">";
        }
        String type = value instanceof Boolean ? "xsd:boolean" : value instanceof Integer ? "xsd:int" : "xsd:string";
        return "<" + tag + " xsi:type=\"" + type + "\">" + escape(value.toString()) + "</" + tag + ">";
    }

    private static String fault(String service, String code, String message) {
        String prefix = "Client".equals(code) || "Server".equals(code) ? "soapenv" : "ns1";
        return "<soapenv:Fault><faultcode xmlns:ns1=\"" + service + "\">" + prefix + ":" + code
            + "</faultcode><faultstring>" + escape(message) + "</faultstring></soapenv:Fault>";
    }

    private static String toText(List<Object> args) {
        List<String> texts = new ArrayList<String>();
        for (Object arg : args) {
            texts.add(arg instanceof String[] ? Arrays.toString((String[]) arg) : String.valueOf(arg));
        }
        return texts.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        while (child != null && !(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static Element next(Element element) {
        Node sibling = element.getNextSibling();
        while (sibling != null && !(sibling instanceof Element)) {
            sibling = sibling.getNextSibling();
        }
        return (Element) sibling;
    }
}
