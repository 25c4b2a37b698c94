package de.belsara.common_libs.messaging;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import de.belsara.common_libs.api.Backend;

/**
 * A push message: its kind and its data ("cargo", e.g. "entityId", "trackingMode", "newOperator").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action {
    private static final String TAG = "Action";

    public enum ActionType {
        NEW_ORDER, UPDATE_ORDER, DELETE_ORDER, ORDER_CHANGE_DRIVER,
        NEW_TOUR, UPDATE_TOUR, DELETE_TOUR,
        NEW_CONVERSATION, UPDATE_CONVERSATION, DELETE_CONVERSATION, NEW_MESSAGE,
        NEW_TAN, NEW_TAN_ERROR,
        OPERATOR_CHANGE_TRACKING_MODE, CHANGE_OPERATOR_STATUS, CHANGE_CLEARANCE, LOGOUT
    }

    public ActionType type;
    public Map<String, Object> cargo = new HashMap<>();

    /**
     * Reads a push message's data: "type" (an ActionType name) and "cargo" (a JSON object).
     * Null for an unknown type or unreadable cargo.
     */
    public static Action fromData(Map<String, String> data) {
        Action action = new Action();
        try {
            action.type = ActionType.valueOf(data.get("type"));
            String cargo = data.get("cargo");
            if (cargo != null) {
                action.cargo = Backend.getObjectMapper().readValue(cargo, new TypeReference<Map<String, Object>>() {});
            }
        } catch (IllegalArgumentException | NullPointerException | IOException e) {
            Log.e(TAG, "Unreadable message " + data, e);
            return null;
        }
        return action;
    }
}
