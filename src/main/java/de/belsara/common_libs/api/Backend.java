/*
 * HTTP client for the backend's JSON API, built on one OkHttpClient per instance. Typed helpers
 * get, getList and post build each URL as getApiUrl() plus a relative path and send it through
 * call. call returns the body of a 2xx response or throws BackendException. Bodies are mapped with
 * a shared, lazily created Jackson ObjectMapper. Endpoint methods either use these helpers, return
 * Request builders for the caller to send, or send directly. getApiUrl reads the server URL from
 * the preferences on each call, so a settings change applies to the next request.
 */
package de.belsara.common_libs.api;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Conversation;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.cod.Position;
import de.belsara.common_libs.tasks.UploadFilesTask;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of the company backend (REST, JSON). Every request carries the session token as
 * {@code Authorization: Bearer <token>}. Paths are relative to {@link #getApiUrl()}.
 */
public class Backend {
    private static final String TAG = "Backend";
    public static final String PREF_SERVER_URL = "server_url";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static ObjectMapper objectMapper;

    private final CargoApplication app;
    private final OkHttpClient httpClient;

    public Backend(CargoApplication app) {
        this.app = app;
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String token = app.getState() != null ? app.getState().getToken() : null;
                    if (token != null && request.header("Authorization") == null) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
    }

    /**
     * Synchronized so that concurrent first calls build a single mapper. It ignores unknown JSON
     * fields and writes no null fields.
     */
    public static synchronized ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        return objectMapper;
    }

    /** The server URL from the settings (default: string resource), always ending with "/". */
    public static String getApiUrl(Context context) {
        // Read on each call, not cached. Example: a stored " x/api " becomes "x/api/".
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_URL, null);
        // A missing or blank setting falls back to the resource default.
        if (url == null || url.trim().isEmpty()) {
            url = context.getString(R.string.default_server_url);
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    public String getApiUrl() {
        return getApiUrl(app);
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Synchronous. The caller must close the Response and must not call this on the main thread.
     */
    public Response execute(Request request) throws IOException {
        return httpClient.newCall(request).execute();
    }

    public void enqueue(Request request, Callback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    // ---- generic helpers ----

    public <T> T get(String path, Class<T> type) throws BackendException {
        return parse(call(new Request.Builder().url(getApiUrl() + path).get().build()), type);
    }

    public <T> List<T> getList(String path, Class<T> type) throws BackendException {
        // Parsed with a collection type because a plain Class cannot express the element type. A
        // parse error keeps the raw body in the exception, with code 0.
        String body = call(new Request.Builder().url(getApiUrl() + path).get().build());
        try {
            return getObjectMapper().readValue(body,
                    getObjectMapper().getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new BackendException(0, e.getMessage(), body);
        }
    }

    public <T> T post(String path, Object body, Class<T> type) throws BackendException {
        String json;
        try {
            // A null body is sent as an empty JSON-typed body, so endpoints without a payload
            // still get a POST.
            json = body == null ? "" : getObjectMapper().writeValueAsString(body);
        } catch (IOException e) {
            throw new BackendException(0, e.getMessage(), null);
        }
        String answer = call(new Request.Builder().url(getApiUrl() + path)
                .post(RequestBody.create(JSON, json)).build());
        // A null type skips parsing and returns null, for calls whose answer is ignored.
        return type == null ? null : parse(answer, type);
    }

    /** Runs the request; answers the body of a 2xx response, otherwise throws. */
    private String call(Request request) throws BackendException {
        // try-with-resources closes the response after the body has been read into a String.
        try (Response response = execute(request)) {
            ResponseBody responseBody = response.body();
            String body = responseBody != null ? responseBody.string() : null;
            if (!response.isSuccessful()) {
                Log.e(TAG, String.format("%s %s: %d %s", request.method(), request.url(), response.code(), response.message()));
                // BackendException is not an IOException, so this throw passes the catch below
                // unchanged and keeps the HTTP code, status text and body.
                throw new BackendException(response.code(), response.message(), body);
            }
            return body;
        } catch (IOException e) {
            Log.e(TAG, String.format("%s %s: %s", request.method(), request.url(), e.getMessage()));
            // Network and read failures get code 0 and keep the cause.
            throw new BackendException(0, e.getMessage(), null, e);
        }
    }

    private static <T> T parse(String body, Class<T> type) throws BackendException {
        // A missing or empty body yields null, so callers of get and post must handle null
        // results.
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            return getObjectMapper().readValue(body, type);
        } catch (IOException e) {
            throw new BackendException(0, e.getMessage(), body, e);
        }
    }

    // ---- session ----

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginResult {
        public String token;
        public Long operatorId;
    }

    /** POST Login; a 401 answer throws with the status text. Needs no token. */
    public LoginResult login(String user, String password) throws BackendException {
        // Credentials are sent as a JSON object with username and password fields.
        ObjectNode body = getObjectMapper().createObjectNode();
        body.put("username", user);
        body.put("password", password);
        // The interceptor adds a header only when the state already holds a token.
        LoginResult result = post("Login", body, LoginResult.class);
        // A 2xx answer without a token still counts as a failure, with code 0.
        if (result == null || result.token == null) {
            throw new BackendException(0, "Ungültige Antwort vom Server", null);
        }
        return result;
    }

    // ---- requests of the app ----

    public Request.Builder getStatusForOrderRequest(Long orderId) {
        // Only the URL is set. The method stays GET unless the caller changes it, and the caller
        // sends the request.
        return new Request.Builder().url(getApiUrl() + "Order/" + orderId + "/status");
    }

    /** POST Conversation; the answer carries the new id in the header "Cargo-Id". */
    public Request.Builder getAddConversationBuilder(Conversation conversation) throws IOException {
        String json = getObjectMapper().writeValueAsString(conversation);
        return new Request.Builder().url(getApiUrl() + "Conversation").post(RequestBody.create(JSON, json));
    }

    /** Stores a location (e.g. the store target of an order) and answers it with its id. Blocking. */
    public Location addLocation(Long orderId, Location location) throws BackendException {
        Log.i(TAG, "addLocation for order " + orderId);
        return post("Location", location, Location.class);
    }

    public String getSWAPPLink(Long orderId) throws BackendException {
        JsonNode node = get("Order/" + orderId + "/swappLink", JsonNode.class);
        // Null when the answer is empty or has no non-null link field.
        return node == null || !node.hasNonNull("link") ? null : node.get("link").asText();
    }

    public void createCODOrder(Position position) throws BackendException {
        post("COD", position, null);
    }

    public void setCurrentTour(Tour tour) throws BackendException {
        // The tour id is part of the path; the POST body is empty and the answer is ignored.
        post("Self/currentTour/" + tour.getId(), null, null);
    }

    public void assignOperator(Long orderId, Long operatorId, Long oldRescueVehicleId) throws IOException {
        ObjectNode body = getObjectMapper().createObjectNode();
        // ObjectNode.put with a null Long writes a JSON null, so a missing id is still sent as a
        // field.
        body.put("operatorId", operatorId);
        body.put("oldRescueVehicleId", oldRescueVehicleId);
        Request request = new Request.Builder().url(getApiUrl() + "Order/" + orderId + "/assign")
                .post(RequestBody.create(JSON, getObjectMapper().writeValueAsString(body))).build();
        // Unlike the helpers, this throws plain IOException and never reads the body. The response
        // is closed on return.
        try (Response response = execute(request)) {
            if (!response.isSuccessful()) {
                throw new IOException(String.format("assignOperator: %d %s", response.code(), response.message()));
            }
        }
    }

    /** Finishes the tour and stores the backend's answer (the ended tour), so it leaves the tour list. */
    public void finishTour(Long tourId) throws BackendException {
        Tour tour = post("Tour/" + tourId + "/finish", null, Tour.class);
        // Nothing is stored when the answer body is empty.
        if (tour != null) {
            app.getDatabase().tourDao().insertOrReplace(tour);
        }
    }

    /** Uploads the unsynced files of an order. Blocking; errors are logged. */
    public void uploadFilesForOrder(Long orderId) {
        new UploadFilesTask(app).uploadForOrder(orderId);
    }

    /** Uploads the unsynced files of a tour. Blocking; errors are logged. */
    public void uploadFilesForTour(Long tourId) {
        new UploadFilesTask(app).uploadForTour(tourId);
    }

    /** DELETE FreeFormEntry/{id} on the network executor, for entries the backend has (id > 0); errors are logged. */
    public void deleteFormEntry(Long entryId) {
        // A null id, or an id of 0 or less, is skipped without a request.
        if (entryId != null && entryId > 0) {
            // The method returns at once, and a later failure is only logged.
            app.getAppExecutors().networkIO().execute(() -> {
                try {
                    call(new Request.Builder().url(getApiUrl() + "FreeFormEntry/" + entryId).delete().build());
                } catch (BackendException e) {
                    Log.e(TAG, "Form entry " + entryId + " not deleted on the backend", e);
                }
            });
        }
    }

    /** Answer of a backend call that failed: HTTP code (0 for I/O errors), status text and body. */
    public static class BackendException extends Exception {
        private final int code;
        private final String statusMessage;
        private final String entity;

        public BackendException(int code, String statusMessage, String entity) {
            this(code, statusMessage, entity, null);
        }

        public BackendException(int code, String statusMessage, String entity, Throwable cause) {
            // Message example: code 404, text "Not Found" and body "x" give "404 Not Found: x". A
            // null or empty body adds nothing.
            super(code + " " + statusMessage + (entity != null && !entity.isEmpty() ? ": " + entity : ""), cause);
            this.code = code;
            this.statusMessage = statusMessage;
            this.entity = entity;
        }

        public int getCode() {
            return code;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public String getEntity() {
            return entity;
        }
    }

    @FunctionalInterface
    public interface ApiResultListener<T> {
        void onResult(ApiResult<T> result);
    }
}
