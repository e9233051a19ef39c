package com.ralnerex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnerex.stub.TranslationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

// Typed text translated through the Apertium stand-in for both Google endpoints.
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private String base;
    private MainActivity main;

    @Before
    public void setUp() {
        base = TranslationServer.start();
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String translate(String from, String to, Supplier<String> result) throws InterruptedException {
        List<String> codes = new ArrayList<>(GetServices.getLanguageListNames(main).values());
        ((Spinner) main.findViewById(R.id.select_language)).setSelection(codes.indexOf(from));
        ((Spinner) main.findViewById(R.id.final_language)).setSelection(codes.indexOf(to) - 1);
        shadowOf(getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.voiceInput)).setText("The house is big.");
        main.findViewById(R.id.btnTranslate).performClick();
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    private String output() {
        String s = ((TextView) main.findViewById(R.id.voiceOutput)).getText().toString();
        return s.isEmpty() ? null : s;
    }

    @Test
    public void typedTextComesBackFromTheCloudForm() throws Exception {
        // The cloud form gives the text as is; the keyless form would end each segment with "\n".
        assertEquals("La casa es grande.", translate("en", "es", this::output));
    }

    @Test
    public void failingCloudFormFallsBackToTheKeylessForm() throws Exception {
        Constrent.CloudTranslationUrl = base + "/dead";
        assertEquals("La casa es grande.\n", translate("en", "es", this::output));
    }

    @Test
    public void uninstalledPairShowsOops() throws Exception {
        assertEquals(main.getString(R.string.oops_1), translate("en", "fr", ShadowToast::getTextOfLatestToast));
    }
}
