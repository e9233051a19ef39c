/*
 * Lets the user photograph or pick an image, crop it, and read the text in it, storing that text
 * in GetServices.textFromPicture before finishing. The camera path checks permissions, has the
 * camera app write into a new MediaStore entry, and loads that entry into the cropper. The gallery
 * path uses the photo picker, or the document picker as a fallback. Both paths end in showCropper.
 * Confirming the crop runs an on-device language check that picks on-device or cloud recognition,
 * and the two recognizers fall back to each other. The progress, start and cropper views are
 * switched between those states, while banner and interstitial ads are loaded, shown and torn down
 * along the way.
 */
package com.ralnerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;
import com.google.firebase.ml.naturallanguage.languageid.IdentifiedLanguage;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each step that fails or is cancelled returns the screen to the start view with
 * progressWhileTranslating hidden. Only a non-empty recognition result closes the activity.
 */
public class WebTranslationActivity extends AppCompatActivity{
    /**
     * activity, context and mContext are all set to this in onCreate and are used interchangeably
     * as the Activity or Context argument.
     */
    AppCompatActivity activity;
    Context context;
    /**
     * Screen states: progressWhileTranslating is shown while a picker, camera or recognizer is
     * busy, and defaultView holds the capture and upload buttons.
     */
    LinearLayout progressWhileTranslating,defaultView;
    private CropImageView cropImageView;
    TextView errorImage,errorops;
    ImageView captureTranslation,uploadTranslation;
    /**
     * Used only when startActivityForResult throws in pickCapture. Its callback repeats the
     * handling of request code 34 in onActivityResult.
     */
    ActivityResultLauncher<Intent> captureLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickPhotoLauncher;

    Button cropDone;
    private TextView notice;
    /**
     * Uri last handed to the cropper, set on both the camera and gallery paths.
     */
    private Uri imageBeforeCrop;

    /**
     * MediaStore entry the camera app writes the full-size photo into. It is saved and restored
     * with the instance state so it survives recreation while the camera app is in front.
     */
    Uri imageUri;
    private LinearLayout cropperContainer;
    LevelPlayBannerAdView levelPlayBanner;
    Context mContext;
    LevelPlayInterstitialAd mInterstitialAd;

    FirebaseLanguageIdentification languageIdentifier;
    String currentLangage ="es";
    String currentLangageLongName ="auto";
    boolean cropImageFail = false;
    ArrayList<String> supportedLanguages;
    ArrayList<String> supportedLanguageNames;
    /**
     * Minimum confidence for the top identified language to choose on-device recognition. For
     * example "es" at 0.75 passes, while "es" at 0.58 goes to the cloud.
     */
    float mimimumTresholdOffline=0.61f;
    Spinner spinnerPictireBtn;
    private String languageIdentified;
    /**
     * Lets textRecognationOffline retry the cloud only once after a synchronous failure. A cloud
     * success resets it to 0.
     */
    int cloudAttemptCount=0;


    /**
     * Handles only request code 88, the code captureTranslation passes to
     * showSoftPermissionDialog. It re-queries the current grants instead of reading the result
     * array, so the camera starts only if every camera-type permission is now held.
     */
    void manageAfterPermission(int RC,int popoverType){
        if(RC==88){
            if (WebTranslationActivity.hasPermissions(context, getPermissionsByType(1))) {
                pickCapture();
            } else {
                // popoverType 1, which onRequestPermissionsResult passes, allows the
                // go-to-settings dialog on a denial.
                if (popoverType==1){
                    try{
                    // Index 0 of type 1 is CAMERA at every API level, so the rationale check
                    // concerns the camera.
                    showSettingPermissionRationale(getPermissionsByType(1)[0],RC);
                    } catch (Exception e){

                    }
                }
                // Whether or not a dialog was shown, the start view returns and the toast asks for
                // the permission.
                progressWhileTranslating.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
                Toast.makeText(WebTranslationActivity.this, getResources().getString(R.string.please_accept_permission), Toast.LENGTH_LONG).show();
            }
        }
    }





