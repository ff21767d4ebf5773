// Stand-in for the ad service: shows no ad
package fine.radio.bigband;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Leaves the ad area empty. */
public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad: empties and hides the ad area, if the layout has one. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No ad state to reset. */
    public static void reset() {
    }
}
