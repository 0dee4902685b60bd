/* Stand-in for the later version's interstitial ad holder: its ad is never ready, so it never shows. */
package ads;

public class InterstitialAdHolder {

    public final Ad ad = new Ad();

    public boolean isReady() {
        return false;
    }

    public static class Ad {
        public void showAd() {
        }
    }
}
