/*
 * Shows and edits the logged-in user's profile. onCreate reads the stored user_id once and loads
 * the profile with user_profile. The fields are filled from AppState.userProfile only when the
 * reply reports both result and success as "1". Saving checks the fields and the network, sends
 * the values with user_profile_update and shows the server's message.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ralrarix.ultra.content.network.ProfileTask;
import app.ralrarix.ultra.content.network.StatusTask2;
import app.ralrarix.ultra.interfaces.StatusCallback;
import app.ralrarix.ultra.utils.AppState;
import app.ralrarix.ultra.utils.SearchApi;

/**
 * The logged-in user's name, email and phone (user_profile, into AppState.userProfile), edited
 * and saved with user_profile_update.
 */
public class ProfileActivity extends AppCompatActivity {

    private EditText nameView, emailView, phoneView;
    private SearchApi searchApi;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_profile));

        searchApi = new SearchApi(this);
        // Read once for both requests; when no user is stored, the empty default is sent as it is.
        userId = getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
        nameView = findViewById(R.id.et_profile_name);
        emailView = findViewById(R.id.et_profile_email);
        phoneView = findViewById(R.id.et_profile_phone);

        findViewById(R.id.button_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        loadProfile();
    }

    private void loadProfile() {
        // Without a network nothing is requested, and the fields stay empty apart from a toast.
        if (searchApi.isNetworkAvailable()) {
            new ProfileTask(new StatusCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String success, String message) {
                    // Both flags must be "1", so AppState.userProfile is read only after a
                    // successful answer; a refused reply and a failed one show the same generic
                    // error.
                    if (result.equals("1") && success.equals("1")) {
                        nameView.setText(AppState.userProfile.getName());
                        emailView.setText(AppState.userProfile.getEmail());
                        phoneView.setText(AppState.userProfile.getPhone());
                    } else {
                        Toast.makeText(ProfileActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, searchApi.buildRequest("user_profile", 1, "", userId, "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveProfile() {
        String name = nameView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        // Values are trimmed before the checks, so a field of only spaces counts as empty.
        String phone = phoneView.getText().toString().trim();

        // Name and email are required, checked in that order; the phone may be empty and is then
        // sent as an empty string.
        if (name.isEmpty()) {
            nameView.setError(getString(R.string.err_field_empty));
        } else if (email.isEmpty()) {
            emailView.setError(getString(R.string.err_field_empty));
        } else if (!searchApi.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        } else {
            new StatusTask2(new StatusCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String success, String message) {
                    // The server's message is shown for accepted and refused updates alike, and
                    // the fields keep what was typed in either case.
                    if (result.equals("1")) {
                        Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProfileActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, searchApi.buildRequest("user_profile_update", 1, "", userId, "", "", name, email, "", phone, "", "", "", "", "", "", "", null)).execute();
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
