/*
 * Robolectric tests of the shared helpers as the main screen uses them. They cover the language
 * list and its spinners, the database store shared with the floating icon, the rating offer on
 * back press, and the restart into the device's locale. Every test builds its screen through
 * start.
 */
package com.ralnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GetServicesTest {

    private MainActivity start() {
        // A late thread of an earlier test can make the system resources (the device's settings)
        // from that test's qualifiers; they are brought to this test's own.
        Resources.getSystem().updateConfiguration(RuntimeEnvironment.getApplication().getResources().getConfiguration(), null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void languageListStartsWithDetectionAndPairsNamesWithCodes() {
        MainActivity main = start();
        Map<String, String> list = GetServices.getLanguageListNames(main);
        List<String> names = new ArrayList<>(list.keySet());
        List<String> codes = new ArrayList<>(list.values());
        // One entry per code in CODES, which needs all 109 names to be distinct.
        assertEquals(109, list.size());
        assertEquals("auto", codes.get(0));
        assertEquals("Detect language", names.get(0));
        assertEquals("zu", list.get("Zulu"));
        assertEquals("iw", list.get("Hebrew"));
        assertEquals("zh-CN", list.get("Chinese (Simplified)"));
        assertEquals("Detect language", ((Spinner) main.findViewById(R.id.select_language)).getItemAtPosition(0));
        // The target spinner leaves out Detect language, so its first entry is the list's second.
        assertEquals("Afrikaans", ((Spinner) main.findViewById(R.id.final_language)).getItemAtPosition(0));
    }

    @Test
    public void mainScreenAndFloatingIconShareTheDatabaseStore() {
        MainActivity main = start();
        Spinner target = main.findViewById(R.id.final_language);
        List<String> codes = ((SpinnerAdapter) target.getAdapter()).getItems();
        target.setSelection(codes.indexOf("es"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two changes in a row: the store must hold only the last, fr, under key tl.
        target.setSelection(codes.indexOf("fr"));
        shadowOf(Looper.getMainLooper()).idle();
        // The icon is a separate component reading the same database file through its own context.
        FloatingIconService icon = Robolectric.buildService(FloatingIconService.class).create().get();
        assertEquals("fr", GetServices.getObjectDatabase(icon, "tl", "en"));
        assertFalse(GetServices.hasClosedSihr(main));
        // Closing the icon stores YES, which the main screen's context reads back.
        icon.closeService();
        assertTrue(GetServices.hasClosedSihr(main));
        // Choosing magic translation again clears the closed mark.
        main.findViewById(R.id.magicTranslation).performClick();
        assertFalse(GetServices.hasClosedSihr(icon));
    }

    @Test
    public void aNoAnswerAlsoEndsTheRatingOffer() {
        MainActivity main = start();
        // The first back press opens the rating dialog instead of finishing.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // The no answer is stored, so a fresh screen's back press finishes at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNosetReating1).performClick();
        main = start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void resourcesInAnotherLanguageRestartOnceInTheDevicesLanguage() {
        MainActivity main = start();
        Configuration config = new Configuration(main.getResources().getConfiguration());
        // German on the activity's resources against a French device makes the locales differ.
        config.setLocale(Locale.GERMAN);
        main.getResources().updateConfiguration(config, null);
        GetServices.changeTheLangage(main, MainActivity.class);
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The resources are already French now, so the second call neither starts nor finishes
        // anything.
        GetServices.changeTheLangage(main, MainActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
