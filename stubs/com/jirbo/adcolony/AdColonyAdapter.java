/* Stand-in for the AdColony mediation adapter; only its class names the network extras. */
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
