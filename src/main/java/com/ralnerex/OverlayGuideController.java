/*
 * Shows a full-screen guide as a system overlay window and removes it again. show inflates the
 * layout, wires both the OK button and the Back key to dismiss, and adds the view to the window
 * manager. overlayView doubles as the shown flag, so a repeated show adds nothing and dismiss does
 * nothing when no guide is shown.
 */
package com.ralnerex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class OverlayGuideController {
    private final Context ctx;
    private final WindowManager wm;
    private View overlayView;

    public OverlayGuideController(Context context) {
        // Keeping the application context means the controller holds no activity; the window
        // manager is taken from it.
        this.ctx = context.getApplicationContext();
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    
    public boolean canDrawOverlays() {
        return Settings.canDrawOverlays(ctx);
    }

    
    public void dismiss() {
        if (overlayView != null) {
            wm.removeView(overlayView);
            // Cleared so a later show can add a fresh view.
            overlayView = null;
        }
    }

    
    public void show() {
        if (overlayView != null) return; 

        overlayView = LayoutInflater.from(ctx).inflate(R.layout.overlay_guide, null, false);

        
        overlayView.findViewById(R.id.btn_ok).setOnClickListener(v -> dismiss());

        // consume taps so they don't reach the views underneath
        overlayView.setOnClickListener(v -> { });


        // TYPE_APPLICATION_OVERLAY is required from Android O; older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive the Back key.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        lp.gravity = Gravity.TOP | Gravity.START;

       
        overlayView.setFocusableInTouchMode(true);
        overlayView.setOnKeyListener((v, keyCode, event) -> {
            // Acts on key release only, so one Back press dismisses once; other keys are passed
            // on.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        });

        wm.addView(overlayView, lp);

        // Focus is requested after the view is added, so key events reach the listener above.
        overlayView.requestFocus();
    }
}
