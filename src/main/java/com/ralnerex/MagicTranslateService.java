/*
 * An accessibility service that publishes its running instance in a static field while the user
 * keeps it enabled, so other code can reach the active window through it. It handles no events
 * itself.
 */
package com.ralnerex;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Gives the floating icon the root node of the active window while the user keeps this service
 * turned on.
 */
public class MagicTranslateService extends AccessibilityService {

    private static MagicTranslateService instance = null;

    public static MagicTranslateService getInstance(){
        return instance;
    }

    public static void setInstance(MagicTranslateService service){
        instance = service;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set only after connecting, so getInstance returns null until the system binds the
        // service.
        setInstance(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared on unbind and on destroy, whichever comes first, so a switched-off service is
        // not handed out.
        setInstance(null);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        setInstance(null);
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
