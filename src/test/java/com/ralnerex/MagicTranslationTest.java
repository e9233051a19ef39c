/*
 * Walks magic translation end to end. It covers the permission sheet asking for overlay and then
 * accessibility, the floating icon starting when the service is turned on or the main screen
 * resumes, and translating the text under the dragged icon through the stub server. It also covers
 * handing off to the main screen for an ad after repeated uses, and stopping or closing the icon.
 * All steps share one main-screen controller and one application, so their order matters: each
 * stage relies on the permissions and settings left by the one before.
 */
package com.ralnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralnerex.stub.TranslationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MagicTranslationTest {
    /**
     * The one application every component shares, used for settings, started services and the
     * window manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void accessibility(String enabled) {
        // Writing the setting alone notifies no one; notifyChange wakes the registered observers,
        // and idle runs them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), null);
        idle();
    }

    private View sheet(MainActivity a) {
        idle();
        // Idling first lets a pending fragment transaction commit before the sheet is looked up by
        // its tag.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PermissionBottomSheet")).requireView();
    }

    private void assertIconStarted() {
        assertEquals(FloatingIconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Cleared so the next call sees only a fresh start.
        shadowOf(app).clearStartedServices();
    }

    // Presses the icon, drags it to (240, 170) on screen and rests there; returns the bubble.
    private View drag(FloatingIconService f) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Pressed at the icon's current window position.
        f.sihrTranslation.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, f.params.x, f.params.y, 0));
        for (int i = 0; i < 3; i++) {
            // Three moves, each followed by idle, so every posted update runs at the target point.
            f.sihrTranslation.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 250, 0));
            idle();
        }
        // Advancing the clock one second lets delayed work for resting on the spot run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Waits up to 100 × 50 ms = 5 s for the bubble, a TextView, holding the stubbed
        // translation.
        for (int i = 0; i < 100 && !(f.container.getChildAt(0) instanceof TextView); i++) {
            Thread.sleep(50);
            idle();
        }
        // Lifting ends the drag; the bubble is still in the container afterwards and is returned.
        f.sihrTranslation.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 250, 0));
        return f.container.getChildAt(0);
    }

    @Test
    public void magicTranslationAsksGrantsThenTranslatesWhatTheIconRestsOn() throws Exception {
        String base = TranslationServer.start();
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Spinner target = a.findViewById(R.id.final_language);
        target.setSelection(((SpinnerAdapter) target.getAdapter()).getItems().indexOf("es"));
        idle();
        // Choosing es saves it at once under tl in the database store.
        assertEquals("es", GetServices.getObjectDatabase(a, "tl", ""));
        // No icon has started yet because nothing is granted.
        assertNull(shadowOf(app).peekNextStartedService());

        // Nothing granted: both marks missing, setPermissions asks for the overlay first.
        a.findViewById(R.id.magicTranslation).performClick();
        View s = sheet(a);
        assertEquals(View.VISIBLE, s.findViewById(R.id.overlayCheck).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.accessibilityCheck).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.noSetPermissions).getVisibility());
        s.findViewById(R.id.setPermissions).performClick();
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // Overlay granted: the returning sheet asks for accessibility and shows the guide over settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(overlay, Activity.RESULT_OK, null);
        idle();
        s = sheet(a);
        assertEquals(View.VISIBLE, s.findViewById(R.id.overlayCheckValid).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.accessibilityDesc).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.noSetPermissions).getVisibility());
        s.findViewById(R.id.setPermissions).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        // The guide is added to the window manager as an overlay with root overlay_root, so it
        // shows over the settings screen.
        assertTrue(wm.getViews().stream().anyMatch(v -> v.getId() == R.id.overlay_root));

        // Turning the service on starts the icon, as does coming back to the main screen.
        accessibility("com.ralnerex/com.ralnerex.MagicTranslateService");
        assertIconStarted();
        // Pausing and resuming checks again and starts the icon once more.
        c.pause().resume();
        assertIconStarted();
        MagicTranslateService magic = Robolectric.setupService(MagicTranslateService.class);
        // Called directly so the static instance gets set.
        magic.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(), text = AccessibilityNodeInfo.obtain();
        text.setText("Good morning");
        // The bounds contain (240, 170), where drag leaves the icon, so this text is the one
        // translated.
        text.setBoundsInScreen(new Rect(200, 100, 600, 400));
        ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(text);
        ((ShadowAccessibilityService) Shadow.extract(magic)).setRootInActiveWindow(root);

        // Runs onStartCommand with no flags and start id 1.
        ServiceController<FloatingIconService> fc = Robolectric.buildService(FloatingIconService.class).create().startCommand(0, 1);
        FloatingIconService f = fc.get();
        assertEquals(View.VISIBLE, f.sihrChoiceslayout.getVisibility());
        // After three seconds the choices panel has hidden itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, f.sihrChoiceslayout.getVisibility());

        // Over another app: the bubble holds the translation; the 11th opens the app for an ad.
        c.pause().stop();
        assertEquals("Buenos días", ((TextView) drag(f)).getText().toString().trim());
        // The full-screen operations window lets touches through to that app and only watches them:
        // a touch anywhere clears the bubble.
        assertTrue((((WindowManager.LayoutParams) f.container.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        f.container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals(View.GONE, f.container.getVisibility());
        assertEquals(0, f.container.getChildCount());
        // Ten more drags make eleven translations; the last one starts the main screen with
        // showAdPopup set.
        for (int i = 0; i < 10; i++) drag(f);
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getBooleanExtra("showAdPopup", false));

        // Turning the service off clears it and stops the icon.
        accessibility("");
        // With the setting empty, the service instance is gone and the icon has stopped itself.
        assertNull(MagicTranslateService.getInstance());
        assertTrue(shadowOf(f).isStoppedBySelf());
        fc.destroy();

        // Declining closes a running icon for good.
        c.restart().resume();
        // A running icon before the sheet is declined.
        fc = Robolectric.buildService(FloatingIconService.class).create();
        MainActivity.magicTranslation.performClick();
        s = sheet(a);
        // Declining while the icon runs stops it and stores the closed mark.
        s.findViewById(R.id.noSetPermissions).performClick();
        assertTrue(shadowOf(fc.get()).isStoppedBySelf());
        assertTrue(GetServices.hasClosedSihr(app));
        fc.destroy();
    }
}
