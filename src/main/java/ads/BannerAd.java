/* Stand-in for the later version's banner ad: an empty banner-sized (50 dp) view in the given container. */
package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BannerAd {

    public BannerAd(Activity activity, FrameLayout container, String adUnitId) {
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        container.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, height);
    }
}
