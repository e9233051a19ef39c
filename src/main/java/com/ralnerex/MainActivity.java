/*
 * Runs the app's main translation screen, turning typed, spoken or imported text into a
 * translation and offering speech, copy, share and favorites on the result. Text goes to
 * GetTranslatedDataCloud, and any failure there falls back to the free endpoint in
 * GetTranslatedData; both fill mOutput and resize the two panels. The language spinners share one
 * code list, mLaunguageList, and the chosen codes live in static fields saved through GetServices.
 * Interstitials and banners come from the LevelPlay SDK, which starts on a background thread in
 * onCreate, and are paced by counters kept in GetServices. Notification, overlay and accessibility
 * permissions are each requested through their own dialogs and settings screens.
 */
package com.ralnerex;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity. It implements TextToSpeech.OnInitListener, so the engine created in onCreate
 * reports back to onInit once it is ready.
 */
public class MainActivity extends AppCompatActivity	implements
		TextToSpeech.OnInitListener {
	/**
	 * Request code that lets onActivityResult pick out the speech recognizer's result.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;
	public TextView mOutput;
	private TextView sendTranslation,webTranslation;
	private SpinnerAdapter spinnerAdapter;
	private SpinnerAdapter spinnerAdapter_dest;
	ImageView  menu;
	/**
	 * Language codes in source-spinner order; the destination spinner drops entry 0, so
	 * destination position p maps to index p + 1 of this list.
	 */
	public List<String> mLaunguageList = new ArrayList<>();
	String inputTextHistory= "";
	private ImageView mSpeakBtn, imagVieSwitchLanguage, imageViewClear, imageViewWhatsApp, imageViewShare, imageViewMessager, imageViewSpeck, imageViewCopy;
	private ImageButton favoritesBtn;
	public Spinner mSelectLanguage;
	public Spinner mFinalLanguage;

	/**
	 * Static flag that is true between onStart and onStop.
	 */
	static boolean active;
	private TextToSpeech tts;
	private ArrayAdapter<String> dataAdapter;
	public Context context;
	public Activity activity;
	private Button mTranslate,share_now;
	private RelativeLayout linear_cont, relative_cont;
	private EditText mVoiceInputTv;
	private ProgressBar progressBar;
	/**
	 * Holds the translated text while a response is parsed; it is reset to empty at the start of
	 * each successful response.
	 */
	private String TextMearge = "";
	private LinearLayout contentView,progressWhileTranslating,mainView;
	public NestedScrollView nestedScrollView;
	private ImageView loveBtn;
	/**
	 * Tracks whether the soft keyboard is open, as measured by the global layout listener in
	 * onCreate; it works together with functionCalled.
	 */
	private boolean isKeyBoardOpen = false;
	private boolean isShowDialog = false;
	/**
	 * When this equals 1, showPopup records the day and time of the shown ad and sets it back to
	 * 0.
	 */
	int mainLoaderAds = 0;
	/**
	 * Static reference, assigned in onCreate, to the view whose click starts the
	 * floating-translation permission flow.
	 */
	static TextView magicTranslation;
	PermissionBottomSheet sheet;
	Dialog shareDialog ;
	Dialog dialogPerm ;
	private boolean functionCalled = false;
	/**
	 * Source and target codes are static and loaded from the "sl" and "tl" preferences in
	 * onCreate; the spinners write them back on every selection.
	 */
	public static String mTranslationLanguage;
	public static String mLanguage = "auto";
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * onRequestPermissionsResult only handles CODE_ATTEMPT, so a refusal after a CODE_NO_ATTEMPT
	 * request does not reopen the soft dialog.
	 */
	final int CODE_ATTEMPT = 70;
	final int CODE_NO_ATTEMPT = 71;
	/**
	 * Shared by the overlay screen and the accessibility settings screen; onActivityResult only
	 * re-checks the overlay permission for this code.
	 */
	public static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;
	public final static int  ACCESSIBLE_PERMISSION = 124;

	/**
	 * Current state of the two grants, passed to PermissionBottomSheet as arguments.
	 */
	boolean overlayActive = true,accessibilityActive = true;
	Handler handler ;
	ConstraintLayout imGuide1;
	LinearLayout imGuide2;
	Dialog dialogSihrOffer;
	/**
	 * Language tag handed to the speech recognizer; it is loaded from the "voiceLang" preference
	 * or derived in guideBeforeVoiceInput.
	 */
	public static String voiceLang;
	/**
	 * Both ad objects stay null until mediationSDKInit reports success.
	 */
	LevelPlayBannerAdView levelPlayBanner;
	LevelPlayInterstitialAd mInterstitialAd;
	Thread initAdsthread;

	/**
	 * Opens the system accessibility settings as a task that leaves no history and no recents
	 * entry; a toast reports when no screen can handle the intent.
	 */
	private void askForSystemAccessibility() {
		try {
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION);

		} catch (Exception e) {
			Toast.makeText(context, getString(R.string.oops_1), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the overlay permission screen for this package only while drawing over other apps is
	 * still denied; if it is already granted, nothing happens.
	 */
	private void askForSystemOverlayPermission() {
		 try {
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION);
			}
		}catch (Exception e){
			Toast.makeText(context, getString(R.string.oops_1), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the notification permission flow two seconds after launch, but only when the
	 * permission is missing and the device runs Android 13 or later.
	 */
	@SuppressLint("InlinedApi")
	private void checkSoftNotificationPermission() {
		if (hasPermissions(context , getPermissionsByType())) return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// With no rationale to show (a first request, or a permanent refusal), the
					// system prompt is tried; its result comes back to onRequestPermissionsResult
					// under CODE_ATTEMPT.
					if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)){
						handlePushNotificationPermission(CODE_ATTEMPT);
					}else {
						ShowSoftPermissionDialog();
					}
				}catch (Exception ignored){}
			}
		}, 2 * 1000L);
	}

	/**
	 * Shows a dialog for choosing the speech language, then starts voice input from its button.
	 */
	private void guideBeforeVoiceInput() {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.voice_language_choice);
			Spinner voiceLanguage = dialog.findViewById(R.id.voice_language);
			voiceLanguage.setAdapter(spinnerAdapter_dest);

			// The saved voice language wins; without one, the device locale is used when the
			// source is "auto", and the source language otherwise.
			voiceLang = GetServices.getObject(context,"voiceLang",null);
			if (voiceLang == null){
				if (mLanguage.compareToIgnoreCase("auto") == 0 )
					voiceLang = GetServices.getDeviseLocale();
				else
					voiceLang = mLanguage;
			}
			// The dialog spinner shares spinnerAdapter_dest, so the item is found by the code's
			// position in that adapter's items.
			voiceLanguage.setSelection(spinnerAdapter_dest.getItems().indexOf(voiceLang));
			voiceLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
					if (mLaunguageList.size() != 0){
						// The dialog spinner uses destination positions, hence the same p + 1
						// offset into mLaunguageList as the target spinner.
						String lang  = mLaunguageList.get(position + 1);
						if (!lang.equals("")){
							voiceLang = lang;
							GetServices.saveObject(context,"voiceLang",voiceLang );
						}
					}
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}

			});

			// Recognition starts before the dialog closes; the recognized text is handled in
			// onActivityResult under REQ_CODE_SPEECH_INPUT.
			Button showVoiceInput = dialog.findViewById(R.id.showVoiceInput);
			showVoiceInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startVoiceInput();
					dialog.dismiss();
				}
			});
			dialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Checks if the application has all the given permissions.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		// With a null context or a null permission array the loop is skipped and the method
		// reports true; an empty array also returns true.
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rebuilds both spinner adapters from GetServices.getLanguageListNames, reading names and
	 * codes as parallel lists, and reselects the current source and target.
	 */
	public void fillLanguageSpinners(List<String> supportedLanguagesNames, List<String> supportedLanguagesCodes,   String languagePreference) {
		List<String> names = new ArrayList<>(GetServices.getLanguageListNames(context).keySet());
		List<String> codes = new ArrayList<>(GetServices.getLanguageListNames(context).values());

		List <String> namesDes = new ArrayList<>(GetServices.getLanguageListNames(context).keySet());
		List <String> codesDes = new ArrayList<>(GetServices.getLanguageListNames(context).values());

		// The destination list loses its first entry, which shifts every destination index down by
		// one relative to mLaunguageList.
		namesDes.remove(0);
		codesDes.remove(0);
		// Resets the shared code list so that spinner positions map onto it again.
		mLaunguageList = codes;
		spinnerAdapter = new SpinnerAdapter(this, names, codes);
		spinnerAdapter_dest = new SpinnerAdapter(this, namesDes, codesDes);

		// Adapters are attached only when the list has entries; the selections below run either
		// way.
		if (names.size()!= 0){
			mSelectLanguage.setAdapter(spinnerAdapter);
			mFinalLanguage.setAdapter(spinnerAdapter_dest);
		}

		mSelectLanguage.setSelection(codes.indexOf(mLanguage));
		mFinalLanguage.setSelection(codesDes.indexOf(mTranslationLanguage));

	}
	void checkAndStartService()
	{
		try {
			// The floating service starts only when both the accessibility service and the overlay
			// permission are active.
			if (GetServices.checkIfAccessibilityEnabled(context) && Settings.canDrawOverlays(this)){
				Intent intent = new Intent(MainActivity.this, FloatingIconService.class);
				startService(intent);
			}
		}catch (Exception e){}
	}

	@SuppressLint("SetTextI18n")
	public void GetTranslatedData(final String Text, final String From, final String To,final Boolean withAds) {
		mVoiceInputTv.setTextSize(18);
		mOutput.setTextSize(18);
		relative_cont.setBackgroundColor(Color.WHITE);
		relative_cont.setBackgroundResource(R.drawable.bg_round_corner);
		sendTranslation.setVisibility(View.VISIBLE);

		// Without a network the request is skipped and a toast is shown instead.
		if (GetServices.GetNetworkStatus(context)) {
			String parsetext = null;
			try {
				// Percent-encodes the text so it can sit in the query string q.
				parsetext = URLEncoder.encode(Text, "UTF-8");
				URLDecoder.decode(parsetext, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// From and To go into sl and tl as given, so "auto" reaches the endpoint unchanged.
			final String url = Constrent.FreeTranslationUrl + "?client=gtx"
					+ "&sl=" + From + "&tl=" + To + "&dt=t&q=" + parsetext;

			try {
				URLEncoder.encode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(60000);
			client.setURLEncodingEnabled(true);
			client.get(context,  url ,  null , "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode,Header[] headers,String responseString, Throwable throwable) {
					progressBar.setVisibility(View.GONE);
					GetServices.ShowToast(context, getString(R.string.oops_1));

				}
				@Override
				public void onFailure(int statusCode,Header[] headers,Throwable throwable, JSONArray errorResponse) {
					progressBar.setVisibility(View.GONE);
					GetServices.ShowToast(context, getString(R.string.oops_1));
				}
				@Override
				public void onSuccess(int statusCode,Header[] headers, JSONArray response) {

					TextMearge = "";
					mOutput.setText(TextMearge);
					try {
						// The body is an array whose element 0 holds segments, and each segment's
						// element 0 is translated text.
						JSONArray segments = response.getJSONArray(0);
						for (int i = 0; i < segments.length(); i++) {
							JSONArray segment = segments.getJSONArray(i);

							TextMearge += segment.getString(0);
							// Each segment ends with a newline; for example "Hi." and "Bye."
							// become "Hi.\nBye.\n", while a segment that already ends in "\n" gets
							// no second one.
							if (!TextMearge.endsWith("\n"))
								TextMearge += "\n";
						}



						mOutput.setText(TextMearge);
						// Runs the weekly share-prompt check after each successful translation.
						checkOpenShareDialog();
						try {
							adaptRelatLayouts(0.5f,0.9f);
							progressBar.setVisibility(View.GONE);
						} catch (Exception e) { }

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Toast.makeText(context,getString(R.string.por_fabor_1),Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("SetTextI18n")
	public void GetTranslatedDataCloud(final String Text, final String From, final String To, Boolean withAds) {
		mVoiceInputTv.setTextSize(18);
		mOutput.setTextSize(18);


		// Interstitial pacing: at count 3 an ad is preloaded and count rises to 4; at 4 or more
		// showPopup runs and count is left as is, so the next call tries again until the counters
		// are reset. For example, calls starting from 0 raise count through 1, 2, 3 and 4, and the
		// fifth call shows the ad.
		if (withAds){
			if (GetServices.count == 3) {
				GetServices.loadMediationPopup(context, mInterstitialAd, false, 0, "DefaultInterstitial");
			}
			if (GetServices.count >= 4) {
				showPopup();
			}else {
				GetServices.count++;
			}
		}
		relative_cont.setBackgroundColor(Color.WHITE);
		relative_cont.setBackgroundResource(R.drawable.bg_round_corner);
		sendTranslation.setVisibility(View.VISIBLE);

		if (GetServices.GetNetworkStatus(context))
		{
			String parsetext = null;
			try {
				// Trims whitespace so padding is not sent for translation.
				parsetext    = Text.trim();
			} catch (Exception ignored){}
			JSONObject data = new JSONObject();
			try {
				data.put("q", parsetext);
				// "source" is left out for "auto" or null, so the service detects the language
				// itself.
				if (From != null && From.compareToIgnoreCase("auto") != 0)
					data.put("source",From);
				data.put("target",To);
				data.put("format","text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The body is sent as UTF-8 JSON so that non-Latin text survives.
			StringEntity stringEntity = new StringEntity(data.toString(), "UTF-8");
			stringEntity.setContentEncoding("UTF-8");
			stringEntity.setContentType("application/json; charset=UTF-8");
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(60000);
			client.setURLEncodingEnabled(true);
			client.post(context,
					Constrent.CloudTranslationUrl + "?key=YOUR_API_KEY",
					stringEntity, "application/json", new JsonHttpResponseHandler(){
						@Override
						public void onFailure(int statusCode,Header[] headers,String responseString, Throwable throwable) {
							System.out.println("eeeeeeeeeeeeee uuuuuu 3");
							System.out.println(responseString);
							GetTranslatedData(Text,From,To,withAds);
						}
						@Override
						public void onFailure(int statusCode,Header[] headers,Throwable throwable, JSONArray errorResponse) {
							System.out.println("eeeeeeeeeeeeee uuuuuu 2");
							GetTranslatedData(Text,From,To,withAds);
						}
						@Override
						public void onFailure(int statusCode,Header[] headers,Throwable throwable, JSONObject errorResponse) {
							System.out.println("eeeeeeeeeeeeee uuuuuu 4");
							GetTranslatedData(Text,From,To,withAds);
						}
						@Override
						public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
							TextMearge = "";
							mOutput.setText(TextMearge);
							try {
								System.out.println("eeeeeeeeeeeeee uuuuuu 0");
								// Takes the first entry of data.translations; any missing key
								// throws JSONException and goes to the fallback below.
								TextMearge = response.getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
								mOutput.setText(TextMearge);
								checkOpenShareDialog();
								adaptRelatLayouts(0.5f,0.9f);
								progressBar.setVisibility(View.GONE);

							} catch (JSONException e) {
								e.printStackTrace();
								System.out.println("eeeeeeeeeeeeee uuuuuu 1");
								GetTranslatedData(Text,From,To,withAds);
							}
						}
					});
		}
		else {
			Toast.makeText(context, getString(R.string.por_fabor_1), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Returns true only when the app was installed at least 3 days ago, no loader ad was recorded
	 * today, and the last recorded ad is more than 4 days old; any exception returns false.
	 */
	public boolean isShowLoader() {
		try {
			Calendar calendar = Calendar.getInstance();
			PackageInfo pkgInfo =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			long installTime = pkgInfo.firstInstallTime;

			Calendar c2 = Calendar.getInstance();
			c2.setTime(new Date(installTime));
			c2.add(Calendar.DATE, 3);
			// For example, an install 2 days ago gives now < install + 3 days, so the method
			// returns false.
			if (calendar.compareTo(c2) < 0) return false;

			// The default -1 never matches a day of the year (1 to 366), so with nothing saved
			// this check passes.
			int ad_day_year = Integer.valueOf(GetServices.getObject(context, "ad_day_year", "-1"));
			if (ad_day_year == calendar.get(Calendar.DAY_OF_YEAR)) return false;

			// The default -1 means a time near the epoch, so with nothing saved the 4-day test
			// below returns true.
			long last_time_ad = Long.valueOf(GetServices.getObject(context, "last_time_ad", "-1"));

			Calendar c3 = Calendar.getInstance();
			c3.setTime(new Date(last_time_ad));
			c3.add(Calendar.DATE, 4);

			if (calendar.compareTo(c3) > 0) return true;


		}catch (Exception e){ e.printStackTrace(); }
		return false;
	}

	/**
	 * Soft pre-prompt that explains why notifications are wanted before the system prompt or the
	 * settings screen is used.
	 */
	public void ShowSoftPermissionDialog (){
		try {

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.soft_permission_notif_dialog);
			Button btnLater = dialog.findViewById(R.id.btnLater);
			Button btnYessetReating = dialog.findViewById(R.id.btnYessetReating);

			btnLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			btnYessetReating.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// If a rationale can be shown, the system prompt can still appear, so it
						// is requested with CODE_NO_ATTEMPT; otherwise only the app's notification
						// settings can grant it.
						if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
							handlePushNotificationPermission(CODE_NO_ATTEMPT);

						} else {
							openNotificationSetting();
						}
					} catch (Exception ignored) {}
					dialog.dismiss();
				}
			});

			dialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Rating dialog, shown at most once per activity instance (isShowDialog) and never once a
	 * rating choice is stored.
	 */
	public void Show_AlertDialog() {
		try {
			if (!GetServices.getIsRating(context) && !isShowDialog) {
					isShowDialog = true;

					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.setCanceledOnTouchOutside(true);
					dialog.setContentView(R.layout.rating_dialog);
					Button btnNosetReating1 = dialog.findViewById(R.id.btnNosetReating1);
					Button btnnosetReating2 = dialog.findViewById(R.id.btnNosetReating2);
					Button btnYessetReating3 = dialog.findViewById(R.id.btnYessetReating3);
					Button btnYessetReating4 = dialog.findViewById(R.id.btnYessetReating4);
					Button btnYessetReating5 = dialog.findViewById(R.id.btnYessetReating5);

					// The two lowest choices only store the "no rating" flag and close the dialog.
					btnNosetReating1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GetServices.setIsNoRating(getApplicationContext(), true);
							dialog.dismiss();
						}
					});
					btnnosetReating2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GetServices.setIsNoRating(getApplicationContext(), true);
							dialog.dismiss();

						}
					});
					// The third choice stores "no rating" but still opens the store page; the
					// dialog closes only if startActivity succeeds.
					btnYessetReating3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								GetServices.setIsNoRating(getApplicationContext(), true);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(Constrent.AppUrl));
								startActivity(intent);

								dialog.dismiss();
							}catch (Exception e){}

						}
					});
					// The two highest choices store "yes rating" and open the store page.
					btnYessetReating4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								GetServices.setIsYesRating(getApplicationContext(), true);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(Constrent.AppUrl));
								startActivity(intent);

								dialog.dismiss();
							}catch (Exception e){}

						}
					});
					btnYessetReating5.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								GetServices.setIsYesRating(getApplicationContext(), true);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(Constrent.AppUrl));
								startActivity(intent);

								dialog.dismiss();
							}catch (Exception e){}

						}
					});
					dialog.show();
			}
		}catch (Exception E){ }
	}

	/**
	 * Works out whether the overlay and accessibility grants are both active; if so, it shakes the
	 * floating view, and otherwise it shows a bottom sheet listing what is missing.
	 */
	public void Show_AlertPermission() {
		try {

			System.out.println("eeeeeeeeeeee 1");

			System.out.println("eeeeeeeeeeee 2");

			// Touches the floating service's view; if the service instance or its view is not
			// there, the exception sets overlayActive to false.
			try {
				overlayActive = true;
				FloatingIconService.getInstance().sihrTranslation.setRight(120);
			}catch (Exception e){
				overlayActive = false;
			}

			System.out.println("eeeeeeeeeeee 3");

			// The final overlay state comes from Settings.canDrawOverlays.
			if (!Settings.canDrawOverlays(this)) {
				overlayActive = false;
			}else if( Settings.canDrawOverlays(this)){
				overlayActive = true;
			}

			accessibilityActive = true;
			if (!GetServices.checkIfAccessibilityEnabled(context)){
				System.out.println("eeeeeeeeeeee no access");
				accessibilityActive = false;
			}

			System.out.println("eeeeeeeeeeee 6");

			// With both grants active, "first_use_at_sihr" is reset to "-1" and the floating
			// service's view is shaken to draw attention to it.
			if (overlayActive && accessibilityActive){
				GetServices.saveObject(context,"first_use_at_sihr","-1");
				shakeThis(FloatingIconService.getInstance().sihrTranslation,50,10);
			}else {

				System.out.println("eeeeeeeeeeee 666666");

				Bundle bundle = new Bundle();
				bundle.putBoolean("overlayActive",overlayActive);
				bundle.putBoolean("accessibilityActive",accessibilityActive);
				// Any earlier sheet is dismissed first so the sheets do not stack.
				if (sheet != null) {
					try {
						sheet.dismiss();
					} catch (Exception ignored){}
				}
				sheet  = new PermissionBottomSheet();
				sheet.setArguments(bundle);
				// When the sheet reports back, the whole check runs again with fresh grant states.
				sheet.setBottomSheetListener(s -> {
					Show_AlertPermission();
				});


				sheet.show(getSupportFragmentManager(), "PermissionBottomSheet");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Sets the vertical weights of the input container (linear_cont) and the output container
	 * (relative_cont); heights are 0 so the weights decide the split.
	 */
	void adaptRelatLayouts(float layHeigh, float linearHeigh){
		try {

			// A 5 dp side margin converted to pixels, for example 10 px on a screen with density
			// 2.0.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, layHeigh);
			param1.setMargins(margin, 0, margin, 0);
			linear_cont.setLayoutParams(param1);
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, linearHeigh);
			param2.setMargins(margin, 0, margin, 0);
			relative_cont.setLayoutParams(param2);
		}catch (Exception e){ e.printStackTrace();}
	}
	/**
	 * Speaks the translation in the target language at a slower rate; an empty output does
	 * nothing.
	 */
	private void speechOutput() {
		if (!TextUtils.isEmpty(mOutput.getText().toString())) {
			String textstr = mOutput.getText().toString().trim();
			// Only the part before "-" is matched, so "zh-CN" picks the first available locale
			// whose language is "zh"; with no match the TTS language stays as it was.
			Locale locale = getLocalByString(mTranslationLanguage);
			if (locale != null)
				try {
					tts.setLanguage(locale);
				}catch (Exception e){ }
			// QUEUE_FLUSH cuts off anything still being spoken.
			tts.setSpeechRate(0.6F);
			tts.speak(textstr, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Asks the recognizer for its supported languages, then starts free-form recognition in
	 * voiceLang.
	 */
	private void startVoiceInput() {
		// The ordered broadcast result is delivered to LanguageDetailsChecker, which can rebuild
		// the spinners.
		Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(this);
		if (detailsIntent != null)
			sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
		Intent intent = new Intent(	RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,voiceLang);

		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.dime_la_1));
		// If no activity handles speech recognition, the store page of a search app that provides
		// it is opened instead.
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (Exception e) {
			startActivity(new Intent(Intent. ACTION_VIEW ,
					Uri. parse (
							"https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox" )));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The buttons that open other screens take the banner out first. Results coming back here
		// reload it and the interstitial.
		GetServices.destroyBanner(levelPlayBanner);
		GetServices.loadBanner(context,levelPlayBanner,true);
		GetServices.loadMediationPopup(context, mInterstitialAd, false, 0, "DefaultInterstitial");
		
		switch (requestCode) {
			case DRAW_OVER_OTHER_APP_PERMISSION: {
				if (!Settings.canDrawOverlays(this)) {
					Toast.makeText(context, getString(R.string.apear_on_top_not_activated), Toast.LENGTH_LONG).show();
				}
				return;
			}
			// Item 0 of EXTRA_RESULTS is the recognizer's top match.
			case REQ_CODE_SPEECH_INPUT: {
				if (resultCode == RESULT_OK && null != data) {
					ArrayList<String> result = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS);
					mVoiceInputTv.setText(result.get(0));
					GetTranslatedDataCloud(result.get(0), mLanguage, mTranslationLanguage, true);
				}
				break;
			}

			// Result of the web-page and camera screens, which were started with request code 33.
			case 33:

				mVoiceInputTv.setTextSize(18);
				mOutput.setTextSize(18);
				// The source returns to "auto", since text taken from a page or picture can be in
				// any language.
				mLanguage = "auto";
				fillLanguageSpinners(null, null, "auto");
				// GetServices.textFromPicture carries the captured text; it is cleared after use
				// so the same text is not translated twice.
				if (GetServices.textFromPicture.compareToIgnoreCase("") != 0) {
					mVoiceInputTv.setText(GetServices.textFromPicture);
					// Setting count to 15 meets the count >= 4 test in GetTranslatedDataCloud, so
					// this translation shows the interstitial.
					if (GetServices.countWebPageAndCamera >= 3)
					GetServices.count = 15;
					// Runs the translate button's handler, which holds the empty-text and keyboard
					// checks.
					mTranslate.performClick();
					GetServices.textFromPicture = "";
				}
				break;

		}
		
	}

	/**
	 * Looks up the platform's status_bar_height dimension in pixels, returning 0 when it is
	 * missing or the lookup fails.
	 */
	int getStatusHeight() {
		int result = 0;
		try {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns the first available locale whose language equals the part of code before "-", or
	 * null; code must not be null.
	 */
	public Locale getLocalByString(String code) {
		Locale locale = null;
		String codeArr [] = code.split("-");
		for (Locale loc : Locale.getAvailableLocales()) {
			if (   loc.getLanguage().compareToIgnoreCase( codeArr[0]  )  == 0){
				locale = loc ;
				break;
			}
		}
		return locale;
	}

	/**
	 * The first back press shows the rating dialog and arms exit; a second press exits. Users who
	 * have already rated exit on the first press.
	 */
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce || GetServices.getIsRating(this)) {
			super.onBackPressed();
			this.finish();
		}else{
			doubleBackToExitPressedOnce = true;
			try {
				// The rating dialog is only shown while the activity is not finishing.
				if (!((AppCompatActivity) context).isFinishing())
					Show_AlertDialog();
			}catch (Exception e){}
		}
	}


	/**
	 * Wires every view and handler, restores languages, starts ad setup, and acts on the launch
	 * intent's extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		com.app.ui.Splash.Activity.isFirstRun(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// context and activity must be set before any helper below that uses them.
		context = this;
		activity = this ;

		// Listens for changes to the enabled accessibility services; onDestroy unregisters this
		// observer.
		registerAccessibilityObserver();
		String transformedDeviseLocal = GetServices.getTransformedDeviseLocal();
		// If the string resources' language differs from the device locale,
		// GetServices.changeTheLangage is called for this activity.
		if (getString(R.string.current_language).compareToIgnoreCase(transformedDeviseLocal) != 0)
			GetServices.changeTheLangage(MainActivity.this,MainActivity.class);

		mFinalLanguage= findViewById(R.id.final_language);


		// The mediation SDK starts on a separate thread; the ad fields stay null until its success
		// callback runs.
		initAdsthread = new Thread() {
			public void run(){
				mediationSDKInit(true);
			}
		};
		initAdsthread.start();

		mainView = findViewById(R.id.mainView);
		progressWhileTranslating = findViewById(R.id.progressWhileTranslating);

		mVoiceInputTv = findViewById(R.id.voiceInput);

		webTranslation = findViewById(R.id.webTranslation);
		sendTranslation = findViewById(R.id.sendTranslation);
		try {
			Drawable drawable =  ContextCompat.getDrawable(context, R.drawable.cursorred);
			drawable.setBounds(0,0,30,30);
			sendTranslation.setCompoundDrawables(drawable,null,null,null);
		}catch (Exception ignored) {}
		// Shares the current translation as plain text through the system chooser.
		sendTranslation.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, mOutput.getText());
				startActivity(Intent.createChooser(sendIntent, ""));
			}
		});

		loveBtn = findViewById(R.id.loveBtn);
		
		favoritesBtn  = findViewById(R.id.favorites_btn);
		mSpeakBtn = findViewById(R.id.btnSpeak);
		mTranslate = findViewById(R.id.btnTranslate);
		mOutput = findViewById(R.id.voiceOutput);
		menu = findViewById(R.id.menu);
		mSelectLanguage = findViewById(R.id.select_language);
		imagVieSwitchLanguage = findViewById(R.id.imagVieSwitchLanguage);
		imageViewClear  = findViewById(R.id.imageViewClear);
		imageViewSpeck  = findViewById(R.id.imageViewSpeck);
		imageViewShare  = findViewById(R.id.imageViewShare);

		imageViewWhatsApp  = findViewById(R.id.imageViewWhatsApp);
		imageViewMessager  = findViewById(R.id.imageViewMessager);
		
		imageViewCopy = findViewById(R.id.imageViewCopy);
		contentView = findViewById(R.id.contentView);
		linear_cont = findViewById(R.id.linear_cont);    
		relative_cont = findViewById(R.id.relative_cont);
		// Tapping the input enlarges the input panel and shrinks the output panel.
		mVoiceInputTv.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				try {
					mVoiceInputTv.setTextSize(18);
					mOutput.setTextSize(18);
				} catch (Exception e) {e.printStackTrace();}
				adaptRelatLayouts(0.9f,0.5f);
			}
		});			
		// Done or Go translates, without the ad counter, only in landscape; in portrait the
		// keyboard-close listener does it. Either way the action is consumed.
		mVoiceInputTv.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				if (v.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE){
					InputMethodManager imm =
							(InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);

					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					progressBar.setVisibility(View.VISIBLE);
					GetTranslatedDataCloud(mVoiceInputTv.getText().toString(), mLanguage, mTranslationLanguage, false);
				}
				return true;
			}
			return false;
		});             
		// Tapping the output reverses the split and hides the keyboard.
		mOutput.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				adaptRelatLayouts(0.5f,0.9f);
				hideKeyboard(MainActivity.this);
			}
		});
		progressBar = findViewById(R.id.progressBar);

		// The engine reports readiness through onInit.
		tts = new TextToSpeech(MainActivity.this, this);

		mSpeakBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				guideBeforeVoiceInput();
			}
		});
		
		// Stored languages default to "auto" for the source and "en" for the target.
		mLanguage = GetServices.getObject(this, "sl", "auto");

		mTranslationLanguage = GetServices.getObject(this, "tl", "en");
		
		menu.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MenuActivity.class);
				startActivity(intent);
			}
		});
		// Saves the current pair to favorites, then opens the favorites screen; nothing happens
		// unless both texts are non-empty.
		loveBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GetServices.destroyBanner(levelPlayBanner);

				String input = mVoiceInputTv.getText().toString();
				String output = mOutput.getText().toString();
				if (input.compareToIgnoreCase("") != 0 && output.compareToIgnoreCase("") != 0 ) {

					// Existing entries are trimmed and kept in a set, so an identical new entry is
					// not stored twice.
					Set<String> s = new HashSet<>();
					for (String iterable_element : GetServices.getFavoriteList(context))
						s.add(iterable_element.trim());
					// Entry format: source prefix, input, target prefix and output, joined by
					// "@-@kam@-@"; "en-US" is stored as "en".
					s.add( (mLanguage.split("-")[0] + "@-@kam@-@" + input + "@-@kam@-@"
							+ mTranslationLanguage.split("-")[0] + "@-@kam@-@" + output ).trim() );
					GetServices.saveFavoriteList(context, s);
					Intent intent = new Intent(MainActivity.this, FavoritesActivity.class);
					startActivity(intent);
				}
			}
		});
		
		
		// Every third opening of the favorites or web screens shows a page interstitial:
		// countPages goes 0 to 1 to 2, and at 2 the popup runs and the counters reset.
		favoritesBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GetServices.destroyBanner(levelPlayBanner);
				Intent intent =new Intent(MainActivity.this,FavoritesActivity.class);
				startActivity(intent);
				if (GetServices.countPages >= 2) {
					showPopupPage();
					GetServices.initCounters();
				}else {
					GetServices.countPages++;
				}
			}
		});


		// Empty input shows a snackbar and empty language codes do nothing; otherwise the text is
		// translated.
		mTranslate.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				String input = mVoiceInputTv.getText().toString();
				if (TextUtils.isEmpty(input)) {
					GetServices.ShowsnackBar(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.texto_vacio_1));
				}else if (mLanguage.equals("") || mTranslationLanguage.equals("")) {
				}else {
					progressBar.setVisibility(View.VISIBLE);
					hideKeyboard(MainActivity.this);
					// If the keyboard is open, closing it lets the layout listener translate
					// (without the ad counter); functionCalled is cleared so that the translation
					// happens once.
					if (isKeyBoardOpen) {
						functionCalled = false;
						hideKeyboard(MainActivity.this);
					}else {
						GetTranslatedDataCloud(input, mLanguage, mTranslationLanguage, true);
					}
				}
			}
		});

		try {
			Drawable drawable =  ContextCompat.getDrawable(context, R.drawable.earth);
			drawable.setBounds(0,0,30,30);
			webTranslation.setCompoundDrawables(drawable,null,null,null);

		}catch (Exception ignored) {}
		// Opens the web translation screen with the source language prefix; its result returns as
		// request 33.
		webTranslation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GetServices.destroyBanner(levelPlayBanner);
				Intent intent =new Intent(MainActivity.this,PureWebTranslation.class);
				intent.putExtra("currentLangage", mLanguage.split("-")[0]);
				startActivityForResult(intent, 33);
				if (GetServices.countPages >= 2) {
					showPopupPage();
					GetServices.initCounters();
				}else {
					GetServices.countPages++;
				}
			}
		});


		TextView camera_picture_link = findViewById(R.id.camera_picture_link);
		try {
			Drawable drawable =  ContextCompat.getDrawable(context, R.drawable.camerasmall);
			drawable.setBounds(0,0,30,30);
			camera_picture_link.setCompoundDrawables(drawable,null,null,null);
		}catch (Exception ignored) {}
		// The camera link and the camera icon both open the capture screen and use the
		// web-and-camera ad counter.
		camera_picture_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GetServices.destroyBanner(levelPlayBanner);
				Intent intent =new Intent(MainActivity.this,WebTranslationActivity.class);
				intent.putExtra("currentLangage", mLanguage.split("-")[0]);
				startActivityForResult(intent, 33);
				showPopupAdWithCounter();
			}
		});
		
		ImageView camera_translation_icon = findViewById(R.id.camera_translation_icon);
		camera_translation_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GetServices.destroyBanner(levelPlayBanner);
				Intent intent = new Intent(MainActivity.this,WebTranslationActivity.class);
				intent.putExtra("currentLangage", mLanguage.split("-")[0]);
				startActivityForResult(intent, 33);
				showPopupAdWithCounter();
			}
		});

		// Swaps the languages and the texts. The source index i is in mLaunguageList and the
		// target index j maps to index j + 1 there.
		imagVieSwitchLanguage.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				int indexLangFrom   = mSelectLanguage.getSelectedItemPosition();
				int indexLangTo     = mFinalLanguage.getSelectedItemPosition();

				// Example with codes [auto, en, fr, de]: a source of "en" (1) and a target of "de"
				// (2) become a source of index 3 ("de") and a target of index 0 ("en"). With
				// "auto" as the source, the target keeps its position.
				if (mLaunguageList.get(indexLangFrom).compareToIgnoreCase("auto") == 0) {
					mSelectLanguage.setSelection(indexLangTo + 1);
					mFinalLanguage.setSelection(indexLangTo);
				}else {
					mSelectLanguage.setSelection(indexLangTo + 1);
					mFinalLanguage.setSelection(indexLangFrom - 1);
				}
				// The texts are blanked first and then swapped, so the input gets the old
				// translation.
				String textFrom = mOutput.getText().toString();
				String textTo = mVoiceInputTv.getText().toString();
				mOutput.setText(" ");
				mVoiceInputTv.setText(" ");
				mOutput.setText(textTo);
				mVoiceInputTv.setText(textFrom);
			}
		});
		// Clearing also hides the send link until the next translation.
		imageViewClear.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mVoiceInputTv.setText("");
				mOutput.setText("");
				sendTranslation.setVisibility(View.GONE);
			}
		});

		imageViewSpeck.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				speechOutput();
			}
		});

		imageViewShare.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, Constrent.AppUrl);
				startActivity(Intent.createChooser(sendIntent, ""));
			}
		});

		// Shares the store link with the app named in setPackage; if that app is missing,
		// startActivity throws and a toast asks the user to install it.
		imageViewWhatsApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, Constrent.AppUrl);
				sendIntent.setType("text/plain");
				sendIntent.setPackage("com.whatsapp");
				try {
					startActivity(sendIntent);
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.install_whatsapp_1), Toast.LENGTH_LONG).show();
				}
			}
		});

		imageViewMessager.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, Constrent.AppUrl);
				sendIntent.setType("text/plain");
				sendIntent.setPackage("com.facebook.orca");
				try {
					startActivity(sendIntent);
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.install_messenger_1), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
		// Copies a non-empty translation to the clipboard.
		imageViewCopy.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (!TextUtils.isEmpty(mOutput.getText().toString())) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Copy",mOutput.getText().toString());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(context, getString(R.string.copiado_1),Toast.LENGTH_SHORT).show();	
				}
			}
		});

		// Detects the soft keyboard: when more than 15% of the root height lies below the visible
		// frame, the keyboard counts as open.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				int screenHeight = contentView.getRootView().getHeight();
				int keypadHeight = screenHeight - r.bottom;
				// For example, a root of 2000 px with the visible frame ending at 1400 px hides
				// 600 px, which is above 300, so the keyboard is open.
				if (keypadHeight > screenHeight * 0.15) {
					// keyboard is open
					functionCalled = false;
					isKeyBoardOpen = true;
				} else {
					// keyboard was closed: translate the typed text once
					if (isKeyBoardOpen && !TextUtils.isEmpty(mVoiceInputTv.getText().toString())){
						String input = mVoiceInputTv.getText().toString();
						System.out.println("eeeeeeeeeeeeee --------- koko");
						// Layout can fire several times as the keyboard closes; functionCalled
						// lets only the first pass translate.
						if (!functionCalled){
							functionCalled = true;
							GetTranslatedDataCloud(input, mLanguage, mTranslationLanguage, false);
						}
						isKeyBoardOpen = false;
					}
				}
			}
		});
		// Runs before the listeners are attached, so the initial selections set here are not
		// handled by them.
		fillLanguageSpinners(null, null, "auto");


		mSelectLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				if (mLaunguageList.size() != 0){
					// Source positions index mLaunguageList directly, with no offset.
					String lang  = mLaunguageList.get(position );
					if (!lang.equals("")){
						mLanguage = lang;
						GetServices.saveObject(context,"sl",mLanguage );
					}
				}
				else{
					GetServices.ShowsnackBar(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.nuevo_1));
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			@Override public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		
		mFinalLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				String item = parent.getItemAtPosition(position).toString();
				if (mLaunguageList.size() != 0){
					// Target positions are shifted by one; the chosen code is saved both as a
					// preference and through saveObjectDatabase.
					String lang  = mLaunguageList.get(position + 1);
					if (!lang.equals("")){
						mTranslationLanguage = lang;
						GetServices.saveObject(context,"tl",mTranslationLanguage );
						GetServices.saveObjectDatabase(context,"tl",mTranslationLanguage );

					}
				}
				else{
					GetServices.ShowsnackBar(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.nuevo_1));
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
			@Override public void onNothingSelected(AdapterView<?> adapterView) { }
		});


		hideKeyboard(MainActivity.this);
		
		
		checkOriontation();
		// The status bar height is measured once and cached; -1 means it has not been stored yet.
		if (Integer.valueOf(GetServices.getObject(context,"statusHeight","-1")) == -1)
			GetServices.saveObject(context,"statusHeight",String.valueOf(getStatusHeight()));

		// The click is posted so that it runs after onCreate returns, by which time
		// magicTranslation has been assigned below.
		if (getIntent().getBooleanExtra("openPermissions",false)){
			new Handler(Looper.getMainLooper()).post(() -> {
				magicTranslation.performClick();
			});
		}


		// Launch extras can show an interstitial at once, or shake the target spinner.
		if (getIntent().getBooleanExtra("showAdPopup",false))
			showPopup();
		if (getIntent().getBooleanExtra("shakeView",false))
			shakeThis(mFinalLanguage,50,10);

		magicTranslation = findViewById(R.id.magicTranslation); // IMPORTANT NOT DELETE


		// Restarts the floating service if the user had closed it, applies a one-time shake flag,
		// then checks permissions.
		magicTranslation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (GetServices.hasClosedSihr(context)){
					checkAndStartService();
					GetServices.saveObjectDatabase(context,"hasClosedSihr","NO" );
				}


				// "tempShakeLanguages" is cleared before the shake, so it applies once.
				if (GetServices.getObject(context,"tempShakeLanguages","no").compareToIgnoreCase("yes") == 0) {
					GetServices.saveObject(context,"tempShakeLanguages","no");
					shakeThis(mFinalLanguage,50,10);
				}
				Show_AlertPermission();
			}
		});
		try {
			Drawable drawable =  ContextCompat.getDrawable(context, R.drawable.stick);
			drawable.setBounds(0,0,30,30);
			magicTranslation.setCompoundDrawables(drawable,null,null,null);
		}catch (Exception ignored) {}

		// Starts the target-language intro and the delayed notification permission flow.
		highlightSourceLang();
		checkSoftNotificationPermission();
	}

	/**
	 * Unregisters the accessibility observer, closes any open dialogs and releases the TTS engine.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (observer != null) {
				getContentResolver().unregisterContentObserver(observer);
			}
		}catch (Exception ignored){}

		if (dialogPerm!=null) dialogPerm.dismiss();
		if (dialogSihrOffer!=null) dialogSihrOffer.dismiss();
		if (tts != null) tts.shutdown();
	}

	/**
	 * Defaults speech to US English once the engine is ready; speechOutput later switches to the
	 * target locale.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				tts.setLanguage(Locale.US);
			} catch (Exception e) {}
		}
	}
	@Override
	protected void onPause(){ 
		super.onPause();
	}

	/**
	 * Shows the soft permission dialog when the notification permission
	 * was refused on the first attempt and no rationale can be shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a denial on the first attempt, with no rationale to show, falls back to the soft
		// dialog.
		if (requestCode == CODE_ATTEMPT){
			if (!hasPermissions(context , getPermissionsByType())){
				if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)){
					ShowSoftPermissionDialog();
				}
			}
		}
	}
	/**
	 * Receives the recognizer's supported languages; when names come back, it replaces
	 * mLaunguageList and rebuilds the spinners.
	 */
	public class LanguageDetailsChecker extends BroadcastReceiver {
		private List<String> supportedLanguages;
		private List<String> supportedLanguageNames;
		private String languagePreference;
		@Override public void onReceive(Context context, Intent intent) {
			// getResultExtras(true) returns an empty bundle instead of null when no receiver added
			// extras.
			Bundle results = getResultExtras(true);
			results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
			if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
				supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
				supportedLanguageNames = results.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGE_NAMES");
				if (supportedLanguageNames != null && supportedLanguageNames.size() != 0 ){
					mLaunguageList=supportedLanguages;
					fillLanguageSpinners(supportedLanguageNames, supportedLanguages, languagePreference);
				}
			}
		}
	}

	/**
	 * The permission set consists of POST_NOTIFICATIONS alone.
	 */
	String[] getPermissionsByType() {
		return new String[]{Manifest.permission.POST_NOTIFICATIONS};
	}

	/**
	 * Hides the keyboard by using the decor view's window token; it returns early when the
	 * activity, window or decor view is null.
	 */
	public void hideKeyboard(AppCompatActivity activity) {
		if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	@Override
	public void onStart() { 
		super.onStart(); 
		active = true;
	}

	/**
	 * Restarts the floating service on every resume unless the user has closed it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (!GetServices.hasClosedSihr(this))
			checkAndStartService();


	}
	@Override
	protected void onStop() {
		super.onStop(); 
		active = false;
	}

	/**
	 * Shows the default interstitial after a one-second loading screen if one is ready; otherwise
	 * it asks GetServices to load one, passing true.
	 */
	private void showPopup()
	{
		 System.out.println("eeeeeee SHOW ads ---------");
		if (mInterstitialAd != null && mInterstitialAd.isAdReady() ) {

			System.out.println("eeeeeee SHOW ads 2 ---------");

			// The main view is hidden and the progress view shown until the delayed block restores
			// them.
			progressWhileTranslating.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.GONE);
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					GetServices.initCounters();
					mInterstitialAd.showAd(activity, "DefaultInterstitial");
					// Records the day of the year and the time in milliseconds, which isShowLoader
					// reads back.
					if (mainLoaderAds == 1 ){
						GetServices.saveObject(context,"ad_day_year", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
						GetServices.saveObject(context, "last_time_ad", String.valueOf(Calendar.getInstance().getTimeInMillis()));
						mainLoaderAds = 0;
					}
					mainView.setVisibility(View.VISIBLE);
					progressWhileTranslating.setVisibility(View.GONE);
				}
			}, 1 * 1000);
		}
		else{
			GetServices.loadMediationPopup(context, mInterstitialAd, true, 0, "DefaultInterstitial");
		}
	}
	/**
	 * Shows the "popupPages" placement and resets the counters if an ad is ready; otherwise it
	 * only requests a load.
	 */
	private void showPopupPage()
	{
		if (mInterstitialAd != null && mInterstitialAd.isAdReady() ) {
			mInterstitialAd.showAd(activity, "popupPages");
			GetServices.initCounters();
		}
		else{
			GetServices.loadMediationPopup(context, mInterstitialAd, true, 0, "popupPages");
		}
	}
	
	/**
	 * Shakes a view sideways between -offset and +offset px; 7 reverse repeats give 8 passes, so
	 * 50 ms per pass lasts 400 ms.
	 */
	public View shakeThis(View view, int duration, int offset) {
		final ViewGroup parent = (ViewGroup)view.getParent();
		final TranslateAnimation animation = new TranslateAnimation(-offset, offset, 0, 0);
		animation.setDuration(duration);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(7);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			
			// When the shake ends, the parent's padding is set to zero.
			@Override public void onAnimationEnd(Animation animation) {
				parent.setPadding(0,0,0,0);
			}
		});
		view.startAnimation(animation);
		return view;
	}

	private AccessibilityServiceObserver observer;
	/**
	 * Observes the secure setting that lists the enabled accessibility services, for the
	 * MagicTranslateService class; only the exact URI is watched.
	 */
	void registerAccessibilityObserver(){
		observer=new AccessibilityServiceObserver(new Handler(Looper.getMainLooper()), this, MagicTranslateService.class);
		getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false,observer);
	}

	/**
	 * Shows an intro spotlight on the target spinner; it is posted so that it runs after the
	 * spinner is laid out.
	 */
	public void highlightSourceLang(){
	    try {
			mFinalLanguage.post(() -> new MaterialIntroView.Builder(this)
					.enableDotAnimation(true)
					.enableIcon(false)
					.setFocusGravity(FocusGravity.CENTER)
					.setFocusType(Focus.MINIMUM)
					.setDelayMillis(100)
					.enableFadeAnimation(true)
					.setInfoText(String.valueOf(getResources().getString( R.string.target_language)).toUpperCase())
					.setShape(ShapeType.RECTANGLE)
					.setTarget(mFinalLanguage)
					.setUsageId("target_language")
					.performClick(true)
					.dismissOnTouch(true)
					.show());
		}catch (Exception e){
	        e.printStackTrace();
		}
	}
	/**
	 * In landscape it hides the header and footer and moves the favorites button into the center
	 * bar.
	 */
	void checkOriontation(){
		try {
			if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE){
				findViewById(R.id.footer).setVisibility(View.GONE);
				findViewById(R.id.header).setVisibility(View.GONE);
				LinearLayout linearFavoriteIcon = findViewById(R.id.center_bar);
				// A view can have only one parent, so the button is removed before it is added
				// elsewhere.
				ViewGroup parentView = (ViewGroup) favoritesBtn.getParent();
				if (parentView != null) {
					parentView.removeView(favoritesBtn);
				}
				linearFavoriteIcon.addView(favoritesBtn);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same rule as countPages: the third opening from the web-or-camera paths shows a page
	 * interstitial and resets the counters.
	 */
	public void showPopupAdWithCounter() {
		if (GetServices.countWebPageAndCamera >= 2) {
			showPopupPage();
			GetServices.initCounters();
		}else
			GetServices.countWebPageAndCamera++;
	}

	/**
	 * Requests notification permission only when it is missing; the code tells
	 * onRequestPermissionsResult which attempt this was.
	 */
	void handlePushNotificationPermission(final int code) {
				if (!hasPermissions(context , getPermissionsByType()))
				ActivityCompat.requestPermissions((Activity) context ,getPermissionsByType(),code);
	}
	/**
	 * Share prompt: it stamps "first_use_at" with the current time first, so the next prompt comes
	 * after another 7 days.
	 */
	public void openNowShareDialog(){
		try {
			GetServices.saveObject(context 			, "first_use_at"    ,String.valueOf(new Date().getTime()));
			shareDialog = new Dialog(context);
			shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			shareDialog.setCanceledOnTouchOutside(true);
			shareDialog.setContentView(R.layout.share_dialog);
			share_now = shareDialog.findViewById(R.id.share_now);
			share_now.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.translate_photo_web_pages) + " https://play.google.com/store/apps/details?id=com.ralnerex");
					sendIntent.setType("text/plain");
					// Tries the specific messaging app first and falls back to the system chooser;
					// either success stores "-333", which stops all later prompts.
					sendIntent.setPackage("com.whatsapp");
					try {
						startActivity(sendIntent);
						GetServices.saveObject(context, "first_use_at", "-333");
					} catch (Exception e) {
						try {
							Intent sendIntent5 = new Intent(Intent.ACTION_SEND);
							sendIntent5.setType("text/plain");
							sendIntent5.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.translate_photo_web_pages) + " https://play.google.com/store/apps/details?id=com.ralnerex");
							startActivity(Intent.createChooser(sendIntent5, ""));
							GetServices.saveObject(context, "first_use_at", "-333");
						}catch (Exception ignored){}
					}
					try {
						shareDialog.dismiss();
					}catch (Exception ignored){}
				}
			});
			shareDialog.show();

		}catch  (Exception ignored){}
	}
	/**
	 * Decides whether to show the share prompt from "first_use_at".
	 */
	public void checkOpenShareDialog(){
		String value = GetServices.getObject(context,"first_use_at","0");
		// "-333" means the user already shared, so the prompt never shows again.
		if (value.compareToIgnoreCase("-333") == 0 )return;
		// With no stored value, the first-use time is recorded and no prompt is shown.
		if (value.compareToIgnoreCase("0") == 0){
			GetServices.saveObject(context 			, "first_use_at"    ,String.valueOf(new Date().getTime()));
			return;
		}
		Long lastTimeShareDetected = Long.valueOf(value);
		Long currentDate = new Date().getTime();
		long diff = currentDate - lastTimeShareDetected ;
		// Whole days, rounded down, so 7 days and 23 hours counts as 7 and does not prompt, while
		// 8 days does.
		long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
		if (days <= 7) return;
		try {
			openNowShareDialog();
		}catch (Exception ignored){}
	}

	/**
	 * Opens this app's notification settings page; failures are ignored.
	 */
	void openNotificationSetting()
	{
		try {
			Intent settingsIntent = new Intent(
					Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE,
					getPackageName());
			startActivity(settingsIntent);
		}catch (Exception ignored){}
	}

	/**
	 * Starts LevelPlay; a failed start is retried once, because the retry passes tryAgain as
	 * false.
	 */
	void mediationSDKInit(final boolean tryAgain) {


		LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY").build();
		LevelPlayInitListener initListener = new LevelPlayInitListener() {
			@Override public void onInitFailed(@NonNull LevelPlayInitError levelPlayInitError) {
				if (tryAgain) mediationSDKInit(false);
			}

			@Override
			public void onInitSuccess(@NonNull LevelPlayConfiguration levelPlayConfiguration) {
				// On success it builds the banner view and interstitial object, then loads both.
				LevelPlayAdSize mSize = LevelPlayAdSize.BANNER;
				LevelPlayBannerAdView.Config adConfig = new LevelPlayBannerAdView.Config.Builder()
						.setAdSize(mSize)
						.setPlacementName("bannerSecond")
						.build();

				levelPlayBanner = new LevelPlayBannerAdView(context,"YOUR_BANNER_AD_UNIT_ID", adConfig);

				// Create interstitial ad object
				mInterstitialAd = new LevelPlayInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID");


				GetServices.loadBanner(context,levelPlayBanner,true);
				GetServices.loadMediationPopup(context, mInterstitialAd, false, 0, "DefaultInterstitial");
			}
		};
		LevelPlay.init(context, initRequest, initListener);
	}

}
