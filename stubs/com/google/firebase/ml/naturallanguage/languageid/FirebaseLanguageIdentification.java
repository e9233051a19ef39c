// Stand-in for Firebase ML's language identification, because Firebase ML needs Google Play
// services: hands on to optimaize's language-detector (built-in profiles) off the main thread;
// a single "und" when it can't tell.
package com.google.firebase.ml.naturallanguage.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.util.ArrayList;
import java.util.List;

public class FirebaseLanguageIdentification {
    private static LanguageDetector detector;

    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
        TaskCompletionSource<List<IdentifiedLanguage>> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                synchronized (FirebaseLanguageIdentification.class) {
                    if (detector == null) detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                            .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
                }
                List<IdentifiedLanguage> languages = new ArrayList<>();
                for (DetectedLanguage language : detector.getProbabilities(text)) {
                    languages.add(new IdentifiedLanguage(language.getLocale().getLanguage(), (float) language.getProbability()));
                }
                if (languages.isEmpty()) languages.add(new IdentifiedLanguage("und", 1f));
                source.setResult(languages);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }
}
