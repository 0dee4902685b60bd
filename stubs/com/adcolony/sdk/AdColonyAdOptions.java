/* Stand-in for the AdColony SDK's ad options. */
package com.adcolony.sdk;

public class AdColonyAdOptions {

    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata metadata) {
        return this;
    }
}
