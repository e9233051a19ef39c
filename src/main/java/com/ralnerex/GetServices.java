/*
 * Static helpers shared by the screens and services. They cover two stores: a private settings
 * file for flags and the favorites set, and a one-table SQLite database that the floating icon
 * reads with its own context too. They also cover the language list and device-locale mapping,
 * connectivity and accessibility checks, short messages, and banner and interstitial ads. The
 * three public counters are process-wide state that screens bump to pace ads; initCounters zeroes
 * them all, and a requested interstitial show calls it. Every method takes its context per call
 * and keeps none.
 */
package com.ralnerex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * The app's shared helpers: ad pacing counters, settings, a small database store, languages and ads.
 */
public class GetServices {

    /**
     * Static, so shared by every screen and service in the process and lost with it; the tests set
     * and read them directly.
     */
    public static int count = 0, countPages = 0, countWebPageAndCamera = 0;
    /**
     * Hands captured text from a capture screen back to the main screen. PureWebTranslation writes
     * the page text here, and an empty string means nothing was found.
     */
    public static String textFromPicture = "";

    /**
     * Codes of the language list; code i is named by R.string.trans_lang_(i + 1).
     */
    private static final String[] CODES = ("auto af sq am ar hy az eu be bn bs bg ca ceb zh-CN zh-TW co hr cs da nl"
            + " en eo et fi fr fy gl ka de el gu ht ha haw iw hi hmn hu is ig id ga it ja jv kn kk km ko ku ky lo"
            + " la lv lt lb mk mg ms ml mt mi mr mn my ne no ny or ps fa pl pt pa ro ru sm gd sr st sn sd si sk sl"
            + " so es su sw sv tl tg ta tt te th tr tk uk ur ug uz vi cy xh yi yo zu").split(" ");

    /**
     * Zeroes all three together, so one interstitial restarts every pacing count, not just the one
     * that triggered it.
     */
    public static void initCounters() {
        count = 0;
        countPages = 0;
        countWebPageAndCamera = 0;
    }

    /**
     * Every settings helper uses this one private file, so keys such as firstRun, favorites,
     * isNoRating and isYesRating share one namespace with saveObject's keys.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void saveObject(Context context, String key, String value) {
        // apply writes to disk later but updates the in-memory values at once, so a following
        // getObject in the same process already sees the value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getObject(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static SQLiteDatabase database(Context context) {
        // A new helper is built and the database opened on every call. With the version fixed at
        // 1, onUpgrade never runs and the table is always the one onCreate made.
        return new SQLiteOpenHelper(context, "store.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                // name is the primary key, so each key holds at most one row.
                db.execSQL("CREATE TABLE store (name TEXT PRIMARY KEY, value TEXT)");
            }
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
    }

    public static void saveObjectDatabase(Context context, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        // try-with-resources closes the database after each single write.
        try (SQLiteDatabase db = database(context)) {
            // CONFLICT_REPLACE turns a second save under the same name into an overwrite: saving
            // tl as es and then fr leaves one row holding fr.
            db.insertWithOnConflict("store", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static String getObjectDatabase(Context context, String key, String defaultValue) {
        try (SQLiteDatabase db = database(context);
             Cursor cursor = db.rawQuery("SELECT value FROM store WHERE name = ?", new String[]{key})) {
            // The primary key allows at most one match. No row gives defaultValue, while a row
            // holding SQL NULL gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        }
    }

    public static boolean hasClosedSihr(Context context) {
        // Only the exact text YES counts; a missing row defaults to NO, so the icon counts as not
        // closed until YES is stored.
        return "YES".equals(getObjectDatabase(context, "hasClosedSihr", "NO"));
    }

    public static Set<String> getFavoriteList(Context context) {
        // Copied because the set from getStringSet must not be modified, so callers get their own
        // set to change and pass back to saveFavoriteList.
        return new HashSet<>(prefs(context).getStringSet("favorites", new HashSet<String>()));
    }

    public static void saveFavoriteList(Context context, Set<String> favorites) {
        // Replaces the whole stored set; an empty set removes every favorite.
        prefs(context).edit().putStringSet("favorites", favorites).apply();
    }

    public static boolean getIsRating(Context context) {
        // Either answer counts, so the rating offer ends after a no just as after a yes.
        return prefs(context).getBoolean("isNoRating", false) || prefs(context).getBoolean("isYesRating", false);
    }

    public static void setIsNoRating(Context context, boolean value) {
        prefs(context).edit().putBoolean("isNoRating", value).apply();
    }

    public static void setIsYesRating(Context context, boolean value) {
        prefs(context).edit().putBoolean("isYesRating", value).apply();
    }

    public static boolean checkIfAccessibilityEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting lists enabled services as package/class entries, such as
        // com.ralnerex/com.ralnerex.MagicTranslateService; a null setting means none is enabled.
        return enabled != null && enabled.contains(context.getPackageName() + "/" + MagicTranslateService.class.getName());
    }

    public static boolean GetNetworkStatus(Context context) {
        // No active network gives null, which counts as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void ShowToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void ShowsnackBar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Language name to code, "auto" first, in the order of CODES.
     */
    public static LinkedHashMap<String, String> getLanguageListNames(Context context) {
        // Insertion order is kept, so lists built from the map follow CODES with auto first.
        LinkedHashMap<String, String> languages = new LinkedHashMap<>();
        for (int i = 0; i < CODES.length; i++)
            languages.put(context.getString(context.getResources().getIdentifier("trans_lang_" + (i + 1), "string", context.getPackageName())), CODES[i]);
        return languages;
    }

