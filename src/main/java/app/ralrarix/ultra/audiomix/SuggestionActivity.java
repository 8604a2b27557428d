/*
 * Collects a title and a message and posts them with the saved user id as an app_suggestion
 * request through FeedbackTask. The submit button calls sendSuggestion, which checks the title,
 * the message and the network in that order and stops at the first failure. On a server reply it
 * shows the reply's message, and it clears both fields only when the suggestion was accepted.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ralrarix.ultra.content.network.FeedbackTask;
import app.ralrarix.ultra.interfaces.StatusCallback;
import app.ralrarix.ultra.utils.SearchApi;

/**
 * A title and a message sent to the server with app_suggestion.
 */
public class SuggestionActivity extends AppCompatActivity {

    private EditText titleView, messageView;
    private SearchApi searchApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_suggestion));

        searchApi = new SearchApi(this);
        titleView = findViewById(R.id.et_suggest_title);
        messageView = findViewById(R.id.et_suggest_message);

        findViewById(R.id.button_suggest_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSuggestion();
            }
        });
    }

    private void sendSuggestion() {
        // Trimmed, so input made only of spaces counts as empty.
        String title = titleView.getText().toString().trim();
        String message = messageView.getText().toString().trim();

        // Only the first problem is reported: the title, then the message, then connectivity.
        if (title.isEmpty()) {
            titleView.setError(getString(R.string.err_field_empty));
        } else if (message.isEmpty()) {
            messageView.setError(getString(R.string.err_field_empty));
        } else if (!searchApi.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        } else {
            // Read from the "user" preferences, with an empty default when no id is saved.
            String userId = getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
            new FeedbackTask(new StatusCallback() {
                // Nothing changes on screen while the request runs.
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String result, String success, String msg) {
                    // Result "1" means a reply came back, and its message is shown whatever the
                    // outcome. Success "1" also clears the form for a new suggestion.
                    if (result.equals("1")) {
                        Toast.makeText(SuggestionActivity.this, msg, Toast.LENGTH_SHORT).show();
                        if (success.equals("1")) {
                            titleView.setText("");
                            messageView.setText("");
                        }
                    } else {
                        // Any other result gets a generic server-error toast.
                        Toast.makeText(SuggestionActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    }
                }
            }, searchApi.buildRequest("app_suggestion", 1, "", userId, "", "", "", "", "", "", "", message, title, "", "", "", "", null)).execute();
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
