package de.belsara.common_libs.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import de.belsara.common_libs.CargoApplication;
import okhttp3.Request;
import okhttp3.Response;

/** Push-token calls of the backend. */
public class CODApi {
    private static final String TAG = "CODApi";

    /**
     * Deletes this device's push token on the backend (DELETE Token). Called while the session is
     * being stopped: the session token is taken now, the request runs on a background thread.
     */
    public static void deleteToken(Context context) {
        CargoApplication app = (CargoApplication) context.getApplicationContext();
        String token = app.getState() != null ? app.getState().getToken() : null;
        if (token == null) {
            return;
        }
        Backend backend = app.getBackend();
        Request request = new Request.Builder()
                .url(backend.getApiUrl() + "Token")
                .header("Authorization", "Bearer " + token)
                .delete()
                .build();
        new Thread(() -> {
            try (Response response = backend.execute(request)) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, String.format("deleteToken: %d %s", response.code(), response.message()));
                }
            } catch (IOException e) {
                Log.e(TAG, "deleteToken", e);
            }
        }, "deleteToken").start();
    }
}
