/* Stand-in for the later version's ad loader: an empty banner, as BannerAd. */
package ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLoader extends BannerAd {

    public AdLoader(Activity activity, FrameLayout container, String adUnitId) {
        super(activity, container, adUnitId);
    }
}
