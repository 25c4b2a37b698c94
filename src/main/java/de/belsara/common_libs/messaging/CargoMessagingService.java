package de.belsara.common_libs.messaging;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.sync.SyncService;

/**
 * Receives push messages and hands them to {@link CargoApplication#handleMessage(Action)}. This
 * runs on the service's worker thread, since handling reads the database and the backend.
 */
public class CargoMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CargoMessagingService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        CargoApplication app = (CargoApplication) getApplicationContext();
        Action action = Action.fromData(remoteMessage.getData());
        if (action == null || !app.getState().isLoggedIn()) {
            Log.i(TAG, "Message ignored: " + remoteMessage.getData());
            return;
        }
        app.handleMessage(action);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        if (((CargoApplication) getApplicationContext()).getState().isLoggedIn()) {
            SyncService.startActionRegisterToken(this);
        }
    }
}
