/*
 * main runs the nested Run class through JUnitCore, prints each failure's trace and exits with 0
 * on success or 1 on failure. This puts the launch inside Robolectric's sandbox. Run.start follows
 * a user's path: the launcher intent, the login intent it starts, the typed credentials, the main
 * intent started on success, and finally the first filled list. await polls the main looper at
 * each asynchronous step, while findRecycler and texts walk the view tree to locate the list and
 * collect its visible text.
 */
package de.belsara.cargo.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.activities.LoginActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import backend.BackendStub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its Android host here. It starts the backend
 * stand-in, points the server setting at it, launches MainActivity as the launcher would, logs the
 * demo driver in through the login screen and reports what the main screen shows (and writes
 * a PNG of it, target/main-screen.png). JUnit only hosts Robolectric's sandbox.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @org.junit.Test
        public void start() throws Exception {
            // Port 0 lets the server pick a free port, which getApiUrl then reports for the
            // server_url setting.
            BackendStub backend = BackendStub.start(0);
            CargoApp app = (CargoApp) RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", backend.getApiUrl()).commit();
            System.out.println("Backend stand-in: " + backend.getApiUrl());

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainActivity.class.getName());
            // Without a login MainActivity finishes in onCreate; Android then skips its onStart.
            Robolectric.buildActivity(MainActivity.class, launcher).create();
            // MainActivity starts this intent when it finds no session, so it is expected to
            // target LoginActivity.
            Intent loginIntent = shadowOf(app).getNextStartedActivity();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
            System.out.println("Login screen: " + login.getClass().getSimpleName());
            ((EditText) login.findViewById(R.id.login_username)).setText("fahrer");
            ((EditText) login.findViewById(R.id.login_password)).setText("fahrer");
            login.findViewById(R.id.login_button).performClick();
            // The main intent is started only after the login round trip, so it is polled for;
            // null means not yet.
            Intent mainIntent = await(() -> shadowOf(app).getNextStartedActivity());
            System.out.println("Logged in as operator " + app.getOperatorId());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
            // The section content fills asynchronously. The poll waits until a RecyclerView exists
            // below it and has at least one row, so a list that stays empty ends in a timeout.
            RecyclerView list = await(() -> {
                View content = main.findViewById(R.id.section_content);
                RecyclerView rv = content == null ? null : findRecycler(content);
                return rv != null && rv.getChildCount() > 0 ? rv : null;
            });
            System.out.println("Toolbar: " + main.getSupportActionBar().getTitle());
            Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Drawer: " + menu.getItem(i).getTitle());
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row: " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
            }

            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The start.png system property overrides the output path. The default path is
            // relative to the working directory.
            String png = System.getProperty("start.png", "target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
            backend.stop();
        }

        /**
         * Runs up to 500 rounds, each draining the main looper before checking, then sleeping 20
         * ms. That is about 10 seconds plus the work itself, after which it throws an
         * AssertionError.
         */
        private static <T> T await(Supplier<T> what) throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = what.get();
                if (value != null) return value;
                Thread.sleep(20);
            }
            throw new AssertionError("timed out");
        }

        /**
         * Searches depth-first with children in index order and returns the first RecyclerView
         * found, counting the given view itself.
         */
        private static RecyclerView findRecycler(View view) {
            if (view instanceof RecyclerView) return (RecyclerView) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        /**
         * Collects text depth-first from TextViews that are visible and non-empty. A hidden or
         * empty TextView is skipped, not descended into. Only each view's own visibility is
         * checked, so text under a hidden parent is still collected.
         */
        private static List<String> texts(View view, List<String> out) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
                out.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
            }
            return out;
        }
    }
}
