/*
 * Watches the secure setting that lists enabled accessibility services and, on each change, checks
 * whether this app's service class appears in it. When the class is absent, the shared
 * MagicTranslateService instance is cleared, and the FloatingIconService instance is told to
 * forget its last window and stop. When the class is present and the app may draw overlays, the
 * floating icon service is started.
 */
package com.ralnerex;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class AccessibilityServiceObserver extends ContentObserver {
    private final Context    context;
    private final Class<? extends AccessibilityService> serviceClass;

    /**
     * The handler decides the thread onChange runs on; context and class are kept for the check
     * repeated on every change.
     */
    public AccessibilityServiceObserver(Handler handler,final Context context, Class<? extends AccessibilityService> serviceClass) {
        super(handler);
        this.context  = context;
        this.serviceClass = serviceClass;
    }


    private boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> serviceClass) {
        // Builds the package/class component form, e.g. a class com.ralnerex.Foo gives
        // com.ralnerex/com.ralnerex.Foo.
        final String serviceLabel = context.getPackageName() + "/" + serviceClass.getName();

        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // A null value means no list is stored, which counts as disabled.
        if (enabledServices == null) return false;

        // A plain substring test against the colon-separated list of components.
        return enabledServices.contains(serviceLabel);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        boolean enabled = isAccessibilityServiceEnabled(context, serviceClass);

        if(!enabled)
        {
            Log.d("Observer","eeeeeeee Accessibility service disabled!");
            MagicTranslateService.setInstance(null);
            try
            {
                // Any exception thrown while reaching the icon service is swallowed so the disable
                // path still returns normally.
                FloatingIconService.getInstance().lastActiveWindow = null;
                FloatingIconService.getInstance().stopSelf();
            }
            catch (Exception e){}
        }
        else
        {
            Log.d("Observer","eeeeeeee Accessibility service enabled!");
            try{
                // Without overlay permission the icon service is not started at all.
                if (Settings.canDrawOverlays(context)) {
                    Intent serviceintent = new Intent(context, FloatingIconService.class);
                    // From Android O on, startForegroundService is used, and the started service
                    // is then expected to call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ContextCompat.startForegroundService(context, serviceintent);
                    else
                        context.startService(serviceintent);
                }
            }catch (Exception ex){
                Log.d("Observer","eroorr when calling start service");

                ex.printStackTrace();
            }
        }
    }
}
