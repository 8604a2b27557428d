package app.ralrarix.ultra.audiomix;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

/**
 * The start command (see README): starts the stand-in server and MainActivity in Robolectric, lets the first
 * screen load, writes target/start.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + TestHost.startServer());
        TestHost.setUpHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.settle(3000);
        ShadowChoreographer.setPaused(true);
        View root = activity.getWindow().getDecorView();
        TestHost.picture(activity, new File("target/start.png"));
        System.out.println("screen texts:");
        for (String text : TestHost.texts(root)) {
            System.out.println("  " + text);
        }
        System.out.println("picture: target/start.png");
    }
}
