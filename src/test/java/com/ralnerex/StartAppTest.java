package com.ralnerex;

import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.ralnerex.stub.TranslationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: `mvn -q test -Dtest=StartAppTest` launches MainActivity against the translation stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void mainActivityStartsWithItsLanguages() {
        String base = TranslationServer.start();
        Constrent.CloudTranslationUrl = base + "/language/translate/v2";
        Constrent.FreeTranslationUrl = base + "/translate_a/single";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner from = main.findViewById(R.id.select_language), to = main.findViewById(R.id.final_language);
        assertTrue(from.getCount() > 100 && to.getCount() == from.getCount() - 1);
        System.out.println("MainActivity is up: " + from.getCount() + " source languages, from "
                + from.getSelectedItem() + " to " + to.getSelectedItem() + ", translations from " + base);
    }
}
