// Stand-in for the company backend, a server this project cannot have: a small in-memory REST server for demos and tests.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * In-memory REST server under {@code /api/}, seeded from {@code stubs/backend/seed.json}
 * (collections of JSON objects named like the app's model classes). Every route but
 * {@code POST Login} needs {@code Authorization: Bearer <token>}. Answers are computed from the
 * stored data. Run alone from the project root (Java 11+ runs the single source file):
 * {@code java -cp <jackson-databind, -core, -annotations 2.12.7 jars> stubs/backend/src/backend/BackendStub.java [port] [seed.json]}.
 */
public class BackendStub {
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    private static final ObjectMapper M = new ObjectMapper();

    private final HttpServer server;
    /** collection name → id → object */
    private final Map<String, TreeMap<Long, ObjectNode>> data = new TreeMap<>();
    /** session token → operator id */
    private final Map<String, Long> sessions = new LinkedHashMap<>();
    /** "Order/1/name", "Tour/1/name" or "FreeFormEntry/1/name" → bytes */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** A reply: status code, JSON (or text) body, optional Cargo-Id header. */
    private static class Reply {
        final int code; final Object body; Long cargoId;
        Reply(int code, Object body) { this.code = code; this.body = body; }
    }

    private static class HttpError extends Exception {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private BackendStub(int port, JsonNode seed) throws IOException {
        seed.fields().forEachRemaining(e -> {
            for (JsonNode o : e.getValue()) {
                col(e.getKey()).put(o.get("id").asLong(), (ObjectNode) o);
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
    }

    /** Starts on the port (0 = a free one) with the seed file (system property "backend.seed",
     *  default stubs/backend/seed.json, else the class path resource backend/seed.json). */
    public static BackendStub start(int port) throws IOException {
        String path = System.getProperty("backend.seed", DEFAULT_SEED);
        if (new File(path).isFile()) return start(port, new File(path));
        try (InputStream in = BackendStub.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new FileNotFoundException(path);
            return start(port, M.readTree(in));
        }
    }

    public static BackendStub start(int port, File seed) throws IOException {
        return start(port, M.readTree(seed));
    }

    private static BackendStub start(int port, JsonNode seed) throws IOException {
        BackendStub stub = new BackendStub(port, seed);
        stub.server.start();
        return stub;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getApiUrl() { return "http://localhost:" + getPort() + "/api/"; }

    public void stop() { server.stop(0); }

    /** Requests received so far, as "METHOD path" (path relative to /api/, with query). */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** Stored objects of a collection (live), for tests. */
    public synchronized List<ObjectNode> objects(String collection) { return new ArrayList<>(col(collection).values()); }

    /** Bytes of an uploaded file, e.g. file("Order", 1L, "a.jpg"); null if none. */
    public synchronized byte[] file(String owner, Long id, String name) { return files.get(owner + "/" + id + "/" + name); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStub stub = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("Backend stand-in running: " + stub.getApiUrl() + "  (login fahrer/fahrer or dispo/dispo)");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring("/api/".length());
        String query = ex.getRequestURI().getRawQuery();
        String method = ex.getRequestMethod();
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(method, path.split("/"), query(query), body, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (HttpError e) {
            reply = new Reply(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] out = reply.body == null ? new byte[0] : reply.body instanceof String
                ? ((String) reply.body).getBytes(StandardCharsets.UTF_8) : M.writeValueAsBytes(reply.body);
        ex.getResponseHeaders().set("Content-Type", reply.body instanceof String
                ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        if (reply.cargoId != null) ex.getResponseHeaders().set("Cargo-Id", String.valueOf(reply.cargoId));
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static ObjectNode json(byte[] body) throws IOException, HttpError {
        JsonNode n = body.length == 0 ? M.createObjectNode() : M.readTree(body);
        if (!(n instanceof ObjectNode)) throw new HttpError(400, "JSON-Objekt erwartet");
        return (ObjectNode) n;
    }

    // ---- data ----

    private TreeMap<Long, ObjectNode> col(String name) { return data.computeIfAbsent(name, k -> new TreeMap<>()); }

    private ObjectNode find(String collection, long id) throws HttpError {
        ObjectNode o = col(collection).get(id);
        if (o == null) throw new HttpError(404, collection + " " + id + " nicht gefunden");
        return o;
    }

    /** Stores the object; an object without id (or id ≤ 0) gets the next free id of the collection. */
    private Reply upsert(String collection, ObjectNode o) {
        TreeMap<Long, ObjectNode> c = col(collection);
        long id = o.path("id").asLong(0);
        if (id <= 0) {
            id = c.isEmpty() ? 1 : Math.max(c.lastKey() + 1, 1);
            o.put("id", id);
        }
        c.put(id, o);
        Reply r = new Reply(200, o);
        r.cargoId = id;
        return r;
    }

    private ArrayNode filter(String collection, Map<String, String> q) {
        ArrayNode list = M.createArrayNode();
        for (ObjectNode o : col(collection).values()) {
            boolean match = true;
            for (Map.Entry<String, String> e : q.entrySet()) {
                JsonNode v = o.get(e.getKey());
                match &= (v == null || v.isNull()) ? e.getValue().equals("null") : v.asText().equals(e.getValue());
            }
            if (match) list.add(o);
        }
        return list;
    }

    // ---- routes ----

    private Reply route(String method, String[] p, Map<String, String> q, byte[] body, String auth) throws Exception {
        String route = method + " " + p[0];
        if (route.equals("POST Login")) return login(json(body));
        Long operatorId = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7).trim()) : null;
        if (operatorId == null) throw new HttpError(401, "Nicht angemeldet");
        ObjectNode self = find("OperatorUser", operatorId);
        long id = p.length > 1 && p[1].matches("-?\\d+") ? Long.parseLong(p[1]) : -1;
        String sub = p.length > 2 ? p[2] : null;

        if (p[0].equals("Self")) {
            if (route.equals("GET Self") && p.length == 1) return new Reply(200, self);
            if (route.equals("POST Self") && p.length == 3 && p[1].equals("currentOrder")) return setCurrentOrder(self, Long.parseLong(p[2]));
            if (route.equals("POST Self") && p.length == 3 && p[1].equals("currentTour")) return setCurrentTour(self, Long.parseLong(p[2]));
            if (route.equals("POST Self") && p.length == 2 && p[1].equals("status")) return setOperatorStatus(self, json(body));
            if (route.equals("GET Self") && p.length == 2 && p[1].equals("company")) return company(self);
            throw new HttpError(404, "Unbekannte Route");
        }
        if (p[0].equals("Order") && sub != null && id > 0) {
            if (method.equals("POST") && sub.equals("status") && p.length == 3) return addOrderStatus(id, json(body));
            if (method.equals("GET") && sub.equals("status") && p.length == 3) {
                find("Order", id);
                return new Reply(200, filter("OrderStatusLog", Collections.singletonMap("orderId", String.valueOf(id))));
            }
            if (method.equals("POST") && sub.equals("assign") && p.length == 3) return assign(id, json(body));
            if (method.equals("GET") && (sub.equals("swappLink") || sub.equals("shareLink")) && p.length == 3) return link(id, sub);
        }
        if (p[0].equals("Tour") && "finish".equals(sub) && method.equals("POST") && p.length == 3) return finishTour(self, id);
        if (p[0].equals("Tour") && "status".equals(sub) && method.equals("POST") && p.length == 3) return addTourStatus(id, json(body));
        if (p[0].equals("TourStatusLog") && "revert".equals(sub) && method.equals("POST") && p.length == 3) return revertTourStatus(id);
        if ((p[0].equals("Order") || p[0].equals("Tour")) && "files".equals(sub) && p.length == 4 && method.equals("POST")) {
            find(p[0], id);
            String name = URLDecoder.decode(p[3], "UTF-8");
            files.put(p[0] + "/" + id + "/" + name, body);
            return new Reply(200, M.createObjectNode().put("name", name).put("size", body.length));
        }
        if (p[0].equals("FreeFormEntry") && "attachments".equals(sub) && p.length == 4 && method.equals("POST")) {
            return addAttachment(id, URLDecoder.decode(p[3], "UTF-8"), body);
        }
        if (p[0].equals("FreeFormEntry") && p.length == 2 && method.equals("DELETE")) {
            find("FreeFormEntry", id);
            col("FreeFormEntry").remove(id);
            return new Reply(204, null);
        }
        if (p[0].equals("FreeFormEntry") && "email".equals(sub) && p.length == 3 && method.equals("POST")) {
            return sendFormEmail(id, json(body));
        }
        if (p[0].equals("Token") && p.length == 1) {
            if (method.equals("POST")) return upsert("Token", json(body).put("id", operatorId).put("operatorId", operatorId));
            if (method.equals("DELETE")) { col("Token").remove(operatorId); return new Reply(204, null); }
        }
        return generic(method, p, q, body, id);
    }

    private Reply generic(String method, String[] p, Map<String, String> q, byte[] body, long id) throws Exception {
        String c = p[0];
        if (!c.matches("[A-Z][A-Za-z]*") || c.equals("Credentials") || p.length > 2 || (p.length == 2 && id < 0)) {
            throw new HttpError(404, "Unbekannte Route");
        }
        switch (method + (p.length == 1 ? "" : " id")) {
            case "GET": return new Reply(200, filter(c, q));
            case "GET id": return new Reply(200, find(c, id));
            case "POST": return upsert(c, json(body));
            default: throw new HttpError(405, "Methode nicht erlaubt");
        }
    }

    private Reply login(ObjectNode body) throws HttpError {
        for (ObjectNode cred : col("Credentials").values()) {
            if (cred.path("username").asText().equals(body.path("username").asText(null))
                    && cred.path("password").asText().equals(body.path("password").asText(null))) {
                String token = UUID.randomUUID().toString();
                long operatorId = cred.path("operatorId").asLong();
                sessions.put(token, operatorId);
                return new Reply(200, M.createObjectNode().put("token", token).put("operatorId", operatorId));
            }
        }
        throw new HttpError(401, "Benutzername oder Passwort falsch");
    }

    private Reply setCurrentOrder(ObjectNode self, long orderId) throws HttpError {
        if (orderId == 0) {
            self.putNull("currentOrderId");
            return new Reply(200, self);
        }
        ObjectNode order = find("Order", orderId);
        if ("END".equals(order.path("statusId").asText())) {
            throw new HttpError(409, "Auftrag " + order.path("workorderNumber").asText(String.valueOf(orderId))
                    + " ist bereits abgeschlossen und kann nicht gestartet werden.");
        }
        self.put("currentOrderId", orderId).putNull("currentTourId");
        return new Reply(200, self);
    }

    private Reply setCurrentTour(ObjectNode self, long tourId) throws HttpError {
        if (tourId == 0) {
            self.putNull("currentTourId");
            return new Reply(200, self);
        }
        find("Tour", tourId);
        self.put("currentTourId", tourId).putNull("currentOrderId");
        return new Reply(200, self);
    }

    private Reply setOperatorStatus(ObjectNode self, ObjectNode log) {
        log.put("operatorId", self.get("id").asLong());
        self.set("statusId", log.get("statusId"));
        return upsert("OperatorStatusLog", log);
    }

    private Reply company(ObjectNode self) throws HttpError {
        ObjectNode company = find("Company", self.path("companyId").asLong());
        return new Reply(200, company.path("properties").isObject() ? company.get("properties") : M.createObjectNode());
    }

    private Reply addOrderStatus(long orderId, ObjectNode log) throws HttpError {
        ObjectNode order = find("Order", orderId);
        log.put("orderId", orderId);
        if (!log.hasNonNull("timestamp")) log.put("timestamp", System.currentTimeMillis());
        order.set("statusId", log.get("statusId"));
        return upsert("OrderStatusLog", log);
    }

    private Reply assign(long orderId, ObjectNode body) throws HttpError {
        ObjectNode order = find("Order", orderId);
        order.set("operatorId", body.get("operatorId"));
        return new Reply(200, order);
    }

    private Reply link(long orderId, String kind) throws HttpError {
        ObjectNode order = find("Order", orderId);
        if (!order.hasNonNull("linkToken")) order.put("linkToken", UUID.randomUUID().toString().replace("-", ""));
        String link = "http://localhost:" + getPort() + "/" + (kind.equals("swappLink") ? "swapp" : "share")
                + "/order/" + orderId + "?t=" + order.get("linkToken").asText();
        return new Reply(200, M.createObjectNode().put("link", link));
    }

    private Reply finishTour(ObjectNode self, long tourId) throws HttpError {
        ObjectNode tour = find("Tour", tourId);
        tour.put("statusId", "END");
        if (self.path("currentTourId").asLong() == tourId) self.putNull("currentTourId");
        return new Reply(200, tour);
    }

    /** Stores the log for the tour (new id unless it has one) and makes its step the tour's current step. */
    private Reply addTourStatus(long tourId, ObjectNode log) throws HttpError {
        ObjectNode tour = find("Tour", tourId);
        log.put("tourId", tourId);
        if (!log.hasNonNull("timestamp")) log.put("timestamp", System.currentTimeMillis());
        if (!log.hasNonNull("deleted")) log.put("deleted", false);
        tour.set("currentStep", log.get("stepId"));
        return upsert("TourStatusLog", log);
    }

    /**
     * Marks the log deleted and, in a tour that is not free, every later log of the tour too
     * (time order). The tour's current step becomes the step of its latest remaining log, or null.
     * Answers the logs that changed.
     */
    private Reply revertTourStatus(long logId) throws HttpError {
        ObjectNode log = find("TourStatusLog", logId);
        ObjectNode tour = find("Tour", log.path("tourId").asLong());
        boolean free = tour.path("free").asBoolean(false);
        List<ObjectNode> logs = new ArrayList<>();
        for (JsonNode l : filter("TourStatusLog", Collections.singletonMap("tourId", tour.get("id").asText()))) logs.add((ObjectNode) l);
        logs.sort((a, b) -> a.path("timestamp").asLong() != b.path("timestamp").asLong()
                ? Long.compare(a.path("timestamp").asLong(), b.path("timestamp").asLong())
                : Long.compare(a.path("id").asLong(), b.path("id").asLong()));
        ArrayNode changed = M.createArrayNode();
        ObjectNode latest = null;
        boolean after = false;
        for (ObjectNode l : logs) {
            after |= l == log;
            if (!l.path("deleted").asBoolean(false) && (l == log || (after && !free))) {
                l.put("deleted", true);
                changed.add(l);
            }
            if (!l.path("deleted").asBoolean(false)) latest = l;
        }
        if (latest == null) tour.putNull("currentStep");
        else tour.set("currentStep", latest.get("stepId"));
        return new Reply(200, changed);
    }

    /** Keeps a form entry's attachment; readable with file("FreeFormEntry", entryId, name). */
    private Reply addAttachment(long entryId, String name, byte[] body) throws HttpError {
        find("FreeFormEntry", entryId);
        files.put("FreeFormEntry/" + entryId + "/" + name, body);
        return new Reply(200, M.createObjectNode().put("name", name).put("size", body.length));
    }

    /** A "mail this form entry" request; stored in collection FormEmail (readable with GET FormEmail). */
    private Reply sendFormEmail(long entryId, ObjectNode body) throws HttpError {
        find("FreeFormEntry", entryId);
        if (!body.path("recipients").isArray() || body.path("recipients").size() == 0) throw new HttpError(400, "Keine Empfänger");
        ObjectNode mail = M.createObjectNode().put("entryId", entryId).put("timestamp", System.currentTimeMillis());
        mail.set("recipients", body.get("recipients"));
        return upsert("FormEmail", mail);
    }
}
