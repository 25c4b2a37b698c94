package de.belsara.cargo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;

import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.api.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as Android creates it (CargoApp from the manifest), with the backend stand-in on a free
 * port behind the server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    protected BackendStub backend;
    protected CargoApp app;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(0);
        app = (CargoApp) RuntimeEnvironment.getApplication();
        // androidx keeps the first test's Application in a static factory: view models would use its old database
        java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", backend.getApiUrl()).commit();
    }

    /** Ends the activities the test built, newest first, so that none of them keeps observing the app. */
    @After
    public void stopBackend() {
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).close();
        backend.stop();
    }

    /** Logs in as the login screen does (session, then startSession) and waits for the main screen's start. */
    protected void login(String user) throws Exception {
        Backend.LoginResult result = background(() -> app.getBackend().login(user, user));
        app.getState().setSession(result.token, result.operatorId);
        boolean[] done = new boolean[2];
        app.startSession((success, error) -> { done[0] = true; done[1] = success; });
        idleUntil(() -> done[0]);
        assertTrue("session started", done[1]);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertTrue(main != null && MainActivity.class.getName().equals(main.getComponent().getClassName()));
    }

    /** Logs the demo driver in and shows the main screen with its default section. */
    protected ActivityController<MainActivity> startMain(String user) throws Exception {
        login(user);
        ActivityController<MainActivity> controller = buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Builds an activity as Robolectric does; it is ended after the test. */
    protected <T extends Activity> ActivityController<T> buildActivity(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        return controller;
    }

    protected <T extends Activity> ActivityController<T> buildActivity(Class<T> type) {
        return buildActivity(type, null);
    }

    /** Runs blocking work (database, network) off the main thread, as the app does. */
    protected static <T> T background(Callable<T> work) throws Exception {
        return BACKGROUND.submit(work).get();
    }

    /** The first non-null value of a LiveData (Room computes it off the main thread). */
    @SuppressWarnings("unchecked")
    protected static <T> T live(LiveData<T> data) throws InterruptedException {
        Object[] value = new Object[1];
        data.observeForever(v -> value[0] = v);
        idleUntil(() -> value[0] != null);
        return (T) value[0];
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post their results). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
