/*
 * Starts MainActivity with the base URL pointing at a local port where no server listens, and
 * checks that All Songs opens first under its title and shows the server error in its empty view.
 */
package app.ralrarix.ultra.audiomix;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import app.ralrarix.ultra.albums.AllSongsFragment;
import app.ralrarix.ultra.utils.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAllSongsWithServerErrorWhenNoServerAnswers() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the app's requests fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppState.baseUrl = "http://127.0.0.1:" + port + "/api.php";
        TestHost.setUpHost();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof AllSongsFragment);
        assertEquals(activity.getString(R.string.all_songs), activity.getSupportActionBar().getTitle());
        TestHost.waitFor(() -> fragment.getView().findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertTrue(TestHost.texts(fragment.getView()).contains(activity.getString(R.string.err_server)));
    }
}
