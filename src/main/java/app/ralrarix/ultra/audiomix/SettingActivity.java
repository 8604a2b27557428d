/*
 * Shows the app details received at start and edits how many recent songs are listed. The details
 * block is filled only when AppState.appDetails is set; otherwise those views keep their layout
 * text. The count is saved both to AppState.recentCount, for immediate use, and to the "settings"
 * preferences, from which BaseActivity.onCreate restores it at the next start.
 */
package app.ralrarix.ultra.audiomix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import app.ralrarix.ultra.model.AppDetails;
import app.ralrarix.ultra.utils.AppState;

/**
 * The app details the server sent at start (AppState.appDetails, absent after an offline start)
 * and the number of recently played songs listed (AppState.recentCount, kept in the
 * "settings" preferences as "recent_count").
 */
public class SettingActivity extends AppCompatActivity {

    private EditText recentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_settings));

        AppDetails details = AppState.appDetails;
        // Null after an offline start, which leaves the detail views as the layout defines them.
        if (details != null) {
            ((TextView) findViewById(R.id.tv_setting_name)).setText(getString(R.string.setting_name, details.getName()));
            ((TextView) findViewById(R.id.tv_setting_version)).setText(getString(R.string.setting_version, details.getVersion()));
            ((TextView) findViewById(R.id.tv_setting_author)).setText(getString(R.string.setting_author, details.getAuthor()));
            ((TextView) findViewById(R.id.tv_setting_contact)).setText(getString(R.string.setting_contact, details.getContact()));
            ((TextView) findViewById(R.id.tv_setting_email)).setText(getString(R.string.setting_email, details.getEmail()));
            ((TextView) findViewById(R.id.tv_setting_website)).setText(getString(R.string.setting_website, details.getWebsite()));
            ((TextView) findViewById(R.id.tv_setting_privacy)).setText(getString(R.string.setting_privacy, HtmlCompat.fromHtml(details.getPrivacyPolicy(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()));
            ((TextView) findViewById(R.id.tv_setting_developer)).setText(getString(R.string.setting_developer, details.getDevelopedBy()));
        }

        recentView = findViewById(R.id.et_setting_recent);
        // The count is kept as a string, so it is shown exactly as it was stored.
        recentView.setText(AppState.recentCount);

        findViewById(R.id.button_setting_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String count = recentView.getText().toString().trim();
                // Only emptiness is checked; the text is stored as typed, with no check that it is
                // a number.
                if (count.isEmpty()) {
                    recentView.setError(getString(R.string.err_field_empty));
                } else {
                    // AppState is updated for screens opened from now on, and apply writes the
                    // preference asynchronously.
                    AppState.recentCount = count;
                    getSharedPreferences("settings", MODE_PRIVATE).edit().putString("recent_count", count).apply();
                    Toast.makeText(SettingActivity.this, getString(R.string.setting_saved), Toast.LENGTH_SHORT).show();
                }
            }
        });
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