    private static Locale deviceLocale() {
        // System resources carry the device's own setting, not a locale applied to the app's
        // resources, which is what changeTheLangage compares against.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * The device's language as a code of the language list.
     */
    public static String getDeviseLocale() {
        // Device codes that differ from the list's codes are mapped; any other code passes through
        // unchanged, even if CODES lacks it.
        String language = deviceLocale().getLanguage();
        switch (language) {
            // Chinese needs the country to pick the entry: a TW device gives zh-TW, and every
            // other zh device gives zh-CN.
            case "zh": return "TW".equals(deviceLocale().getCountry()) ? "zh-TW" : "zh-CN";
            case "he": return "iw";
            case "in": return "id";
            case "ji": return "yi";
            case "fil": return "tl";
            case "nb": return "no";
            default: return language;
        }
    }

    /**
     * The device's language code, as R.string.current_language holds it.
     */
    public static String getTransformedDeviseLocal() {
        // No mapping here, so a zh-TW device gives zh, while getDeviseLocale gives zh-TW.
        return deviceLocale().getLanguage();
    }

    /**
     * Applies the device's locale to the activity's resources and restarts it, unless they carry it
     * already: then the app has no translation for that language and a restart would loop.
     */
    public static void changeTheLangage(Activity activity, Class<?> activityClass) {
        Resources resources = activity.getResources();
        // Copied so the activity's configuration is not changed in place before the comparison.
        Configuration config = new Configuration(resources.getConfiguration());
        // Compares the whole Locale, country included, so fr-CA resources on an fr-FR device still
        // cause a restart.
        if (config.getLocales().get(0).equals(deviceLocale())) return;
        config.setLocale(deviceLocale());
        // Once updated, the next call finds both locales equal and returns early; GetServicesTest
        // checks this with a second call.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        // The fresh instance is started before this one finishes.
        activity.startActivity(new Intent(activity, activityClass));
        activity.finish();
    }

    /**
     * Puts the banner into the activity's banner_container and loads it when load is true.
     */
    public static void loadBanner(Context context, LevelPlayBannerAdView banner, boolean load) {
        // A null banner, as before ads are set up, is ignored.
        if (banner == null) return;
        // Added only when detached, so repeated calls don't add it twice. context must be an
        // Activity whose layout has banner_container, or the cast or addView throws.
        if (banner.getParent() == null)
            ((ViewGroup) ((Activity) context).findViewById(R.id.banner_container)).addView(banner);
        // With load false the banner is only put back and keeps whatever ad it already holds.
        if (load) banner.loadAd();
    }

    public static void destroyBanner(LevelPlayBannerAdView banner) {
        if (banner == null) return;
        // Only detaches it; the same banner object can be put back by loadBanner, as AdPacingTest
        // checks.
        if (banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
    }

    /**
     * Loads the interstitial for the placement. With show, it is shown once loaded and the ad
     * counters start again; a failed load is retried up to retries times.
     */
    public static void loadMediationPopup(final Context context, final LevelPlayInterstitialAd ad, final boolean show,
                                          final int retries, final String placement) {
        // Each call sets a new listener, replacing the one from any earlier call on the same ad
        // object.
        if (ad == null) return;
        ad.setListener(new LevelPlayInterstitialAdListener() {
            @Override public void onAdLoaded(LevelPlayAdInfo info) {
                if (show) {
                    // context must be an Activity here.
                    ad.showAd((Activity) context, placement);
                    // Counters reset when the show is requested, not when the ad appears;
                    // onAdDisplayed does nothing.
                    initCounters();
                }
            }
            @Override public void onAdLoadFailed(LevelPlayAdError error) {
                // Each retry re-enters with one fewer: retries 2 allows three load attempts in
                // all, and 0 gives up after the first failure.
                if (retries > 0) loadMediationPopup(context, ad, show, retries - 1, placement);
            }
            @Override public void onAdDisplayed(LevelPlayAdInfo info) {}
        });
        // The listener is set before loading so no load callback can come first.
        ad.loadAd();
    }
}
