/*
 * Tests login and logout through the real login screen and the app under test. Each test uses the
 * app, the backend and the helpers it inherits from AppTestBase. It acts through views or app
 * calls, then polls the main looper with idleUntil wherever the result arrives asynchronously. It
 * checks session state, the next started activity, pending jobs, local database rows and the
 * backend's request log.
 */
package de.belsara.common_libs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.widget.EditText;
import android.widget.TextView;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.activities.LoginActivity;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class SessionTest extends AppTestBase {
    /**
     * Fills both fields and clicks, but does not wait for the result, so callers check afterwards.
     * A missing field is reported during the click itself, while a full submit is answered
     * asynchronously.
     */
    private void submit(LoginActivity a, String user, String password) {
        ((EditText) a.findViewById(R.id.login_username)).setText(user);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginScreen() throws Exception {
        LoginActivity a = buildActivity(LoginActivity.class).setup().get();
        TextView error = a.findViewById(R.id.login_error);
        submit(a, "fahrer", "");
        assertEquals(a.getString(R.string.login_missing_fields), error.getText().toString());
        submit(a, "fahrer", "falsch");
        // A wrong password is refused only after a round trip to the backend, so the test polls
        // here instead of asserting at once as it does for the empty password.
        idleUntil(() -> error.getText().toString().equals(a.getString(R.string.login_refused)));
        assertFalse(app.getState().isLoggedIn());
        submit(a, "fahrer", "fahrer");
        // A successful login finishes the login screen. Only after that are the operator id, the
        // started MainActivity and the synced operator, order and workflow rows expected.
        idleUntil(a::isFinishing);
        assertEquals(1L, (long) app.getOperatorId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppDatabase db = app.getDatabase();
        assertEquals("Max Fahrer", background(() -> db.operatorUserModel().find(1L)).getUser().getName());
        assertNotNull(background(() -> db.orderModel().find(2L)));
        assertNotNull(background(() -> db.workflowModel().findByAssignmentType("TOWING")));
    }

    @Test
    public void logoutClearsSessionAndData() throws Exception {
        login("fahrer");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Login is expected to schedule at least one job, so the empty list after logout shows
        // that logout cancelled them.
        assertFalse(jobs.getAllPendingJobs().isEmpty());
        app.logout();
        assertFalse(app.getState().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        AppDatabase db = app.getDatabase();
        // Both reads run on the app's disk executor rather than the test thread, and their
        // combined result is awaited with get.
        assertTrue(CompletableFuture.supplyAsync(() -> db.operatorUserModel().loadAll().isEmpty()
                && db.freeFormModel().loadAll().isEmpty(), app.getAppExecutors().diskIO()).get());
        // The token deletion reaches the backend asynchronously, so it is awaited last, after the
        // local checks.
        idleUntil(() -> backend.requests().contains("DELETE Token"));
    }
}
