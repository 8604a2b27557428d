/*
 * Gathers helpers that the app's screens share around a Context: the network check, the multipart
 * form sent to the server, simple dialogs, ads, grid sizing, number formatting, sharing, the
 * add-to-playlist dialog and song downloads. openItem needs the listener from the two-argument
 * constructor, and its interstitial counter is static, so it is shared by every instance.
 * addToPlaylist and downloadSong go through PlaylistHelper. downloadSong fetches and saves on a
 * worker thread, then returns to the main thread to report the download to the server through
 * buildRequest and ActionTask and to show a toast.
 */
package app.ralrarix.ultra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ads.BannerAdView;
import ads.InterstitialAd;

import app.ralrarix.ultra.audiomix.LoginActivity;
import app.ralrarix.ultra.audiomix.R;
import app.ralrarix.ultra.content.network.ActionTask;
import app.ralrarix.ultra.interfaces.CategoryClickListener;
import app.ralrarix.ultra.interfaces.StatusCallback;
import app.ralrarix.ultra.model.Playlist;
import app.ralrarix.ultra.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SearchApi {

    /**
     * Static, so clicks on different screens count toward the same interstitial quota; openItem
     * resets it to 0 when an ad is shown.
     */
    private static int clickCount = 0;

    private Context context;
    private CategoryClickListener listener;
    private Window window;

    public SearchApi(Context context) {
        this.context = context;
    }

    public SearchApi(Context context, CategoryClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reports false when there is no active network; ItemLoader uses this to choose between online
     * and device songs.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void attachWindow(Window window) {
        this.window = window;
    }

    /**
     * method_name and page are always sent; each of the fifteen other fields becomes a part only
     * when it is not empty, so callers pass "" for fields they leave out. names and values are
     * parallel arrays and must keep the same order. downloadSong, for example, sends only
     * method_name song_download, page 1 and id. A file, when given, goes as the image part with an
     * image type.
     */
    public RequestBody buildRequest(String method, int page, String id, String userId, String searchText, String type, String name, String email, String password, String phone, String rate, String message, String title, String deviceId, String packageName, String lang, String extra, File file) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("method_name", method);
        builder.addFormDataPart("page", String.valueOf(page));
        String[] names = {"id", "user_id", "search_text", "type", "name", "email", "password", "phone", "rate", "message", "title", "device_id", "package_name", "lang", "extra"};
        String[] values = {id, userId, searchText, type, name, email, password, phone, rate, message, title, deviceId, packageName, lang, extra};
        for (int i = 0; i < names.length; i++) {
            if (!values[i].isEmpty()) {
                builder.addFormDataPart(names[i], values[i]);
            }
        }
        if (file != null) {
            builder.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        }
        return builder.build();
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Example with interstitialClicks 3: the first two calls go straight to the listener, and the
     * third resets the counter and hands the listener call to InterstitialAd.show as a Runnable
     * instead of making it here. The context must be an Activity for that cast.
     */
    public void openItem(final int position, final String type) {
        if (AppState.showInterstitial) {
            clickCount++;
            if (clickCount >= AppState.interstitialClicks) {
                clickCount = 0;
                InterstitialAd.show((Activity) context, AppState.interstitialAdId, new Runnable() {
                    @Override
                    public void run() {
                        listener.onCategoryClick(position, type);
                    }
                });
                // Returning here keeps the listener from also being called directly on the ad
                // path.
                return;
            }
        }
        listener.onCategoryClick(position, type);
    }

    public void showBannerAd(LinearLayout layout) {
        if (AppState.showBanner) {
            layout.addView(new BannerAdView(context, AppState.bannerAdId));
        }
    }

    public int getGridItemSize(int columns, int spacingDp) {
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics());
        // Leaves room for a gap on each side of every column, columns + 1 gaps in all. Example: a
        // 1080 px wide screen, 2 columns and 8 dp at density 3 (24 px) give (1080 - 72) / 2 = 504
        // px per item.
        return (int) ((context.getResources().getDisplayMetrics().widthPixels - ((columns + 1) * spacing)) / columns);
    }

    /**
     * Below 1000 the whole number is shown. Otherwise exp counts groups of three digits, capped at
     * 3, and picks K, M or B. Example: 1500 gives log10 of about 3.18, exp 1, 1.5, so "1.5K";
     * 2,500,000 gives exp 2 and "2.5M". Values of a trillion or more stay in B.
     */
    public String formatNumber(double number) {
        if (number < 1000) {
            return String.valueOf((long) number);
        }
        int exp = (int) (Math.log10(number) / 3);
        if (exp > 3) {
            exp = 3;
        }
        return new DecimalFormat("#.#").format(number / Math.pow(1000, exp)) + "KMB".charAt(exp - 1);
    }

    public boolean isYoutubeInstalled() {
        try {
            // Looks the app up by package name; NameNotFoundException means it is not installed.
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void startLogin() {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public void shareSong(Song song, boolean online) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the title and the song URL on two lines.
        intent.putExtra(Intent.EXTRA_TEXT, song.getTitle() + "\n" + song.getUrl());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.popup_share)));
    }

    /**
     * Lists only playlists of the same kind as the song, because getPlaylists filters by online.
     * Picking one adds the song, and a repeat is ignored by the table's UNIQUE(pid, sid). The
     * helper is kept for the dialog's life because the click handlers use it.
     */
    public void addToPlaylist(final Song song, final boolean online) {
        final PlaylistHelper playlistHelper = new PlaylistHelper(context);
        final ArrayList<Playlist> playlists = playlistHelper.getPlaylists(online);
        String[] names = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.popup_add_song)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playlistHelper.addToPlaylist(playlists.get(which).getId(), song, online);
                        Toast.makeText(context, context.getString(R.string.utils_added_to_playlist), Toast.LENGTH_SHORT).show();
                    }
                })
                .setPositiveButton(R.string.add_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final EditText input = new EditText(context);
                        input.setHint(R.string.enter_playlist_name);
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.add_playlist)
                                .setView(input)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A blank or whitespace-only name shows the hint as a
                                        // toast and creates nothing.
                                        if (input.getText().toString().trim().isEmpty()) {
                                            Toast.makeText(context, context.getString(R.string.enter_playlist_name), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The name is stored as typed; only the emptiness
                                            // check trims it.
                                            playlistHelper.addPlaylist(input.getText().toString(), online);
                                            Toast.makeText(context, context.getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                                            // Calling addToPlaylist again reopens the picker,
                                            // which re-queries and now lists the new playlist so
                                            // the song can be put in it.
                                            addToPlaylist(song, online);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void downloadSong(final Song song) {
        // The file goes to a temp folder named after the app on external storage, named by song
        // id, e.g. an id of 42 gives temp/42.mp3.
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.app_name) + File.separator + "temp", song.getId() + ".mp3");
        // OkHttp's execute blocks, so the fetch and the write run on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    // The whole body is read into memory with bytes() before it is written.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(song.getUrl()).build()).execute();
                    // Creates the app and temp folders on the first download.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(response.body().bytes());
                    out.close();
                    // The download is recorded only after the file is written.
                    new PlaylistHelper(context).addToDownloads(song);
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    done = false;
                }
                // done is assigned in two branches, so a final copy is needed for the inner
                // Runnable.
                final boolean saved = done;
                // Posting to the main looper brings the toast and the server report back to the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            // The server is told of a download only when the file was saved; the
                            // callback ignores its result.
                            new ActionTask(new StatusCallback() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onResult(String result, String success, String message) {
                                }
                            }, buildRequest("song_download", 1, song.getId(), "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
                        }
                        Toast.makeText(context, context.getString(saved ? R.string.utils_download_done : R.string.utils_download_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
