/* Stand-in for the AdColony mediation adapter's extras builder. */
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {

    private static String zoneId;

    public static void setZoneId(String id) {
        zoneId = id;
    }

    public static Bundle build() {
        Bundle extras = new Bundle();
        extras.putString("zone_id", zoneId);
        return extras;
    }
}