    /**
     * After a denial, a false shouldShowRequestPermissionRationale means the system will not
     * prompt again. In that case a dialog offers the app's settings page, and the method returns
     * true only when that dialog was shown.
     */
    boolean showSettingPermissionRationale(String permission, final int RC) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(((Activity)context), permission)) {
            new AlertDialog.Builder(WebTranslationActivity.this)
                    .setTitle(getResources().getString(R.string.go_to_settings))
                    .setMessage(getResources().getString(R.string.go_to_settings_permission))
                    .setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package:" scheme with this package name makes
                                // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own details
                                // screen.
                                Uri uri = Uri.parse("package:"+getPackageName());
                                intent.setData(uri);

                                intent.setData(uri);
                                startActivity(intent);
                            } catch(Exception ex){

                            }
                            // The dialog is dismissed even if no activity could handle the
                            // settings intent.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(WebTranslationActivity.this, getResources().getString(R.string.please_accept_permission), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    })
                    .show();
            return true;
        }
        return false;
    }






    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array yields true, so getPermissionsByType returning null for an unknown type
     * counts as granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The inserted MediaStore row gives the camera a uri to write into, and request code 34 routes
     * the result to onActivityResult. If launching throws, a fresh entry is created and sent
     * through captureLauncher. If that also fails, a toast asks the user to check for a camera.
     */
    private void pickCapture() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraIntent, 34);
        }  catch (Exception ex) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                captureLauncher.launch(cameraIntent);
            }
            catch (Exception ex2) {
                Toast.makeText(mContext, getResources().getString(R.string.check_camera_existance), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT with request code 33 returns the chosen document's uri through
     * onActivityResult.
     */
    private void pickFromGalleryFallback() {
        try {
            // Fallback: system document picker
            Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPickerIntent.setType("image/*");
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(photoPickerIntent, 33);
        } catch (Exception e) {
            Toast.makeText(context, "No file picker available", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * A chosen image arrives in the pickPhotoLauncher callback registered in onCreate. If
     * launching throws, the document picker is used instead.
     */
    private void pickFromGallery() {
        try {
            // Use the photo picker
            pickPhotoLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the document picker
            pickFromGalleryFallback();
        }
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    private void hideTheKeryboard() {
        View view = WebTranslationActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int RC, String[] per, int[] PResult) {
        super.onRequestPermissionsResult(RC, per, PResult);
        // The grant array is not inspected, because manageAfterPermission checks the permissions
        // again itself.
        manageAfterPermission(RC, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The banner is reloaded on every returned result, before the result is handled.
        GetServices.loadBanner(context,levelPlayBanner,true);
        // Request code 33 is the document picker and 34 is the camera started by pickCapture.
        // Other codes with RESULT_OK are ignored.
        if(resultCode== Activity.RESULT_OK) {
            switch(requestCode) {
                case 33:
                    Uri transUri = data.getData();
                    receiveUri(transUri);
                    break;
                case 34:
                    // With RESULT_OK the photo is already written to imageUri, so no data extra is
                    // read.
                    doOperationAfterPhotoCapture();
                    break;
            }
        } else {
            // A cancelled capture leaves an empty MediaStore entry behind, which is removed.
            if (requestCode == 34 && imageUri != null) getContentResolver().delete(imageUri, null, null);
            // Any non-OK result for either code restores the start view and hides the cropper.
            progressWhileTranslating.setVisibility(View.GONE);
            cropperContainer.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows the interstitial only when it has finished loading, then resets the GetServices
     * counters that doneCropper checks. Otherwise it only requests a new load, so nothing appears
     * this time.
     */
    private void showPopup() {
        try{
            if (mInterstitialAd != null && mInterstitialAd.isAdReady()) {
                mInterstitialAd.showAd((Activity)context,"popup3");
                GetServices.initCounters();

            } else {
                // Ad not ready yet: load it again
                GetServices.loadMediationPopup(context,mInterstitialAd,true,0,"popup3");

            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The banner is destroyed before leaving, as on the other exit paths.
        GetServices.destroyBanner(levelPlayBanner);
        finish();
    }
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            // All activity-result launchers are registered here, because registerForActivityResult
            // must be called before the activity reaches STARTED.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web_translation);
            mContext = this;
            activity = this;
            context = this;

        // Photo picker; the chosen image goes to the cropper
        pickPhotoLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // A null uri means the picker was closed without a choice.
                    if (uri != null) {
                        receiveUri(uri);
                    }
                }
        );
            progressWhileTranslating = findViewById(R.id.progressWhileTranslating);
            defaultView= findViewById(R.id.default_view);
            notice = findViewById(R.id.notice);
            captureTranslation = findViewById(R.id.captureTranslation);
            uploadTranslation = findViewById(R.id.uploadTranslation);
            cropImageView = findViewById(R.id.cropImageView);
            cropperContainer = findViewById(R.id.cropperContainer);
            cropDone = findViewById(R.id.cropDone);
            errorImage = findViewById(R.id.errorImage);
            errorops = findViewById(R.id.errorops);
            // Fallback launcher for the camera capture
            captureLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // RESULT_OK means the camera wrote to imageUri. Any other result
                            // deletes the empty entry and restores the start view.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                doOperationAfterPhotoCapture();
                            } else {
                                if (imageUri != null) getContentResolver().delete(imageUri, null, null);
                                progressWhileTranslating.setVisibility(View.GONE);
                                cropperContainer.setVisibility(View.GONE);
                                defaultView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            // Being offline only triggers a warning, since on-device recognition can still work.
            if(!GetServices.GetNetworkStatus(context)){
                Toast.makeText(context,getString(R.string.por_fabor_1),Toast.LENGTH_LONG).show();
            }
            // If creation throws, languageIdentifier stays null. The later
            // identifyPossibleLanguages call then throws inside its try, and that catch sends the
            // image to the cloud.
            try{
                languageIdentifier = FirebaseNaturalLanguage.getInstance().getLanguageIdentification();
            } catch (Exception ex){

            }
        LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;
        LevelPlayBannerAdView.Config bannerConfig = new LevelPlayBannerAdView.Config.Builder()
                .setAdSize(adSize)
                .setPlacementName("bannerSecond")
                .build();
        levelPlayBanner = new LevelPlayBannerAdView(this, "YOUR_BANNER_AD_UNIT_ID", bannerConfig);
                mInterstitialAd = new LevelPlayInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID");
                // The interstitial is preloaded here so showPopup can show it at once later.
                GetServices.loadMediationPopup(context, mInterstitialAd, false, 0,"popup3");
                GetServices.loadBanner(context, levelPlayBanner,true);


        cropDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doneCropper();
                }
            });
            // Shows the progress view before the picker opens. The picker or cropper outcome
            // decides the next view.
            uploadTranslation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                            progressWhileTranslating.setVisibility(View.VISIBLE);
                            defaultView.setVisibility(View.GONE);
                            pickFromGallery();
                }
            });
            captureTranslation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressWhileTranslating.setVisibility(View.VISIBLE);
                    defaultView.setVisibility(View.GONE);
                    // Permission type 1 with request code 88 ties this request to
                    // manageAfterPermission. When the permissions are already held, the camera
                    // starts directly.
                    if (!WebTranslationActivity.hasPermissions(context, getPermissionsByType(1))) {
                        showSoftPermissionDialog(1, 88);
                    } else {
                        pickCapture();
                    }
                }
            });
        }
        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            try{
                // Restores the capture target, so a result arriving after recreation still finds
                // the photo's uri.
                imageUri = savedInstanceState.getParcelable("myImageURI");
            } catch (Exception e){}
        }
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            try{
                // Written before super so the value is part of the state being saved.
                savedInstanceState.putParcelable("myImageURI", imageUri);
            } catch (Exception e){}
            super.onSaveInstanceState(savedInstanceState);
        }


    /**
     * The cropper decodes imageUri asynchronously. The uri itself is passed to showCropper only as
     * its non-null marker.
     */
    private void doOperationAfterPhotoCapture() {
        try {
            cropImageView.setImageUriAsync(imageUri);
            imageBeforeCrop = imageUri;
            showCropper(imageBeforeCrop);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, getResources().getString(R.string.oops_1), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the app's own explanation before the system prompt, and returns at once if the
     * permissions are already held. Later and outside-tap cancel both restore the start view.
     * Later uses dismiss, which does not fire the cancel listener, so the toast appears only once.
     * Allow starts the system request with requestType, whose answer arrives in
     * onRequestPermissionsResult.
     */
    public void showSoftPermissionDialog(final int permissionType, final int requestType){
        try{
            if(hasPermissions(context, getPermissionsByType(permissionType))){
                return;
            }
            final Dialog dialog = new Dialog (((Activity)context));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the layout's own shape and margins show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.soft_permission_dialog);

            Button btnLater = dialog.findViewById(R.id.btnLater);
            Button btnAllow = dialog.findViewById(R.id.btnAllow);

            btnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    progressWhileTranslating.setVisibility(View.GONE);
                    defaultView.setVisibility(View.VISIBLE);
                    Toast.makeText(WebTranslationActivity.this, getResources().getString(R.string.please_accept_permission), Toast.LENGTH_LONG).show();
                }
            });
            dialog.setOnCancelListener(di -> {
                progressWhileTranslating.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
                Toast.makeText(WebTranslationActivity.this, getResources().getString(R.string.please_accept_permission), Toast.LENGTH_LONG).show();
            });
            btnAllow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    try{
                        ActivityCompat.requestPermissions(((Activity)context), getPermissionsByType(permissionType), requestType);
                    } catch( Exception ex){

                    }
                }
            });
            dialog.show();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Type 0 is image reading: READ_MEDIA_IMAGES from API 33 on, READ_EXTERNAL_STORAGE before
     * that. Type 1 is the camera, plus WRITE_EXTERNAL_STORAGE below API 29, where writing to
     * shared storage still requires it. Any other type returns null.
     */
    String[] getPermissionsByType(int permissionType){
        if(permissionType==0){
            return new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        else if(permissionType==1){
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{android.Manifest.permission.CAMERA} : new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return null;
    }
        @Override
        protected void onResume() {
            super.onResume();
        }
        @Override
        protected void onPause() {
            super.onPause();
        }

    /**
     * Two runnables are posted on the main looper, at 1 ms and 5 ms, so the progress view is
     * switched on and can draw before the synchronous crop and recognition setup run in the second
     * one.
     */
    public void doneCropper(){
        final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressWhileTranslating.setVisibility(View.VISIBLE);
                    defaultView.setVisibility(View.GONE);
                    cropperContainer.setVisibility(View.GONE);
                }
            }, 1);
            final Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The interstitial is attempted once the GetServices counter has reached 2.
                    // showPopup resets the counters when the ad is actually shown.
                    if(GetServices.countWebPageAndCamera>=2) showPopup();
                    Bitmap croppedImage = null;
                    try{
                        croppedImage = cropImageView.getCroppedImage();
                    } catch(Exception ex){

                    }
                    // A failed or empty crop returns to the start view and asks for another image.
                    if(croppedImage==null){
                        cropImageFail=true;
                        defaultView.setVisibility(View.VISIBLE);
                        progressWhileTranslating.setVisibility(View.GONE);
                        cropperContainer.setVisibility(View.GONE);
                        Toast.makeText(mContext, getResources().getString(R.string.another_image), Toast.LENGTH_LONG)
                                .show();
                    } else{
                        // Two images are built from the same bitmap: languageImage feeds the
                        // language pass and image the final recognition.
                        FirebaseVisionImage languageImage = FirebaseVisionImage.fromBitmap(croppedImage);
                        // Both images wrap the same cropped bitmap, so either recognizer sees the
                        // exact crop region.
                        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(croppedImage);
                        textRecognationOfflinePreface(languageImage, image);
                    }
                }
            }, 5);
    }
    /**
     * Case-sensitive membership test on language codes as returned by the identifier. For example
     * "en" returns true, while "EN" or "ja" returns false.
     */
    public boolean supportedLanguage(String language){
        List<String> list =  Arrays.asList("af","az","bs","ca","co","cs","cy","da","de","en","eo","es","et","eu","fi","fr","fy","gd","gl","ha","hr","ht","hu","id","ig","is","it","jv","ku","la","lb","lt","lv","mg","mi","ms","mt","nl","no","ny","pl","pt","ro","sk","sl","sm","sn","so","sq","st","su","sv","sw","tr","uz","vi","xh","yo","zu");
        if (list.contains(language)) return true;
        return false;
    }

    /**
     * Returns the full recognized text, blocks joined as the recognizer provides them, or an empty
     * string when nothing was read.
     */
    public String extractTextFromDetectedImage(FirebaseVisionText firebaseVisionText) {
            return firebaseVisionText.getText();
    }

    /**
     * Runs on-device recognition on languageImage, then identifies the language of that text. Only
     * the top entry counts. "und" goes to the cloud, and a supported code at or above
     * mimimumTresholdOffline goes on-device. For example [("de", 0.9)] runs on-device, while
     * [("ja", 0.95)] or [("de", 0.4)] goes to the cloud. An empty list, any failure listener or
     * any thrown exception also ends in textRecognationOnCloud.
     */
    public void textRecognationOfflinePreface(final FirebaseVisionImage languageImage, final FirebaseVisionImage image){
        Log.i("tttttttttttttt","preface language identification");
        try {
            FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(languageImage)
            .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                @Override
                public void onSuccess(FirebaseVisionText smartText) {
                        try{
                            languageIdentifier.identifyPossibleLanguages(smartText.getText())
                                    .addOnSuccessListener(new OnSuccessListener<List<IdentifiedLanguage>>() {
                                        @Override
                                        public void onSuccess(@NonNull List<IdentifiedLanguage> identifiedLanguages) {
                                            // Only the most likely language is considered
                                            for (IdentifiedLanguage identifiedLanguage : identifiedLanguages) {
                                                String language = identifiedLanguage.getLanguageCode();
                                                float confidence = identifiedLanguage.getConfidence();
                                                Log.i("ttttt",language + " (" + confidence + ")");
                                                if(language.compareToIgnoreCase("und")==0){
                                                    textRecognationOnCloud(image);
                                                    return;
                                                }
                                                else if(language.compareToIgnoreCase("und")!=0 && confidence >= mimimumTresholdOffline && supportedLanguage(language)){
                                                    Log.i("dkheedltttttttttttttttt",language + " (" + confidence + ")");
                                                    textRecognationOffline(image);
                                                    return;
                                                }
                                                // Leaving after the first entry means lower-ranked
                                                // languages never decide the route.
                                                break;
                                            }
                                            // Reached for an empty list or a top entry that failed
                                            // both tests.
                                            textRecognationOnCloud(image);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            textRecognationOnCloud(image);
                                        }
                                    });
                        } catch(Exception ex){
                            textRecognationOnCloud(image);
                        }

                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    textRecognationOnCloud(image);
                }
            });
        } catch (Exception e){
            textRecognationOnCloud(image);
        }
    
    }


    /**
     * On success the text goes into GetServices.textFromPicture and the retry counter resets.
     * Non-empty text tears down the banner and finishes the activity, leaving the text for
     * whichever screen reads it next. Empty text shows a toast and returns to the start view. A
     * failure, or an exception when starting, falls back to textRecognationOffline.
     */
    public void textRecognationOnCloud(final FirebaseVisionImage image){
        Log.i("tttttttttttttt","cloud");
        try{
        FirebaseVision.getInstance()
                .getCloudTextRecognizer()
                .processImage(image)
                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(FirebaseVisionText firebaseVisionText) {
                        GetServices.textFromPicture = extractTextFromDetectedImage(firebaseVisionText);
                        progressWhileTranslating.setVisibility(View.GONE);
                        cropperContainer.setVisibility(View.GONE);
                        cloudAttemptCount = 0;
                        // A non-zero compare against "" means the text is non-empty.
                        if(GetServices.textFromPicture.compareToIgnoreCase("")!=0){
                            GetServices.destroyBanner(levelPlayBanner);
                            finish();
                        } else Toast.makeText(activity,getResources().getString(R.string.no_text_found),Toast.LENGTH_LONG).show();
                        defaultView.setVisibility(View.VISIBLE);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        textRecognationOffline(image);
                    }
                });
        } catch(Exception ex)
        {
            textRecognationOffline(image);
        }
    }
    /**
     * Handles success like the cloud path. An asynchronous failure only restores the start view,
     * with no message. A synchronous exception tries the cloud once: the first exception sets
     * cloudAttemptCount to 1 and calls the cloud. If the cloud then fails and this method throws
     * again, the count is already 1, so an error toast ends the loop between the two recognizers.
     */
    public void textRecognationOffline(final FirebaseVisionImage image) {
        Log.i("tttttttttttttt","offline");
        try {
            FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(image)
                    .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                        @Override
                        public void onSuccess(FirebaseVisionText firebaseVisionText) {
                            GetServices.textFromPicture = extractTextFromDetectedImage(firebaseVisionText);
                            progressWhileTranslating.setVisibility(View.GONE);
                            cropperContainer.setVisibility(View.GONE);
                            if(GetServices.textFromPicture.compareToIgnoreCase("")!=0){
                                GetServices.destroyBanner(levelPlayBanner);
                                finish();
                            } else Toast.makeText(activity,getResources().getString(R.string.no_text_found),Toast.LENGTH_LONG).show();
                            // The start view is restored in both branches, including after
                            // finish() was requested.
                            defaultView.setVisibility(View.VISIBLE);
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    progressWhileTranslating.setVisibility(View.GONE);
                                    cropperContainer.setVisibility(View.GONE);
                                    defaultView.setVisibility(View.VISIBLE);
                                }
                            });
        } catch (Exception ex){
            if(cloudAttemptCount==0){
                cloudAttemptCount =1;
                textRecognationOnCloud(image);
            }
            else{
                Toast.makeText(WebTranslationActivity.this, getResources().getString(R.string.oops_1), Toast.LENGTH_LONG).show();
                progressWhileTranslating.setVisibility(View.GONE);
                cropperContainer.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }
        }


    }

        /**
         * The cropper loads the uri asynchronously, while the bitmap is also decoded here to
         * confirm the image is readable.
         */
        void receiveUri(Uri selectedImage){
            try{
                imageBeforeCrop=selectedImage;
                cropImageView.setImageUriAsync(selectedImage);
                // The decoded bitmap serves only as a non-null check in showCropper; the cropper
                // itself loads from the uri. Any read failure shows a message and the start view,
                // and leaves the cropper hidden.
                Bitmap pickedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                showCropper(pickedImage);
            } catch(Exception ex){
                Toast.makeText(mContext, getResources().getString(R.string.oops_1), Toast.LENGTH_LONG)
                        .show();
                progressWhileTranslating.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Takes Object because the camera path passes a Uri and the gallery path passes a Bitmap,
         * and only nullness is checked. The error texts are hidden first, then the cropper is
         * shown and its options are reapplied on each call.
         */
        public void showCropper(Object bitmap){
            errorImage.setVisibility(View.GONE);
            errorops.setVisibility(View.GONE);
            progressWhileTranslating.setVisibility(View.GONE);
            defaultView.setVisibility(View.GONE);
            cropperContainer.setVisibility(View.VISIBLE);
            try{
                CropImageOptions cropImageOptions = new CropImageOptions();
                // The initial crop window starts slightly inset from the image edges, with a
                // padding ratio of 0.05.
                cropImageOptions.initialCropWindowPaddingRatio = 0.05f;
                cropImageOptions.borderCornerColor = 0xFFFF00FF;
                cropImageView.setImageCropOptions(cropImageOptions);
            } catch (Exception ex){

            }
            // With null input the cropper stays visible, and the two error texts appear over it.
            if(bitmap==null){
                errorImage.setVisibility(View.VISIBLE);
                errorops.setVisibility(View.VISIBLE);
                return;
            }
        }
        @Override
        protected void onDestroy() {
            // The banner is destroyed before super, covering exits that did not go through the
            // back or finish paths.
            GetServices.destroyBanner(levelPlayBanner);
            super.onDestroy();
        }







    }
