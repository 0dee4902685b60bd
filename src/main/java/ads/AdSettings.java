/* Stand-in for the later version's ad settings: ads are on, and the ad stand-ins show nothing. */
package ads;

public class AdSettings {
    public static boolean adsEnabled = true;
}
