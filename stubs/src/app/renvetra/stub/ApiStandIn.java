/*
 * Runs a loopback HTTP server that answers the app's REST calls with JSON built from an in-memory
 * tree loaded from a data file, serves files under /files/ from a folder next to that file, and
 * records Parse installations. Requests are handled under the instance's lock, so the test
 * accessors see the state the app's requests left. Unknown routes, ids and keys become a Refusal,
 * which is sent as its status and a message. Calling load resets the whole state between tests.
 */
package app.renvetra.stub;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small working replacement of the app's REST backend, of its sign-in and of the Parse push
 * server, for the tests and the start command. It listens on 127.0.0.1:port, loads a JSON data
 * file (see stubs/data/sample.json), keeps its state in memory and computes every answer from it:
 * it stores comments, read marks, new discussions, participants and passwords. Files are served
 * from the "files" folder next to the data file; "{base}" in the data stands for this server's
 * URL. A request without an api key is the signed-in user named by the data ("signed_in"). Of
 * Parse it only records the installations and their channels.
 */
public class ApiStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

    private final HttpServer server;
    private final String base;
    private ObjectNode data;
    private File files;
    private final Map<String, ObjectNode> installations = new LinkedHashMap<>();

    /** A refusal: answered with its status and {"message": ...}. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static ApiStandIn start(int port, File dataFile) throws IOException {
        return new ApiStandIn(port, dataFile);
    }

    private ApiStandIn(int port, File dataFile) throws IOException {
        base = "http://127.0.0.1:" + port + "/";
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Replaces the whole state with the data file's, and forgets the installations. */
    public synchronized void load(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = (ObjectNode) MAPPER.readTree(text.replace("{base}", base));
        for (String table : new String[]{"programmes", "companies", "users", "discussions", "articles", "courseworks"}) {
            if (!data.has(table))
                data.putArray(table);
        }
        for (JsonNode d : data.get("discussions")) {
            for (String list : new String[]{"participants", "messages"}) {
                if (!d.has(list))
                    ((ObjectNode) d).putArray(list);
            }
        }
        files = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        installations.clear();
    }

    // ---- for tests: the state the app's requests left ----

    public synchronized List<JsonNode> messages(String discussionId) {
        return list(discussion(discussionId).get("messages"));
    }

    public synchronized List<JsonNode> discussions() {
        return list(data.get("discussions"));
    }

    public synchronized List<String> participants(String discussionId) {
        return texts(discussion(discussionId).get("participants"));
    }

    public synchronized String password(String userId) {
        return find("users", "user_id", userId).get("password").asText();
    }

    /** The channels of every recorded installation. */
    public synchronized Set<String> channels() {
        Set<String> channels = new LinkedHashSet<>();
        for (ObjectNode installation : installations.values())
            channels.addAll(texts(installation.get("channels")));
        return channels;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/files/")) {
                File file = new File(files, path.substring("/files/".length())).getCanonicalFile();
                if (!file.getPath().startsWith(files.getCanonicalPath() + File.separator) || !file.isFile())
                    throw new Refusal(404, "No such file");
                body = Files.readAllBytes(file.toPath());
                type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null)
                    type = "application/octet-stream";
            } else {
                byte[] request = read(exchange.getRequestBody());
                JsonNode answer;
                synchronized (this) {
                    if (path.startsWith("/parse/")) {
                        // The Parse headers, such as X-Parse-Application-Id, are never read, so
                        // any request is accepted here. Parse Server refuses a request that lacks
                        // the right application id.
                        answer = parse(path.substring("/parse/".length()), request);
                        status = answer.has("createdAt") ? 201 : 200;
                    } else {
                        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
                        params.putAll(form(new String(request, StandardCharsets.UTF_8)));
                        answer = api(exchange.getRequestMethod(), path.substring(1).split("/"), params,
                                me(exchange.getRequestHeaders().getFirst("Authorization")));
                    }
                }
                body = MAPPER.writeValueAsBytes(answer);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = MAPPER.writeValueAsBytes(MAPPER.createObjectNode().put("message", refusal.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private ObjectNode me(String apiKey) {
        if (apiKey == null)
            return find("users", "user_id", data.get("signed_in").asText());
        for (JsonNode user : data.get("users")) {
            if (apiKey.equals(user.path("api_key").asText()))
                return (ObjectNode) user;
        }
        throw new Refusal(401, "Unknown api key");
    }

    // ---- the API ----

    private JsonNode api(String method, String[] p, Map<String, String> params, ObjectNode me) {
        // The route names the request, ids (numbers, "-1" too) written as "#".
        String route = method + " " + String.join("/", p).replaceAll("(^|/)-?\\d+(?=/|$)", "$1#");
        ObjectNode answer = MAPPER.createObjectNode();
        switch (route) {
            case "GET profile":
                answer.set("profile", profile(me).set("api_key", me.get("api_key")));
                answer.set("discussion", MAPPER.createObjectNode());
                for (JsonNode d : data.get("discussions")) {
                    if (d.path("type").asText().equals("2") && d.path("company_id").asText().equals(me.path("company_id").asText()))
                        answer.set("discussion", discussion(d, me));
                }
                return answer;
            case "POST profile/password":
                if (!me.path("password").asText().equals(params.get("old_password")))
                    throw new Refusal(400, "The old password is not correct");
                if (params.get("new_password") == null || params.get("new_password").isEmpty())
                    throw new Refusal(400, "The new password is empty");
                me.put("password", params.get("new_password"));
                return answer.put("message", "Password updated");
            case "GET companies/#":
                ObjectNode company = company(p[1]);
                ArrayNode team = company.putArray("team");
                for (JsonNode user : data.get("users")) {
                    if (user.path("company_id").asText().equals(p[1]))
                        team.add(profile(user));
                }
                return answer.set("company", company);
            case "GET courseworks":
                answer.putArray("courseworks").addAll((ArrayNode) data.get("courseworks"));
                return answer;
            case "GET articles":
            case "GET news":
                ArrayNode list = answer.putArray("articles");
                for (JsonNode a : data.get("articles")) {
                    if (a.path("type").asText("1").equals(p[0].equals("news") ? "2" : "1"))
                        list.add(article(a, me));
                }
                return answer;
            case "GET articles/#":
                answer.putArray("articles").add(article(find("articles", "id", p[1]), me));
                return answer;
            case "GET articles/#/related":
                Set<String> tags = tags(find("articles", "id", p[1]));
                ArrayNode related = answer.putArray("articles");
                for (JsonNode a : data.get("articles")) {
                    Set<String> shared = tags(a);
                    shared.retainAll(tags);
                    if (!a.path("id").asText().equals(p[1]) && !shared.isEmpty())
                        related.add(article(a, me));
                }
                return answer;
            case "GET articles/search":
                ArrayNode found = answer.putArray("articles");
                for (JsonNode a : data.get("articles")) {
                    if ((params.get("tag") == null || tags(a).contains(params.get("tag").toLowerCase()))
                            && holds(params.get("query"), a.path("title"), a.path("content")))
                        found.add(article(a, me));
                }
                return answer;
            case "GET discussions":
                ArrayNode discussions = answer.putArray("discussions");
                for (JsonNode d : data.get("discussions")) {
                    // An admin also gets every company's TG conversation.
                    if (texts(d.get("participants")).contains(me.get("user_id").asText())
                            || me.path("is_admin").asBoolean() && d.path("type").asText().equals("2"))
                        discussions.add(discussion(d, me));
                }
                return answer;
            case "GET discussions/search":
                if (params.get("discussion_id") != null)
                    return thread(discussion(params.get("discussion_id")), me, params.get("query"));
                ArrayNode matching = answer.putArray("discussions");
                for (JsonNode d : data.get("discussions")) {
                    if (d.path("type").asText().equals("1") && texts(d.get("participants")).contains(me.get("user_id").asText())
                            && holds(params.get("query"), d.path("title"), d.path("subtitle"), d.path("content")))
                        matching.add(discussion(d, me));
                }
                return answer;
            case "GET discussions/#":
                return thread(discussion(p[1]), me, null);
            case "POST discussions":
                if (params.get("title") == null || params.get("title").isEmpty())
                    throw new Refusal(400, "A discussion needs a title");
                ObjectNode created = ((ArrayNode) data.get("discussions")).addObject()
                        .put("id", nextId(data.get("discussions"))).put("type", "1")
                        .put("title", params.get("title")).put("subtitle", params.get("subtitle"))
                        .put("content", params.get("content")).put("user_id", me.get("user_id").asText())
                        .put("created_at", now());
                created.putArray("participants").add(me.get("user_id").asText());
                created.putArray("messages");
                addParticipants(created, params.get("participants"));
                answer.set("discussion", discussion(created, me));
                return answer.set("participants", people(created, true, me));
            case "GET discussions/#/participants":
                return answer.set("participants", people(discussion(p[1]), true, me));
            case "GET discussions/#/suggestions":
                JsonNode d = p[1].equals("-1") ? MAPPER.createObjectNode().set("participants", MAPPER.createArrayNode()) : discussion(p[1]);
                return answer.set("participants", people(d, false, me));
            case "POST discussions/#/participants":
                addParticipants(discussion(p[1]), params.get("participants"));
                return answer.set("participants", people(discussion(p[1]), true, me));
            case "POST discussions/#/messages":
                if (params.get("message") == null || params.get("message").trim().isEmpty())
                    throw new Refusal(400, "The message is empty");
                ObjectNode discussion = discussion(p[1]);
                List<JsonNode> all = new ArrayList<>();
                for (JsonNode each : data.get("discussions"))
                    all.addAll(list(each.get("messages")));
                ObjectNode message = ((ArrayNode) discussion.get("messages")).addObject()
                        .put("id", nextId(all)).put("user_id", me.get("user_id").asText())
                        .put("message", params.get("message")).put("created_at", now());
                return answer.set("message", message(message, discussion, me));
            case "POST messages/#/read":
                for (JsonNode each : data.get("discussions")) {
                    for (JsonNode m : each.get("messages")) {
                        if (m.path("id").asText().equals(p[1])) {
                            ArrayNode readBy = m.has("read_by") ? (ArrayNode) m.get("read_by") : ((ObjectNode) m).putArray("read_by");
                            readBy.add(me.get("user_id").asText());
                            return answer;
                        }
                    }
                }
                throw new Refusal(404, "No such message");
            default:
                throw new Refusal(404, "Unknown request " + route);
        }
    }

    /** A discussion with its messages (those holding the query, if given) and its article. */
    private ObjectNode thread(ObjectNode d, ObjectNode me, String query) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("discussion", discussion(d, me));
        ArrayNode messages = answer.putArray("messages");
        for (JsonNode m : d.get("messages")) {
            if (holds(query, m.path("message")))
                messages.add(message(m, d, me));
        }
        answer.putNull("article");
        for (JsonNode a : data.get("articles")) {
            if (a.path("discussion_id").asText().equals(d.get("id").asText()))
                answer.set("article", article(a, me));
        }
        return answer;
    }

    private void addParticipants(ObjectNode d, String ids) {
        ArrayNode participants = (ArrayNode) d.get("participants");
        List<String> added = ids == null || ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split(","));
        for (String id : added)
            find("users", "user_id", id);
        for (String id : added) {
            if (!texts(participants).contains(id))
                participants.add(id);
        }
    }

    /** The discussion's participants, or (in == false) everyone else but the user. */
    private ArrayNode people(JsonNode d, boolean in, ObjectNode me) {
        ArrayNode people = MAPPER.createArrayNode();
        List<String> ids = texts(d.get("participants"));
        for (JsonNode user : data.get("users")) {
            String id = user.get("user_id").asText();
            if (in ? ids.contains(id) : !ids.contains(id) && !id.equals(me.get("user_id").asText()))
                people.add(profile(user));
        }
        return people;
    }

    // ---- the app's JSON (network.model) ----

    private ObjectNode profile(JsonNode user) {
        ObjectNode profile = user.deepCopy();
        profile.remove(Arrays.asList("password", "api_key", "company_id", "programme_id"));
        if (user.has("company_id")) {
            ObjectNode company = find("companies", "id", user.get("company_id").asText());
            profile.putObject("company").put("id", company.path("id").asText()).put("name", company.path("name").asText())
                    .set("image", company.get("image"));
        }
        if (user.has("programme_id"))
            profile.set("programme", find("programmes", "id", user.get("programme_id").asText()));
        return profile;
    }

    private ObjectNode company(String id) {
        return find("companies", "id", id).deepCopy();
    }

    private ObjectNode discussion(JsonNode d, ObjectNode me) {
        ObjectNode discussion = MAPPER.createObjectNode();
        for (String key : new String[]{"id", "title", "subtitle", "content", "type", "created_at"})
            discussion.set(key, d.get(key));
        discussion.set("image", d.get("image"));
        discussion.put("messages_count", d.get("messages").size());
        if (d.has("user_id"))
            discussion.set("profile", profile(find("users", "user_id", d.get("user_id").asText())));
        if (d.has("company_id"))
            discussion.set("company", company(d.get("company_id").asText()));
        int last = d.get("messages").size() - 1;
        discussion.put("is_read", last < 0 || isRead(d, last, me));
        return discussion;
    }

    private ObjectNode message(JsonNode m, JsonNode d, ObjectNode me) {
        ObjectNode message = MAPPER.createObjectNode();
        for (String key : new String[]{"id", "message", "created_at"})
            message.set(key, m.get(key));
        message.set("profile", profile(find("users", "user_id", m.get("user_id").asText())));
        message.put("is_read", isRead(d, list(d.get("messages")).indexOf(m), me));
        return message;
    }

    /** A message is read by its author, and by whoever marked it or a later one read. */
    private boolean isRead(JsonNode d, int index, ObjectNode me) {
        String id = me.get("user_id").asText();
        if (d.get("messages").get(index).get("user_id").asText().equals(id))
            return true;
        for (int i = index; i < d.get("messages").size(); i++) {
            if (texts(d.get("messages").get(i).get("read_by")).contains(id))
                return true;
        }
        return false;
    }

    private ObjectNode article(JsonNode a, ObjectNode me) {
        ObjectNode article = a.deepCopy();
        article.remove(Arrays.asList("type", "discussion_id"));
        if (!article.has("tags"))
            article.putArray("tags");
        if (a.has("discussion_id"))
            article.set("discussion", discussion(discussion(a.get("discussion_id").asText()), me));
        else
            article.putObject("discussion").put("id", "-1");
        return article;
    }

    // ---- the Parse server: installations and their channels ----

    private JsonNode parse(String path, byte[] request) {
        ObjectNode answer = MAPPER.createObjectNode();
        // Only the _Installation class is handled. Any other Parse path, such as another class or
        // a cloud function, gets an empty object with status 200, where Parse Server would store,
        // query or run it.
        if (!path.startsWith("classes/_Installation"))
            return answer;
        ObjectNode body = (ObjectNode) read(request);
        String[] parts = path.split("/");
        String objectId = parts.length > 2 ? parts[2] : null;
        for (Map.Entry<String, ObjectNode> entry : installations.entrySet()) {
            if (objectId == null && entry.getValue().path("installationId").equals(body.get("installationId")))
                objectId = entry.getKey();
        }
        boolean created = objectId == null;
        if (created)
            objectId = "i" + (installations.size() + 1);
        // An update naming an objectId that was never created makes a new installation here. Parse
        // Server answers such a request with an object-not-found error instead.
        if (!installations.containsKey(objectId))
            installations.put(objectId, MAPPER.createObjectNode());
        ObjectNode installation = installations.get(objectId);
        for (Map.Entry<String, JsonNode> field : body.properties()) {
            // Channels come as a list, or as an operation adding to the stored list.
            if (field.getKey().equals("channels") && field.getValue().isObject()) {
                ArrayNode channels = installation.has("channels") ? (ArrayNode) installation.get("channels") : installation.putArray("channels");
                for (JsonNode channel : field.getValue().path("objects")) {
                    if (!texts(channels).contains(channel.asText()))
                        channels.add(channel);
                }
            } else {
                installation.set(field.getKey(), field.getValue());
            }
        }
        answer.put("objectId", objectId);
        // The format uses the JVM's default time zone yet ends in a literal Z, so the time is UTC
        // only when the JVM runs in UTC. Parse returns UTC times.
        return answer.put(created ? "createdAt" : "updatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
    }

    // ---- helpers ----

    private ObjectNode discussion(String id) {
        return find("discussions", "id", id);
    }

    private ObjectNode find(String table, String key, String id) {
        for (JsonNode row : data.get(table)) {
            if (row.path(key).asText().equals(id))
                return (ObjectNode) row;
        }
        throw new Refusal(404, "No such " + table + " entry: " + id);
    }

    private Set<String> tags(JsonNode a) {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonNode tag : a.path("tags"))
            tags.add(tag.path("name").asText().toLowerCase());
        return tags;
    }

    /** True without a query, or when one of the texts holds it (case ignored). */
    private static boolean holds(String query, JsonNode... texts) {
        if (query == null)
            return true;
        for (JsonNode text : texts) {
            if (text.asText().toLowerCase().contains(query.toLowerCase()))
                return true;
        }
        return false;
    }

    private static String nextId(Iterable<JsonNode> rows) {
        long max = 0;
        for (JsonNode row : rows)
            max = Math.max(max, row.path("id").asLong());
        return String.valueOf(max + 1);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static List<JsonNode> list(JsonNode array) {
        List<JsonNode> list = new ArrayList<>();
        if (array != null)
            array.forEach(list::add);
        return list;
    }

    private static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        for (JsonNode node : list(array))
            texts.add(node.asText());
        return texts;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty())
            return params;
        try {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static JsonNode read(byte[] json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new Refusal(400, "Not JSON");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
