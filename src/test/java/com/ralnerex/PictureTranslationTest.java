/*
 * Runs picture translation end to end. The main screen opens the picture screen for a result; a
 * picture is picked or taken, shown in the cropper, read for text and handed back to the main
 * screen, which translates it through the stub. Native graphics mode gives bitmaps real pixels, so
 * drawn text can actually be read. setUp leaves each test at the picture screen, built from the
 * main screen's request code 33 intent. waitFor covers the steps that finish on other threads.
 */
package com.ralnerex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;
import com.ralnerex.stub.TranslationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Picture translation, reading through the tesseract and language-detector stand-ins.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTranslationTest {
    private MainActivity main;
    private IntentForResult opened;
    private WebTranslationActivity screen;

    @Before
    public void setUp() throws Exception {
        // Robolectric has no EGL, which the cropper asks for the largest texture: give it a phone's.
        Field maxTexture = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        // The field is static, so it is written on null; setAccessible lets it be written whatever
        // its access.
        maxTexture.setAccessible(true);
        maxTexture.setInt(null, 2048);
        String base = TranslationServer.start();
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Assumes the map's values are the codes in spinner order; the target list lacks "auto",
        // hence the -1.
        List<String> codes = new ArrayList<>(GetServices.getLanguageListNames(main).values());
        ((Spinner) main.findViewById(R.id.final_language)).setSelection(codes.indexOf("es") - 1);
        main.findViewById(R.id.camera_picture_link).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(33, opened.requestCode);
        // Built from the very intent the main screen started, so its extras match.
        screen = Robolectric.buildActivity(WebTranslationActivity.class, opened.intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each moving the main clock 50 ms and sleeping 50 ms of real time for
        // other threads, about 15 seconds; it gives up silently and callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    // A white picture with the text drawn large in black, as a file the screen can read.
    private static Uri picture(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(72);
        // Size 72 with its baseline at y 180 from x 80 keeps the words well inside the 900 by 300
        // picture; an empty string leaves it plain white.
        canvas.drawText(text, 80, 180, paint);
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    // The picked picture goes to the cropper; Done reads it.
    private void pickAndCrop(String action, Uri uri) throws InterruptedException {
        // The upload click started a picker; its action shows which picker was chosen.
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        CropImageView cropper = screen.findViewById(R.id.cropImageView);
        // The whole-image rectangle stays null until the cropper has loaded the picture, and Done
        // before that would have nothing to crop.
        waitFor(() -> cropper.getWholeImageRect() != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cropperContainer).getVisibility());
        screen.findViewById(R.id.cropDone).performClick();
    }

    @Test
    public void pictureTextIsReadAndTranslatedOnTheMainScreen() throws Exception {
        screen.findViewById(R.id.uploadTranslation).performClick();
        pickAndCrop(MediaStore.ACTION_PICK_IMAGES, picture("The house is big."));
        // After Done the text is read and the screen finishes.
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // A cancelled result still leads to a translation, as the text is not carried in the
        // result.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        TextView output = main.findViewById(R.id.voiceOutput);
        waitFor(() -> output.length() > 0);
        assertEquals("The house is big.", ((TextView) main.findViewById(R.id.voiceInput)).getText().toString());
        assertEquals("La casa es grande.", output.getText().toString());
    }

    @Test
    public void pictureWithoutTextFromTheDocumentPickerStays() throws Exception {
        // No photo picker here: the screen falls back to the document picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // An empty ResolveInfo is enough for the document intent to resolve, while the photo
        // picker still resolves to nothing.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(documents, new ResolveInfo());
        screen.findViewById(R.id.uploadTranslation).performClick();
        pickAndCrop(Intent.ACTION_OPEN_DOCUMENT, picture(""));
        String none = screen.getString(R.string.no_text_found);
        // A blank picture yields the no_text_found toast, and the screen stays on its start view.
        waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.default_view).getVisibility());
    }

    // Robolectric's MediaStore hands back a bitmap for any uri; this one reads the file as the platform does.
    @Implements(MediaStore.Images.Media.class)
    public static class ReadingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed either way; a file that cannot be opened fails here instead of
            // yielding a bitmap.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = ReadingMedia.class)
    public void unreadablePickShowsOopsAndTheStartView() {
        screen.findViewById(R.id.uploadTranslation).performClick();
        // Upload hides the start view until a result comes.
        assertEquals(View.GONE, screen.findViewById(R.id.default_view).getVisibility());
        Uri missing = Uri.fromFile(new File("/nonexistent/picture.png"));
        // No cropper wait here: the failed read shows up right on the result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals(screen.getString(R.string.oops_1), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.default_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progressWhileTranslating).getVisibility());
    }

    @Test
    public void cameraAsksSoftlyThenSendsADenialToTheSettings() {
        screen.findViewById(R.id.captureTranslation).performClick();
        // Without camera permission a soft dialog comes first; Allow makes the real request with
        // code 88.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAllow).performClick();
        assertEquals(88, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(88, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leads to an alert pointing to the settings.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.go_to_settings), shadowOf(settings).getTitle().toString());
    }

    @Test
    public void cameraCaptureOpensTheCropper() {
        // Granting up front skips the soft dialog and the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.captureTranslation).performClick();
        IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(34, capture.requestCode);
        // A null data intent is enough, so the photo is not taken from the result intent.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cropperContainer).getVisibility());
    }
}
