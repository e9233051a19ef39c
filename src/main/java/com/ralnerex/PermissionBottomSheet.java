/*
 * A bottom sheet that shows whether drawing over other apps and the accessibility service are
 * granted, and sends the user to the system screen for the first one still missing. Both states
 * arrive as fragment arguments and are read once, when the view is created. Coming back from the
 * overlay settings screen reports "1" to the listener and closes the sheet; the accessibility path
 * opens settings with the overlay guide on top and closes at once. Setup outcomes are stored under
 * the first_use_at_sihr key through GetServices.
 */
package com.ralnerex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PermissionBottomSheet extends BottomSheetDialogFragment {

    private BottomSheetListener listener;
    private ActivityResultLauncher<Intent> activityLauncher;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because result launchers must be registered before the fragment
        // is started.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result code is ignored, so any return from settings counts; with no
                    // listener set the sheet stays open.
                    if (listener != null){
                    listener.onActivityResultFromSheet("1");
                    dismiss();
                    }
                }
        );
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.permissions_popup, container, false);
        
        // Missing arguments make both states false.
        boolean overlayActive= getArguments() != null ? getArguments().getBoolean("overlayActive") : false;
        boolean accessibilityActive= getArguments() != null ? getArguments().getBoolean("accessibilityActive") : false;
        
        Button mtnSetPermissions = v.findViewById(R.id.setPermissions);
        Button mtnNoSetPermissions = v.findViewById(R.id.noSetPermissions);
        ImageView overlayCheck = v.findViewById(R.id.overlayCheck);
        // A granted permission swaps the pending icon for the valid one and recolors its label.
        if(overlayActive){
            overlayCheck.setVisibility(View.GONE);
            v.findViewById(R.id.overlayCheckValid).setVisibility(View.VISIBLE);
            TextView overlayText=v.findViewById(R.id.overlayCheckText);
            overlayText.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        ImageView accessibilityCheck = v.findViewById(R.id.accessibilityCheck);
        if(accessibilityActive){
            accessibilityCheck.setVisibility(View.GONE);
            v.findViewById(R.id.accessibilityCheckValid).setVisibility(View.VISIBLE);
            TextView accessibilityText=v.findViewById(R.id.accessibilityCheckText);
            accessibilityText.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        // The extra description and the decline button appear only when overlay is granted but
        // accessibility is not.
        if(overlayActive && !accessibilityActive){
            v.findViewById(R.id.accessibilityDesc).setVisibility(View.VISIBLE);
            mtnNoSetPermissions.setVisibility(View.VISIBLE);
        }

        //update sihrSetupStatus
        if(overlayActive && accessibilityActive)
        {
            // With both granted, -1 is stored under the setup key.
            GetServices.saveObject(getContext(), "first_use_at_sihr", "-1");
        }

        mtnSetPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overlay is requested first and accessibility only once overlay is granted; with
                // both granted the button does nothing.
                if(!overlayActive)
                    askForSystemOverlayPermission();
                else
                {
                    if(!accessibilityActive)
                        askForSystemAccessibility();

                }

            }
        });
        mtnNoSetPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Declining stores SIHROFFERNO2 and clicks the icon service's closeSihr view; any
                // failure reaching it is swallowed.
                GetServices.saveObject(getContext(), "first_use_at_sihr", "SIHROFFERNO2");
                try
                {
                    FloatingIconService.getInstance().closeSihr.performClick();
                }
                catch (Exception e){}
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Dims what lies behind the sheet to 80 percent.
            getDialog().getWindow().setDimAmount(0.80f);
        }
    }
    private void askForSystemOverlayPermission() {
        try {
            // If overlay permission is already granted nothing is launched, so the listener is not
            // called.
            if (!Settings.canDrawOverlays(getContext())) {
                Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                activityLauncher.launch(it);
            }
        } catch (Exception ignored) {
            Toast.makeText(getContext(), getString(R.string.oops_1), Toast.LENGTH_LONG).show();
        }
    }

    private void askForSystemAccessibility() {
        try {
            OverlayGuideController ovrg=new OverlayGuideController(getContext());
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // The flags open settings in its own task that keeps no history entry and stays out of
            // the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The guide is added before settings opens so it shows above that screen; without
            // overlay permission it is skipped.
            if(ovrg.canDrawOverlays()) ovrg.show();
            startActivity(intent);
            dismiss();
        } catch (Exception ignored) {
            Toast.makeText(getContext(), getString(R.string.oops_1), Toast.LENGTH_LONG).show();

        }
    }

    public interface BottomSheetListener{
        void onActivityResultFromSheet(String result);
    }

    /**
     * Must be set before the overlay settings result comes back, or that result only leaves the
     * sheet open.
     */
    public void setBottomSheetListener(BottomSheetListener l){
        listener=l;
    }
}
