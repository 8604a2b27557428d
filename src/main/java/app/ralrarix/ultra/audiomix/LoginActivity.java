/*
 * Logs a user in with email and password and records the result for the rest of the app. onCreate
 * first drops any logged-in user. The button runs login, which checks the fields and the network
 * before sending user_login. A successful answer stores user_id and user_name, sets
 * AppState.loggedIn and closes the screen.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ralrarix.ultra.content.network.LoginTask;
import app.ralrarix.ultra.interfaces.LoginCallback;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.SearchApi;

/**
 * Email and password sent with user_login; the user's id and name are kept in the "user"
 * preferences. Opened while a user is logged in (the drawer's Logout), it first logs that user out.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailView, passwordView;
    private SearchApi searchApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.login));

        if (AppState.loggedIn) {
            // Clearing the whole "user" file removes user_id, which BaseActivity reads as logged
            // out. This happens before any new login, so leaving without logging in keeps the user
            // logged out.
            getSharedPreferences("user", MODE_PRIVATE).edit().clear().apply();
            AppState.loggedIn = false;
        }

        searchApi = new SearchApi(this);
        emailView = findViewById(R.id.et_login_email);
        passwordView = findViewById(R.id.et_login_password);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String email = emailView.getText().toString().trim();
        // Unlike the email, the password is not trimmed, so spaces typed in it are sent.
        String password = passwordView.getText().toString();

        // The checks stop at the first problem: an empty email, then an empty password, then no
        // network. A request is made only when all of them pass.
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.err_field_empty));
        } else if (password.isEmpty()) {
            passwordView.setError(getString(R.string.err_field_empty));
        } else if (!searchApi.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        } else {
            new LoginTask(new LoginCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String success, String message, String userId, String name) {
                    // result "1" means the server answered. Its message is shown even when the
                    // login is refused, and the screen then stays open for another try.
                    if (result.equals("1")) {
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        if (success.equals("1")) {
                            getSharedPreferences("user", MODE_PRIVATE).edit()
                                    .putString("user_id", userId)
                                    .putString("user_name", name)
                                    .apply();
                            AppState.loggedIn = true;
                            // Returns to the previous screen, which already sees AppState.loggedIn
                            // as true.
                            finish();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, searchApi.buildRequest("user_login", 1, "", "", "", "", "", email, password, "", "", "", "", "", "", "", "", null)).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
