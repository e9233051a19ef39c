/*
 * Drives the main translation screen under Robolectric the way a user would, with both translation
 * endpoints pointed at a local stub server before each screen is built. Work posted to the main
 * thread runs only when a test idles the looper, so every helper that acts on the screen idles
 * afterwards. The translation result arrives later and is polled for by waitForOutput. Tests that
 * build a second screen with start() see what the first one saved, which is how saved languages,
 * the one-time rating offer and the one-time highlight are checked.
 */
package com.ralnerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnerex.stub.TranslationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The main screen as a user drives it: translation errors, languages, voice, speech, copy, share,
// prompts, app language and orientation.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    MainActivity a;
    /**
     * One application serves every screen a test builds, so its system services (clipboard,
     * connectivity, package manager) carry their test settings over to a screen made later by
     * start().
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        String base = TranslationServer.start();
        // Both endpoints go to the stub, so a translation never leaves the test machine; they are
        // set before the screen is built so the screen has them from its first request.
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        // A late thread of an earlier test can make the system resources (the device's settings)
        // from that test's qualifiers; they are brought to this test's own.
        Resources.getSystem().updateConfiguration(RuntimeEnvironment.getApplication().getResources().getConfiguration(), null);
        a = start();
    }

    MainActivity start() {
        // setup() takes the activity through create, start, resume and making it visible; the idle
        // after it runs whatever those steps posted.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return m;
    }

    void idle() {
        // Posted work stays queued until this runs it; work scheduled later than the current clock
        // does not run, which is why some tests advance the clock instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets listeners finish what they posted before the test asserts.
        idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    Spinner spinner(int id) {
        return a.findViewById(id);
    }

    // Picks languages on the spinners by code, as a user picks them by name.
    void choose(String from, String to) {
        List<String> codes = ((SpinnerAdapter) spinner(R.id.select_language).getAdapter()).getItems();
        spinner(R.id.select_language).setSelection(codes.indexOf(from));
        // The target spinner has no "auto", so each code sits one place earlier there than in the
        // source list: with a source list ["auto", "de", "en", ...], "en" is at 2 there and at 1
        // in the target, as the -1 assumes.
        spinner(R.id.final_language).setSelection(codes.indexOf(to) - 1);
        idle();
    }

    String code(int id) {
        Spinner s = spinner(id);
        // Reads the code from the spinner's own adapter, so it is right for both spinners even
        // though their lists are offset by one.
        return ((SpinnerAdapter) s.getAdapter()).getItems().get(s.getSelectedItemPosition());
    }

    ArrayList<View> shown(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // an upper-cased label is still found.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    Intent next() {
        // Each call takes one recorded start off the list; null means nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }

    String waitForOutput() throws InterruptedException {
        // Up to 200 rounds of idling and a 50 ms sleep, about 10 seconds, for the stub's reply
        // from a background request; on time-out the still empty text is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 200 && text(R.id.voiceOutput).isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        return text(R.id.voiceOutput);
    }

    void translate(String input) throws InterruptedException {
        ((TextView) a.findViewById(R.id.voiceInput)).setText(input);
        click(R.id.btnTranslate);
        // Every caller passes "The house is big.", which the stub turns into this sentence.
        assertEquals("La casa es grande.", waitForOutput());
    }

    @Test
    public void languagesAreListedSavedAndRestored() {
        SpinnerAdapter from = (SpinnerAdapter) spinner(R.id.select_language).getAdapter();
        assertEquals("auto", from.getItems().get(0));
        // "auto" heads only the source list; the target list is one shorter.
        assertEquals(from.getCount() - 1, spinner(R.id.final_language).getCount());
        int de = from.getItems().indexOf("de");
        View row = from.getView(de, null, spinner(R.id.select_language));
        assertEquals("German", ((TextView) row.findViewById(R.id.langText)).getText());
        // Every language but "auto" and the two Chinese shows its flag, nothing drawn over it.
        for (int i = 1; i < from.getCount(); i++) {
            ImageView flag = from.getView(i, null, spinner(R.id.select_language)).findViewById(R.id.langImg);
            // The message is the code, so a failure names the language; expected is whether the
            // code is Chinese, actual whether the flag has no background, so only "zh-" codes lack
            // one.
            assertEquals(from.getItems().get(i), from.getItems().get(i).startsWith("zh-"), flag.getBackground() == null);
            assertNull(flag.getDrawable());
        }
        choose("de", "fr");
        // The fresh screen must restore the pair picked before.
        a = start();
        assertEquals("de", code(R.id.select_language));
        assertEquals("fr", code(R.id.final_language));
    }

    @Test
    public void swapExchangesLanguagesAndTexts() {
        choose("en", "es");
        ((TextView) a.findViewById(R.id.voiceInput)).setText("house");
        ((TextView) a.findViewById(R.id.voiceOutput)).setText("casa");
        // Both the language pair and the two texts trade places.
        click(R.id.imagVieSwitchLanguage);
        assertEquals("es", code(R.id.select_language));
        assertEquals("en", code(R.id.final_language));
        assertEquals("casa", text(R.id.voiceInput));
        assertEquals("house", text(R.id.voiceOutput));
        // With "auto" as source the target stays and the source takes it.
        choose("auto", "de");
        click(R.id.imagVieSwitchLanguage);
        assertEquals("de", code(R.id.select_language));
        assertEquals("de", code(R.id.final_language));
    }

    @Test
    public void voiceResultIsTranslatedAndNoRecognizerOpensTheStore() throws Exception {
        choose("en", "es");
        click(R.id.btnSpeak);
        // The speak button first shows a dialog; only its voice button starts the recognizer.
        ShadowDialog.getLatestDialog().findViewById(R.id.showVoiceInput).performClick();
        Intent recognize = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        // The recognizer is asked for the source language, "en" here.
        assertEquals("en", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> heard = new ArrayList<>(List.of("The house is big.", "The mouse is big."));
        shadowOf(a).receiveResult(recognize, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // Of the two candidates only the first reaches the input.
        assertEquals("The house is big.", text(R.id.voiceInput));
        assertEquals("La casa es grande.", waitForOutput());

        // From here a start with no matching activity fails instead of being recorded; no
        // recognizer is registered, so the second attempt cannot open one.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Web");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // A browser that takes https views is registered so the store link the screen turns to has
        // something to open it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        click(R.id.btnSpeak);
        ShadowDialog.getLatestDialog().findViewById(R.id.showVoiceInput).performClick();
        assertTrue(next().getDataString().contains("id=com.google.android.googlequicksearchbox"));
    }

    @Test
    public void outputIsSpokenCopiedClearedAndShared() {
        choose("en", "es");
        ((TextView) a.findViewById(R.id.voiceInput)).setText("house");
        ((TextView) a.findViewById(R.id.voiceOutput)).setText("casa");
        click(R.id.imageViewSpeck);
        // Its shadow shows what the last engine spoke and in which language, the target's "es".
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("casa", tts.getLastSpokenText());
        assertEquals("es", tts.getCurrentLanguage().getLanguage());

        click(R.id.imageViewCopy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("casa", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copiado_1), ShadowToast.getTextOfLatestToast());

        // Made visible first so that the check after Clear shows Clear really hides it.
        a.findViewById(R.id.sendTranslation).setVisibility(View.VISIBLE);
        click(R.id.sendTranslation);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text is the translation.
        assertEquals("casa", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        click(R.id.imageViewShare);
        assertEquals(Constrent.AppUrl, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.imageViewWhatsApp);
        // Without activity checks the start is only recorded, so its target package can be read.
        assertEquals("com.whatsapp", next().getPackage());
        shadowOf(app).checkActivities(true);
        // Now the start fails as no such app is installed, and the screen shows a toast instead.
        click(R.id.imageViewWhatsApp);
        assertEquals(a.getString(R.string.install_whatsapp_1), ShadowToast.getTextOfLatestToast());
        click(R.id.imageViewMessager);
        assertEquals(a.getString(R.string.install_messenger_1), ShadowToast.getTextOfLatestToast());

        click(R.id.imageViewClear);
        // The joined text is empty only if both views are.
        assertEquals("", text(R.id.voiceInput) + text(R.id.voiceOutput));
        assertEquals(View.GONE, a.findViewById(R.id.sendTranslation).getVisibility());
        // Rotating ends this screen, which lets its speech engine go.
        a.recreate();
        idle();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void emptyTextAndNoNetworkAreTold() {
        click(R.id.btnTranslate);
        // The empty-text message sits in a view on screen, not a toast, so it is looked for in the
        // view tree.
        assertFalse(shown(a.getString(R.string.texto_vacio_1)).isEmpty());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((TextView) a.findViewById(R.id.voiceInput)).setText("house");
        click(R.id.btnTranslate);
        assertEquals(a.getString(R.string.por_fabor_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingIsOfferedOnceOnTheFirstBackPress() {
        a.onBackPressed();
        // The first back press shows the rating dialog instead of leaving.
        assertFalse(a.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYessetReating5).performClick();
        assertEquals(Constrent.AppUrl, next().getDataString());
        // The second screen reads what the first saved, so its back press finishes at once.
        a = start();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareDialogComesAfterEightFullDays() throws Exception {
        choose("en", "es");
        long day = TimeUnit.DAYS.toMillis(1);
        // First use set one minute short of eight days ago gives no dialog; one minute past it
        // gives one, so the limit lies between.
        GetServices.saveObject(a, "first_use_at", String.valueOf(new Date().getTime() - 8 * day + 60000));
        translate("The house is big.");
        assertNull(ShadowDialog.getLatestDialog());
        GetServices.saveObject(a, "first_use_at", String.valueOf(new Date().getTime() - 8 * day - 60000));
        ((TextView) a.findViewById(R.id.voiceOutput)).setText("");
        translate("The house is big.");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_now));
    }

    @Test
    public void notificationPermissionGoesPromptSoftDialogSettings() {
        // Advancing the clock two seconds runs whatever is due by then, the permission request
        // with code 70 among it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(70, shadowOf(a).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so a denial is fed back by hand; the
        // screen then shows its own dialog whose yes button leads to notification settings.
        a.onRequestPermissionsResult(70, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYessetReating).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next().getAction());
    }

    @Test
    public void targetLanguageIsHighlightedOnce() {
        String info = a.getString(R.string.target_language).toUpperCase();
        // The highlight shows after a short delay, which 200 ms of clock covers.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ((View) shown(info).get(0).getParent()).performClick(); // a touch on the overlay
        assertTrue(shown(info).isEmpty());
        a = start();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Once dismissed, it is not shown again on a new screen.
        assertTrue(shown(info).isEmpty());
    }

    @Test
    @Config(qualifiers = "fr")
    public void deviceLanguageCausesNoRestartLoop() {
        assertEquals("fr", GetServices.getTransformedDeviseLocal()); // differs from current_language "en"
        assertEquals("fr", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A device language unlike the app's chosen one must not make the screen finish or start
        // itself again.
        assertFalse(a.isFinishing());
        assertNull(next());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesHeaderAndFooterMovesFavoritesAndTranslatesOnDone() throws Exception {
        assertEquals(View.GONE, a.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.footer).getVisibility());
        assertEquals(R.id.center_bar, ((View) a.findViewById(R.id.favorites_btn).getParent()).getId());
        choose("en", "es");
        TextView input = a.findViewById(R.id.voiceInput);
        input.setText("The house is big.");
        // The mask keeps only the action bits of imeOptions, the action the keyboard's key sends.
        input.onEditorAction(input.getImeOptions() & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        assertEquals("La casa es grande.", waitForOutput());
    }
}
