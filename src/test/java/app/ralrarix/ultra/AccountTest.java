/*
 * Drives the app from MainActivity's start against the test server TestHost starts, checking which
 * account items the drawer shows for logged-in, logged-out and offline starts, the login, profile,
 * suggestion and settings screens, and the order in which the back key closes things. AppState
 * keeps static fields that outlive a test, so setUp resets the ones these tests read and tearDown
 * clears the player. Helpers wrap repeated steps: starting and waiting for the server, storing a
 * user, reading the drawer, opening a screen from a drawer item, and waiting for sliding views or
 * toasts.
 */
package app.ralrarix.ultra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.ralrarix.ultra.audiomix.LoginActivity;
import app.ralrarix.ultra.audiomix.MainActivity;
import app.ralrarix.ultra.audiomix.PlayerService;
import app.ralrarix.ultra.audiomix.ProfileActivity;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.audiomix.SettingActivity;
import app.ralrarix.ultra.audiomix.SuggestionActivity;
import app.ralrarix.ultra.audiomix.TestHost;
import app.ralrarix.ultra.utils.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, logout, offline start, profile, suggestion, settings and the back key, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * AppState fields are static and carry over between tests. recentCount "10" is the value the
     * settings test expects to see first.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        TestHost.setUpHost();
        AppState.serverAvailable = false;
        AppState.loggedIn = false;
        AppState.appDetails = null;
        AppState.recentCount = "10";
    }

    @After
    public void tearDown() {
        PlayerService.player = null; // the back key test leaves a song playing
    }

    /**
     * setup() runs create, start and resume; the wait for serverAvailable lets the drawer reach
     * its online state before a test reads it.
     */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.waitFor(() -> AppState.serverAvailable);
        return main;
    }

    /**
     * Storing a user id in the "user" prefs is what the start path reads to count as logged in;
     * logout and login then change that id.
     */
    private void keepUser() {
        prefs("user").edit().putString("user_id", "1").putString("user_name", "Anna Berg").commit();
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // The shown titles of the drawer's Login/Logout, Profile and Suggest items
    private List<String> account(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.nav_login, R.id.nav_profile, R.id.nav_suggest}) {
            if (main.navigationView.getMenu().findItem(id).isVisible()) {
                shown.add(main.navigationView.getMenu().findItem(id).getTitle().toString());
            }
        }
        return shown;
    }

    // Picks a drawer item and starts the screen it asked for
    private <T extends Activity> T open(MainActivity main, int item, Class<T> screen) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Lets a sliding view (panel, drawer) move until the condition holds
    private void slide(View view, Callable<Boolean> condition) throws Exception {
        // Up to 200 steps of 16 ms, about 3.2 s of simulated time, each advancing the main looper
        // clock and calling computeScroll to move the view's scroller. The final assert makes a
        // view that never settles fail.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
        assertTrue(condition.call());
    }

    private void toast(String text) throws Exception {
        TestHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginKeepsTheUserAndTheDrawerOffersLogoutAndProfile() throws Exception {
        ActivityController<MainActivity> main = start();
        assertEquals(Arrays.asList("Login", "Suggestion"), account(main.get()));
        // main is paused while the login screen is in front and resumed after it finishes; the
        // final drawer check reads it after that resume.
        main.pause();
        LoginActivity login = open(main.get(), R.id.nav_login, LoginActivity.class);
        EditText email = login.findViewById(R.id.et_login_email);
        EditText password = login.findViewById(R.id.et_login_password);

        // With the email still empty, the click only sets an error on the field.
        login.findViewById(R.id.button_login).performClick();
        assertNotNull(email.getError());
        email.setText("anna@example.com");
        password.setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        // A wrong password keeps the screen open and shows the server's message as a toast.
        toast("Wrong password");
        assertFalse(login.isFinishing());

        password.setText("anna123");
        login.findViewById(R.id.button_login).performClick();
        // A correct login finishes the screen and stores user id "1".
        TestHost.waitFor(login::isFinishing);
        assertEquals("1", prefs("user").getString("user_id", ""));
        main.resume();
        assertEquals(Arrays.asList("Logout", "Profile", "Suggestion"), account(main.get()));
    }

    @Test
    public void noKeptUserMeansLoggedOutAtStart() throws Exception {
        // Set to true first to show that a start with no stored user sets it back to false.
        AppState.loggedIn = true; // left from an earlier run
        assertEquals(Arrays.asList("Login", "Suggestion"), account(start().get()));
        assertFalse(AppState.loggedIn);
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() throws Exception {
        keepUser();
        ActivityController<MainActivity> main = start();
        assertEquals(Arrays.asList("Logout", "Profile", "Suggestion"), account(main.get()));
        main.pause();
        LoginActivity login = open(main.get(), R.id.nav_login, LoginActivity.class);
        // With a user stored, the same drawer item logs out, clearing the stored id before the
        // login screen opens.
        assertEquals("", prefs("user").getString("user_id", ""));
        login.onBackPressed();
        assertTrue(login.isFinishing());
        main.resume();
        assertEquals(Arrays.asList("Login", "Suggestion"), account(main.get()));
    }

    @Test
    public void offlineStartHidesTheServersUserFeatures() throws Exception {
        keepUser();
        // With no active network, isNetworkAvailable reports false and the app starts offline, so
        // serverAvailable never turns true and the test waits with settle instead of start().
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.settle(300);
        assertFalse(AppState.serverAvailable);
        assertTrue(AppState.loggedIn);
        // The stored user still counts as logged in, yet all three account items are hidden.
        assertEquals(new ArrayList<String>(), account(main));
    }

    @Test
    public void profileShowsSavesAndReloadsTheUser() throws Exception {
        keepUser();
        MainActivity main = start().get();
        ProfileActivity profile = open(main, R.id.nav_profile, ProfileActivity.class);
        EditText name = profile.findViewById(R.id.et_profile_name);
        EditText email = profile.findViewById(R.id.et_profile_email);
        EditText phone = profile.findViewById(R.id.et_profile_phone);
        // The profile is fetched after the screen opens, so the test waits for the name to fill
        // in.
        TestHost.waitFor(() -> name.getText().length() > 0);
        assertEquals("anna@example.com", email.getText().toString());
        assertEquals("1", AppState.userProfile.getId());

        name.setText("Anna Lind");
        phone.setText("5550199");
        profile.findViewById(R.id.button_profile_save).performClick();
        toast("Profile updated");

        // Opening the screen again and finding the new name and phone shows they were saved, not
        // just left in the old fields.
        ProfileActivity again = open(main, R.id.nav_profile, ProfileActivity.class);
        EditText name2 = again.findViewById(R.id.et_profile_name);
        TestHost.waitFor(() -> name2.getText().toString().equals("Anna Lind"));
        assertEquals("5550199", ((EditText) again.findViewById(R.id.et_profile_phone)).getText().toString());
    }

    @Test
    public void suggestionSendsTitleAndMessageWithoutLogin() throws Exception {
        SuggestionActivity suggest = open(start().get(), R.id.nav_suggest, SuggestionActivity.class);
        EditText title = suggest.findViewById(R.id.et_suggest_title);
        EditText message = suggest.findViewById(R.id.et_suggest_message);
        // Title is checked before message: an empty title alone gets the error, then an empty
        // message.
        suggest.findViewById(R.id.button_suggest_submit).performClick();
        assertNotNull(title.getError());
        title.setText("More jazz");
        suggest.findViewById(R.id.button_suggest_submit).performClick();
        assertNotNull(message.getError());
        message.setText("Please add jazz albums");
        suggest.findViewById(R.id.button_suggest_submit).performClick();
        toast("Suggestion sent, thank you");
        // A sent suggestion clears the title field.
        assertEquals("", title.getText().toString());
    }

    @Test
    public void settingsShowTheAppDetailsAndKeepTheRecentCount() throws Exception {
        SettingActivity settings = open(start().get(), R.id.nav_settings, SettingActivity.class);
        List<String> texts = TestHost.texts(settings.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("App name: AudioMix", "Version: 1.0", "Author: Ralrarix",
                "Contact: 5550100", "Email: info@example.com", "Website: www.example.com",
                "Privacy policy: We keep your name, email and phone only to run your account.", "Developed by: Ralrarix")));
        EditText recent = settings.findViewById(R.id.et_setting_recent);
        assertEquals("10", recent.getText().toString());
        recent.setText("5");
        settings.findViewById(R.id.button_setting_save).performClick();
        // Saving updates the shared AppState value at once.
        assertEquals("5", AppState.recentCount);

        // the next start restores it
        AppState.recentCount = "10";
        // Resetting the field and building a fresh MainActivity shows the saved count is read back
        // at start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("5", AppState.recentCount);
    }

    @Test
    public void backClosesDrawerDialogPanelScreenThenAsksToExit() throws Exception {
        keepUser();
        MainActivity main = start().get();
        RecyclerView list = main.findViewById(R.id.rv_song_by_cat);
        TestHost.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        // Tapping the first row starts playback; running the services lets the player come up so
        // the panel collapses into view.
        TestHost.runServices();
        slide(main.slidingPanel, () -> main.slidingPanel.getPanelState() == PanelState.COLLAPSED);

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation but closes animated, so closing is waited for with
        // slide.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        slide(drawer, () -> !drawer.isDrawerOpen(GravityCompat.START));

        main.findViewById(R.id.btn_player_report).performClick();
        assertTrue(main.dialog.isShowing());
        main.onBackPressed();
        assertFalse(main.dialog.isShowing());

        main.slidingPanel.setPanelState(PanelState.EXPANDED);
        slide(main.slidingPanel, () -> main.slidingPanel.getPanelState() == PanelState.EXPANDED);
        main.onBackPressed();
        slide(main.slidingPanel, () -> main.slidingPanel.getPanelState() == PanelState.COLLAPSED);

        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_favourite));
        TestHost.settle(200);
        main.onBackPressed();
        TestHost.settle(200);
        // Back from favourites pops its fragment, leaving an empty back stack and the home title.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("All Songs", main.getSupportActionBar().getTitle());

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first two texts of the exit dialog are its title and message.
        assertEquals(Arrays.asList("Exit", "Do you really want to exit?"), TestHost.texts(exit.getWindow().getDecorView()).subList(0, 2));
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor(() -> !exit.isShowing());
        // Choosing the negative button closes the dialog and keeps the app open; the positive one
        // finishes it.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(main::isFinishing);
    }
}
