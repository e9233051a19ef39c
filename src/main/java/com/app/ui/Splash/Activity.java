/*
 * Keeps a one-time first-start flag in the shared settings store of GetServices.
 */
package com.app.ui.Splash;

import com.ralnerex.GetServices;

public class Activity {

    /**
     * Records the first run in the settings; true only on that start.
     */
    public static boolean isFirstRun(android.app.Activity activity) {
        boolean firstRun = GetServices.getObject(activity, "firstRun", "yes").equals("yes");
        // Written right after the read, so even a second call in the same run already returns
        // false.
        GetServices.saveObject(activity, "firstRun", "no");
        return firstRun;
    }
}
