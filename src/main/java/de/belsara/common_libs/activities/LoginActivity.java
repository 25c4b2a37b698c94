/*
 * Checks the typed credentials and logs in on the network executor. On success it stores the token
 * and operator id in the app state and starts the session, finishing only when that reports
 * success. Every failure path ends in showError, which also takes down the progress state.
 */
package de.belsara.common_libs.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.libs.R;

/**
 * Login screen: sends user name and password (POST Login), stores the session and starts it.
 * Finishes once the session has started; errors are shown below the fields.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameView;
    private EditText passwordView;
    private TextView errorView;
    private MaterialButton loginButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.title_login);
        usernameView = findViewById(R.id.login_username);
        passwordView = findViewById(R.id.login_password);
        errorView = findViewById(R.id.login_error);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.login_progress);
        loginButton.setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        // Only the user name is trimmed; the password is taken as typed, spaces included.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_missing_fields));
            return;
        }
        // Showing progress also disables the button, which prevents parallel login requests.
        showProgress(true);
        CargoApplication app = (CargoApplication) getApplication();
        app.getAppExecutors().networkIO().execute(() -> {
            try {
                Backend.LoginResult result = app.getBackend().login(username, password);
                app.getAppExecutors().mainThread().execute(() -> {
                    // The session is stored on the main thread before startSession is called, and
                    // the startSession callback either finishes or shows the error.
                    app.getState().setSession(result.token, result.operatorId);
                    app.startSession((success, error) -> {
                        if (success) {
                            finish();
                        } else {
                            showError(getString(R.string.login_failed, error));
                        }
                    });
                });
            } catch (Backend.BackendException e) {
                // A 401 shows the refused message; any other backend error shows the failure text
                // with the server's status message.
                String message = e.getCode() == 401 ? getString(R.string.login_refused)
                        : getString(R.string.login_failed, e.getStatusMessage());
                app.getAppExecutors().mainThread().execute(() -> showError(message));
            }
        });
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!show);
        // A previous error is hidden only when progress starts; showError turns progress off and
        // then shows the new error itself.
        if (show) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        showProgress(false);
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
