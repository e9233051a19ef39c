/*
 * Robolectric tests of how the main screen paces interstitials and moves its banner between
 * screens, driven by real clicks. setUp routes both translation addresses to a local stub server,
 * builds the main screen with an interstitial object and zeroes the counters, so every test starts
 * from the same pacing state. Interstitial requests are counted from SDK log lines, so assertions
 * compare counts taken before and after an action rather than absolute numbers.
 */
package com.ralnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralnerex.stub.TranslationServer;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

// Ad pacing through the real LevelPlay SDK. Its init can't succeed offline, so each test hands the screen
// the ad objects that onInitSuccess would make, or its listener the success; no ad becomes ready, so an asked-for interstitial is a load
// request, which the SDK logs.
@RunWith(RobolectricTestRunner.class)
public class AdPacingTest {
    private MainActivity main;

    @Before
    public void setUp() {
        String base = TranslationServer.start();
        // Both translation addresses go to the stub, so a translation can finish without a
        // network.
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mInterstitialAd = new LevelPlayInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // The counters are static and outlive each test's activity, so they are zeroed after the
        // screen's own setup.
        GetServices.initCounters();
    }

    private long interstitialRequests() {
        // Counts every matching log line so far; the tests only use differences between two
        // counts.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("LevelPlayInterstitialAd.loadAd()")).count();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Idling runs whatever the click posted before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(Spinner spinner, String code, int shift) {
        // Codes come from the source spinner even when choosing the target. shift corrects for the
        // target list lacking auto at the front, where es sits one position earlier.
        List<String> codes = ((SpinnerAdapter) main.<Spinner>findViewById(R.id.select_language).getAdapter()).getItems();
        spinner.setSelection(codes.indexOf(code) - shift);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fourthTranslationPreloadsAndFifthAsksForTheInterstitial() throws Exception {
        choose(main.findViewById(R.id.select_language), "en", 0);
        choose(main.findViewById(R.id.final_language), "es", 1);
        ((EditText) main.findViewById(R.id.voiceInput)).setText("The house is big.");
        // Request count after each of the five translations.
        long[] requests = new long[5];
        for (int i = 0; i < 5; i++) {
            click(R.id.btnTranslate);
            // Waits up to 200 × 50 ms = 10 s for the progress bar to hide, that is, for the
            // stubbed translation to come back.
            for (int w = 0; w < 200 && main.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; w++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            requests[i] = interstitialRequests();
        }
        // The first three translations request nothing, the fourth requests one load and the fifth
        // another.
        assertEquals(requests[0], requests[2]);
        assertEquals(requests[2] + 1, requests[3]);
        assertEquals(requests[3] + 1, requests[4]);
        // Nothing could be shown, so the counter waits at 4 and the next translation asks again.
        assertEquals(4, GetServices.count);
    }

    @Test
    public void everyThirdPageVisitAsksForThePageInterstitialAndResetsTheCounters() {
        long before = interstitialRequests();
        // Starting from three translations shows that the page interstitial resets both counters.
        GetServices.count = 3;
        click(R.id.favorites_btn);
        click(R.id.webTranslation);
        // Two page visits give 2, one short of the visit that asks for the ad.
        assertEquals(2, GetServices.countPages);
        assertEquals(before, interstitialRequests());
        click(R.id.favorites_btn);
        assertEquals(before + 1, interstitialRequests());
        // The third visit's request reset the page and translation counters together.
        assertEquals(0, GetServices.countPages + GetServices.count);
        // Three camera visits reach the threshold of the separate web-page-and-camera counter.
        for (int i = 0; i < 3; i++) click(R.id.camera_translation_icon);
        assertEquals(before + 2, interstitialRequests());
        assertEquals(0, GetServices.countWebPageAndCamera);
    }

    @Implements(LevelPlay.class)
    public static class ShadowLevelPlay {
        static LevelPlayInitListener listener;
        @Implementation
        protected static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener initListener) {
            listener = initListener;
        }
    }

    @Test
    @Config(shadows = ShadowLevelPlay.class)
    public void leavingAScreenTakesOutItsBannerAndItComesBackAlive() throws Exception {
        // The screen sets up ads on its own thread; joining it ensures init has run and the
        // listener is stored.
        main.initAdsthread.join();
        // A successful init makes the screen create its banner and attach it.
        ShadowLevelPlay.listener.onInitSuccess(new LevelPlayConfiguration(false));
        ViewGroup container = main.findViewById(R.id.banner_container);
        LevelPlayBannerAdView banner = main.levelPlayBanner;
        assertEquals(banner, container.getChildAt(0));
        click(R.id.favorites_btn);
        // Opening favorites takes the banner out of the main screen's container.
        assertEquals(0, container.getChildCount());
        click(R.id.webTranslation);
        // The page's result coming back brings the same banner back, still usable.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(banner, container.getChildAt(0));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Banner already destroyed")));

        // A second screen with its own banner must detach it on back press too.
        WebTranslationActivity camera = Robolectric.buildActivity(WebTranslationActivity.class).setup().get();
        ViewGroup cameraContainer = camera.findViewById(R.id.banner_container);
        assertEquals(camera.levelPlayBanner, cameraContainer.getChildAt(0));
        camera.onBackPressed();
        assertEquals(0, cameraContainer.getChildCount());
    }
}
