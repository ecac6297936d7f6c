import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A plain stand-in for the orchestrate/EventQ HTTP service (not in this repository), run by bin/start:
 * java -cp (stubs/eventq/pom.xml's class path) EventQStandIn.java PORT AMQP_URI AMQP_USER AMQP_PASSWORD
 *
 * It takes the calls the application makes (OrchestrateNotifier, CommitSourceListener, RoleSourceListener,
 * RelMgmtOrchestrateHelper, the orchestrate JSON commands): it keeps the sources, tools, webhooks and schemas that are
 * posted under /api/... and answers them back, gives each source the queue server and a source association key, and
 * answers /api/6/permission_queue_info; /api/stable/reporting answers activity queries over the work items and commits that
 * came through the queues. It declares the exchange "event.hub" on the queue server, binds the queues the
 * code publishes to and consumes them. What it was sent is kept and shown at GET /_standin/requests (HTTP calls) and
 * GET /_standin/messages (queue messages).
 */
public class EventQStandIn {

    private static final String[] QUEUES = {"orchestrate.work_items", "orchestrate.commits",
        "eventq.ctf_user_permissions", "orchestrate.custom"};

    private static final String EXCHANGE = "event.hub";

    /** Collection path (e.g. /api/stable/projects/p1/sources) -> id -> item. */
    private static final Map<String, Map<String, JSONObject>> STORE = new LinkedHashMap<>();

    private static final JSONArray REQUESTS = new JSONArray();

    private static final JSONArray MESSAGES = new JSONArray();

    private static final AtomicInteger IDS = new AtomicInteger(1000);

    private static String smQueueServer;

    private static String smQueueUser;

    private static String smQueuePassword;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        smQueueServer = args[1];
        smQueueUser = args[2];
        smQueuePassword = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", EventQStandIn::handle);
        consumeQueues();
        server.start();
        System.out.println("EventQ stand-in on http://localhost:" + port + ", queues at " + smQueueServer);
    }

    /** Declares the exchange and the code's queues, bound by their names, and keeps every message they receive. */
    private static void consumeQueues() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(smQueueServer);
        factory.setUsername(smQueueUser);
        factory.setPassword(smQueuePassword);
        Connection connection = null;
        for (int i = 0; connection == null; i++) {
            try {
                connection = factory.newConnection();
            } catch (IOException e) {
                if (i > 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        Channel channel = connection.createChannel();
        channel.exchangeDeclare(EXCHANGE, "topic", true);
        for (String queue : QUEUES) {
            channel.queueDeclare(queue, true, false, false, null);
            channel.queueBind(queue, EXCHANGE, queue);
            channel.basicConsume(queue, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    JSONObject message = new JSONObject();
                    message.put("exchange", envelope.getExchange());
                    message.put("routing_key", envelope.getRoutingKey());
                    message.put("body", JSONValue.parse(new String(body, StandardCharsets.UTF_8)));
                    synchronized (MESSAGES) {
                        MESSAGES.add(message);
                    }
                    linkTracker(message.get("body"));
                }
            });
        }
    }

    /** A tracker's state message (workitem_settings) names the tracker of the source whose key it carries. */
    private static void linkTracker(Object body) {
        if (!(body instanceof JSONObject) || !(((JSONObject) body).get("workitem_settings") instanceof JSONObject)) {
            return;
        }
        Object tracker = ((JSONObject) ((JSONObject) body).get("workitem_settings")).get("tracker");
        synchronized (STORE) {
            for (Map<String, JSONObject> items : STORE.values()) {
                for (JSONObject item : items.values()) {
                    if (tracker instanceof JSONObject && item.get("source_association_key") != null
                            && item.get("source_association_key").equals(((JSONObject) body).get("source_association_key"))) {
                        item.put("tracker_id", ((JSONObject) tracker).get("id"));
                    }
                }
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        int status = 200;
        synchronized (STORE) {
            if (path.equals("/_standin/requests")) {
                answer = REQUESTS;
            } else if (path.equals("/_standin/messages")) {
                synchronized (MESSAGES) {
                    answer = JSONValue.parse(MESSAGES.toJSONString());
                }
            } else {
                JSONObject request = new JSONObject();
                request.put("method", method);
                request.put("path", exchange.getRequestURI().toString());
                request.put("session", exchange.getRequestHeaders().getFirst("X-Orchestrate-Session") != null);
                Object parsed = JSONValue.parse(text);
                request.put("body", parsed != null || text.isEmpty() ? parsed : text);
                REQUESTS.add(request);
                String query = exchange.getRequestURI().getQuery();
                answer = query != null && query.startsWith("tracker_ids=") ? wrap("sources", trackerSources(path, query.substring(12)))
                    : path.equals("/api/stable/reporting") && "POST".equals(method) ? report(text) : answer(method, path, parsed);
                if (answer instanceof Object[]) {
                    status = (Integer) ((Object[]) answer)[0];
                    answer = ((Object[]) answer)[1];
                } else if (answer == null) {
                    status = 404;
                    JSONObject error = new JSONObject();
                    error.put("error", "not found: " + path);
                    answer = error;
                }
            }
        }
        byte[] out = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The answer to a call, {status, answer} for an error, or null for 404. */
    private static Object answer(String method, String path, Object body) {
        if (path.equals("/api/6/permission_queue_info")) {
            JSONObject info = new JSONObject();
            putQueue(info);
            return wrap("queue_info", info);
        }
        // the schemas are one collection, whichever API version names them
        path = path.replaceFirst("^/api/(1|stable)/schemas", "/api/schemas");
        String parent = path.substring(0, path.lastIndexOf('/'));
        String last = path.substring(path.lastIndexOf('/') + 1);
        if ("GET".equals(method)) {
            if (path.startsWith("/api/schemas/") && parent.startsWith("/api/schemas/")) {
                // /schemas/<schema id>/<version>: the schemas of that id and version
                JSONArray found = select("/api/schemas", "schema_id", parent.substring(13), "schema_version", last);
                return found.isEmpty() ? null : found;
            }
            if (path.equals("/api/schemas")) {
                return select(path, null, null, null, null);
            }
            if (path.matches(".*/tools/[^/]+/sources")) {
                // a tool's sources: the project's sources that name the tool
                String tool = parent.substring(parent.lastIndexOf('/') + 1);
                String sources = parent.substring(0, parent.lastIndexOf("/tools/")) + "/sources";
                return wrap("sources", select(sources, "tool_id", tool, null, null));
            }
            if (parent.endsWith("/trackers")) {
                // a tracker's work item source
                String project = parent.substring(0, parent.length() - 9);
                for (Object source : select(project + "/sources", "tracker_id", last, null, null)) {
                    JSONObject found = new JSONObject((JSONObject) source);
                    found.put("work_item_source_id", found.get("id"));
                    return found;
                }
                return null;
            }
            JSONObject item = item(parent, last);
            if (item != null) {
                return wrap(singular(parent), item);
            }
            if (STORE.containsKey(parent) || !path.matches(".*/(sources|tools|webhooks|tags)")) {
                return null;
            }
            return wrap(last, select(path, null, null, null, null));
        }
        JSONObject data = unwrap(body);
        if ("POST".equals(method)) {
            if (data == null) {
                return null;
            }
            String required = path.endsWith("/tools") ? "name" : path.matches(".*/(sources|webhooks)") ? "display_name" : null;
            if (required != null && String.valueOf(data.getOrDefault(required, "")).isBlank()) {
                // a tool without a name, a source or webhook without a display name: 422 with the field's error
                JSONArray messages = new JSONArray();
                messages.add("can't be blank");
                return new Object[] {422, wrap(required, messages)};
            }
            String id = String.valueOf(IDS.incrementAndGet());
            data.put("id", id);
            data.putIfAbsent("active", Boolean.TRUE);
            if (path.endsWith("/sources")) {
                putQueue(data);
                data.put("source_association_key", UUID.randomUUID().toString());
            }
            if (path.equals("/api/schemas")) {
                data.put("custom_schema_store_id", "schema" + id);
            }
            STORE.computeIfAbsent(path, k -> new LinkedHashMap<>()).put(id, data);
            return wrap(singular(path), data);
        }
        if ("PUT".equals(method)) {
            if ("deactivate".equals(last)) {
                JSONObject item = item(parent.substring(0, parent.lastIndexOf('/')), parent.substring(parent.lastIndexOf('/') + 1));
                if (item == null) {
                    return null;
                }
                item.put("active", Boolean.FALSE);
                return wrap("result", item);
            }
            JSONObject item = item(parent, last);
            if (item == null) {
                return null;
            }
            if (data != null) {
                data.remove("id");
                item.putAll(data);
            }
            return wrap(singular(parent), item);
        }
        return null;
    }

    /**
     * POST /api/stable/reporting: an activity query (lines field_contains ["field", [values]], where a dotted field reads
     * a nested one; in_source ["source association key"]; in_repository ["repository id"]; associations; limit N) over
     * the latest state of each work item and commit received. A commit whose message names a work item's id is
     * associated with it, both ways.
     */
    private static JSONObject report(String query) {
        Map<String, JSONObject> items = new LinkedHashMap<>();
        JSONObject sources = new JSONObject();
        synchronized (MESSAGES) {
            for (Object message : MESSAGES) {
                Object body = ((JSONObject) message).get("body");
                if (!(body instanceof JSONObject)) {
                    continue;
                }
                JSONObject work = (JSONObject) ((JSONObject) body).get("work_item");
                JSONObject commit = (JSONObject) ((JSONObject) body).get("commit_data");
                if (work == null && commit == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                if (work != null) {
                    item.putAll(work);
                    item.put("_type", "WorkItemSummary");
                    item.put("remote_id", work.get("id"));
                    item.put("id", "wi-" + work.get("id"));
                    item.put("updated_at", work.get("event_time"));
                } else {
                    item.putAll(commit);
                    item.put("_type", "CommitSummary");
                    item.put("revision_number", commit.get("revision_id"));
                    item.put("id", "co-" + ((JSONObject) commit.get("ctf_item")).get("ctf_id"));
                    item.put("creation_time", commit.get("event_time"));
                }
                item.put("_id", item.get("id"));
                String key = String.valueOf(((JSONObject) body).get("source_association_key"));
                item.put("source_association_key", key);
                JSONObject source = new JSONObject();
                for (Map<String, JSONObject> collection : STORE.values()) {
                    for (JSONObject stored : collection.values()) {
                        if (key.equals(stored.get("source_association_key"))) {
                            source.put("name", stored.get("display_name"));
                        }
                    }
                }
                sources.put(key, source);
                item.put("source_id", key);
                item.put("associated_activity_summary_ids", new JSONArray());
                items.put((String) item.get("id"), item);
            }
        }
        for (JSONObject commit : items.values()) {
            for (JSONObject work : items.values()) {
                if (commit.containsKey("revision_number") && work.containsKey("remote_id")
                        && String.valueOf(commit.get("message")).matches("(?s).*\\b" + work.get("remote_id") + "\\b.*")) {
                    ((JSONArray) commit.get("associated_activity_summary_ids")).add(work.get("id"));
                    ((JSONArray) work.get("associated_activity_summary_ids")).add(commit.get("id"));
                }
            }
        }
        List<JSONObject> found = new ArrayList<>(items.values());
        for (String line : query.split("\n")) {
            String[] clause = line.trim().split(" ", 2);
            JSONArray args = clause.length > 1 ? (JSONArray) JSONValue.parse(clause[1]) : new JSONArray();
            if (clause[0].equals("associations")) {
                List<JSONObject> associated = new ArrayList<>();
                for (JSONObject item : found) {
                    for (Object id : (JSONArray) item.get("associated_activity_summary_ids")) {
                        associated.add(items.get(id));
                    }
                }
                found = associated;
            } else if (clause[0].equals("limit")) {
                found = found.subList(0, Math.min(found.size(), Integer.parseInt(clause[1].trim())));
            } else if (!clause[0].isEmpty()) {
                String field = clause[0].equals("in_source") ? "source_association_key"
                    : clause[0].equals("in_repository") ? "repo_id" : (String) args.get(0);
                JSONArray values = clause[0].equals("field_contains") ? (JSONArray) args.get(1) : args;
                found.removeIf(item -> !values.contains(String.valueOf(read(item, field))));
            }
        }
        JSONObject answer = wrap("items", new JSONArray());
        ((JSONArray) answer.get("items")).addAll(found);
        answer.put("source_display_data", sources);
        return answer;
    }

    /** The value of a dotted field (e.g. ctf_item.ctf_id) of an item, or null. */
    private static Object read(JSONObject item, String field) {
        Object value = item;
        for (String name : field.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).get(name) : null;
        }
        return value;
    }

    /** .../sources/work_item_sources_by_tracker_ids?tracker_ids=a,b: the project's sources of those trackers. */
    private static JSONArray trackerSources(String path, String trackerIds) {
        JSONArray found = new JSONArray();
        for (String tracker : trackerIds.split(",")) {
            found.addAll(select(path.substring(0, path.lastIndexOf('/')), "tracker_id", tracker, null, null));
        }
        return found;
    }

    private static JSONObject item(String collection, String id) {
        Map<String, JSONObject> items = STORE.get(collection);
        return items == null ? null : items.get(id);
    }

    /** The items of a collection whose two fields (where named) have the given values. */
    private static JSONArray select(String collection, String field, String value, String field2, String value2) {
        JSONArray found = new JSONArray();
        for (JSONObject item : STORE.getOrDefault(collection, Map.of()).values()) {
            if ((field == null || value.equals(String.valueOf(item.get(field))))
                    && (field2 == null || value2.equals(String.valueOf(item.get(field2))))) {
                found.add(item);
            }
        }
        return found;
    }

    /** The item of a body such as {"source": {...}} (a body with one object member), else the body itself. */
    private static JSONObject unwrap(Object body) {
        if (!(body instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) body;
        List<Object> objects = new ArrayList<>();
        for (Object value : object.values()) {
            if (value instanceof JSONObject) {
                objects.add(value);
            }
        }
        return objects.size() == 1 ? (JSONObject) objects.get(0) : object;
    }

    private static void putQueue(JSONObject data) {
        data.put("queue_server", smQueueServer);
        data.put("queue_username", smQueueUser);
        data.put("queue_password", smQueuePassword);
    }

    private static String singular(String collection) {
        String name = collection.substring(collection.lastIndexOf('/') + 1);
        return "schemas".equals(name) ? "custom_schema" : name.replaceFirst("s$", "");
    }

    private static JSONObject wrap(String key, Object value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }
}
