package app.ralrarix.ultra.audiomix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Function;

import app.ralrarix.ultra.utils.AppState;
import musicserver.MusicServer;

import static org.robolectric.Shadows.shadowOf;

/** The host side of the app under Robolectric: the stand-in server, media sources, waiting, screen texts and pictures. */
public class TestHost {

    private static MusicServer server;
    private static ServiceController<PlayerService> service;

    /** Starts the stand-in server once, answering, and points the app's server setting at it. */
    public static String startServer() throws Exception {
        if (server == null) {
            server = MusicServer.start();
        }
        MusicServer.refusing = false;
        AppState.baseUrl = server.baseUrl();
        return AppState.baseUrl;
    }

    /**
     * A front for the stand-in, which the app's server setting then points at: the answer gives a
     * request's own reply from its body, or null to pass the request on to the stand-in.
     */
    public static HttpServer front(Function<String, String> answer) throws Exception {
        String target = startServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String own = answer.apply(new String(body, StandardCharsets.ISO_8859_1));
            byte[] reply = own == null ? null : own.getBytes(StandardCharsets.UTF_8);
            if (reply == null) {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                reply = connection.getInputStream().readAllBytes();
            }
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        AppState.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/api.php";
        return http;
    }

    /**
     * The host parts the device would give: Picasso's provider and playable media for every source, and
     * the empty queue and player of a new app process.
     */
    public static void setUpHost() {
        service = null;
        PlayerService.player = null;
        AppState.songQueue.clear();
        AppState.queueSource = "";
        AppState.playbackPosition = 0;
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
    }

    /** Hands every intent the app started for a service to the one PlayerService, as the device would. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Lets background work finish for a while, running the main looper. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
