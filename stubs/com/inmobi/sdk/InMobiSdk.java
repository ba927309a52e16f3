// Stand-in for the InMobi SDK (not served by the registry): it is initialised only by its own
// init, which this app never calls.
package com.inmobi.sdk;

public class InMobiSdk {
    private static boolean initialized;

    public static boolean isSDKInitialized() {
        return initialized;
    }
}
