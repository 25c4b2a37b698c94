/*
 * Wraps a private SharedPreferences file holding the login session. The setter writes token and
 * operator id together, and login checks need both to be present.
 */
package de.belsara.common_libs.state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login session (token and operator id), kept in the SharedPreferences "session" so that it
 * survives process restarts.
 */
public class AppState {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_OPERATOR_ID = "operatorId";

    private final SharedPreferences prefs;

    public AppState(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public Long getOperatorId() {
        // Checks contains first because getLong needs a default; without it a missing id would
        // read as 0 instead of null.
        return prefs.contains(KEY_OPERATOR_ID) ? prefs.getLong(KEY_OPERATOR_ID, 0) : null;
    }

    public boolean isLoggedIn() {
        // Both values are needed, so a token without an operator id still counts as logged out.
        return getToken() != null && getOperatorId() != null;
    }

    public void setSession(String token, Long operatorId) {
        // operatorId must not be null, since putLong takes a primitive and unboxing null throws;
        // apply writes to disk in the background.
        prefs.edit().putString(KEY_TOKEN, token).putLong(KEY_OPERATOR_ID, operatorId).apply();
    }

    public void clear() {
        // Removes every key in the file, after which both getters return null and isLoggedIn is
        // false.
        prefs.edit().clear().apply();
    }
}
