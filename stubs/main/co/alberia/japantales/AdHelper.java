package co.alberia.japantales;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and keeps the banner
 * space hidden.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
