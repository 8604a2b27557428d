// Stand-in for the ads service's interstitial (not served): "shows" a plain dialog with a label,
// closes it at once and runs onClosed.
package ads;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class InterstitialAd {

    public static void show(Activity activity, String adUnitId, Runnable onClosed) {
        Dialog dialog = new Dialog(activity);
        TextView label = new TextView(activity);
        label.setText("Ad");
        dialog.setContentView(label);
        dialog.show();
        dialog.dismiss();
        onClosed.run();
    }
}
