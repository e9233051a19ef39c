/*
 * Opens the screens reached from the main screen (favorites, menu and the web-page reader) and
 * checks what each does and hands back. Each test starts from a fresh main screen. next() takes
 * the intent the main screen started, checks its target class and builds that screen from it, so
 * the new screen gets the same extras. The web-page tests drive the WebView through Robolectric's
 * shadow, calling the client's callbacks by hand because no page really loads.
 */
package com.ralnerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    MainActivity main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A wrong target fails here instead of as an odd error inside the built screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    void saveWithHeart(String in, String out) {
        ((TextView) main.findViewById(R.id.voiceInput)).setText(in);
        ((TextView) main.findViewById(R.id.voiceOutput)).setText(out);
        // The heart saves the current input and output as a pair.
        main.findViewById(R.id.loveBtn).performClick();
    }

    @Test
    public void heartListsPairsAndRemoveHistoryClearsThem() {
        saveWithHeart("hello", "hola");
        // One started intent is taken off here so that next() below reads one from the second
        // save.
        shadowOf(main).getNextStartedActivity();
        Spinner to = main.findViewById(R.id.final_language);
        // Indexed in the target spinner's own list, so no -1 is needed.
        to.setSelection(((SpinnerAdapter) to.getAdapter()).getItems().indexOf("zh-CN"));
        shadowOf(Looper.getMainLooper()).idle();
        saveWithHeart("cat", "mao");
        FavoritesActivity fav = next(FavoritesActivity.class);
        ListView list = fav.findViewById(R.id.favorite_list);
        assertEquals(2, list.getAdapter().getCount());
        String shown = "";
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown += ((TextView) row.findViewById(R.id.src_text)).getText() + "=" + ((TextView) row.findViewById(R.id.to_text)).getText() + ";";
            assertNotNull(row.findViewById(R.id.to_flag).getBackground()); // "en", and "zh" for zh-CN
        }
        // Rows may come in either order, so only containment is checked; the message shows the
        // rows on failure.
        assertTrue(shown, shown.contains("hello=hola;") && shown.contains("cat=mao;"));
        fav.findViewById(R.id.removeHistory).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Clearing empties the saved list too, not just the adapter.
        assertTrue(GetServices.getFavoriteList(fav).isEmpty());
    }

    @Test
    public void menuOpensAndCloses() {
        main.findViewById(R.id.menu).performClick();
        MenuActivity menu = next(MenuActivity.class);
        assertTrue(((TextView) menu.findViewById(R.id.app_name)).getText().toString().contains(BuildConfig.VERSION_NAME));
        menu.findViewById(R.id.exit).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void webPageTextIsTranslated() throws Exception {
        // Only this test translates, so only it points the endpoints at the stub.
        String base = com.ralnerex.stub.TranslationServer.start();
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        Spinner to = main.findViewById(R.id.final_language);
        to.setSelection(((SpinnerAdapter) to.getAdapter()).getItems().indexOf("es"));
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.webTranslation).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(33, started.requestCode);
        PureWebTranslation web = Robolectric.buildActivity(PureWebTranslation.class, started.intent).setup().get();
        WebView webView = web.findViewById(R.id.hiddenWebview);
        ShadowWebView shadowWeb = shadowOf(webView);

        web.findViewById(R.id.go_btn).performClick();
        // An empty address loads nothing and shows the website_url toast.
        assertEquals(web.getString(R.string.website_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowWeb.getLastLoadedUrl());

        ((EditText) web.findViewById(R.id.url_text)).setText("example.com/news");
        web.findViewById(R.id.go_btn).performClick();
        assertEquals("https://example.com/news", shadowWeb.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.loadingProgress).getVisibility());
        // No page really loads, so the finish is signalled by hand.
        shadowWeb.getWebViewClient().onPageFinished(webView, shadowWeb.getLastLoadedUrl());
        assertEquals("document.body.innerText", shadowWeb.getLastEvaluatedJavascript());
        // The callback gets the script's value as JSON, quoted and with an escaped newline; the
        // screen decodes it to the plain two-line text.
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Good morning\\nmy friend\"");
        assertTrue(web.isFinishing());
        // The text travels in the static GetServices.textFromPicture, not the result intent, so
        // the main screen still translates on the cancelled result below.
        assertEquals("Good morning\nmy friend", GetServices.textFromPicture);

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TextView out = main.findViewById(R.id.voiceOutput);
        for (int i = 0; i < 100 && out.getText().toString().trim().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("Good morning\nmy friend", ((TextView) main.findViewById(R.id.voiceInput)).getText().toString());
        // Lower-casing keeps the check independent of capitals.
        assertTrue(out.getText().toString(), out.getText().toString().toLowerCase().contains("buenos días"));
    }

    @Test
    public void failedPageSaysSoAndStays() {
        main.findViewById(R.id.webTranslation).performClick();
        PureWebTranslation web = next(PureWebTranslation.class);
        WebView webView = web.findViewById(R.id.hiddenWebview);
        ((EditText) web.findViewById(R.id.url_text)).setText("https://nowhere.invalid");
        web.findViewById(R.id.go_btn).performClick();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error comes before the finish, as on a
        // device, and the finish must then not read the page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "not found", "https://nowhere.invalid");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://nowhere.invalid");
        assertEquals(web.getString(R.string.oops_1), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(web.isFinishing());
        assertEquals(View.GONE, web.findViewById(R.id.loadingProgress).getVisibility());
    }
}
