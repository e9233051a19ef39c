/*
 * Runs a foreground service that draws a draggable floating icon, plus a second window that lets
 * touches through, over other apps. During a drag, each move passes the icon's screen position to
 * detectValidMovement. When the icon nearly stops, the service searches the accessibility tree
 * captured at touch-down for the deepest text node under it. It shows a spinner over that node's
 * bounds, requests a translation over HTTP a second later, and replaces the spinner with the
 * result. Shared fields such as params, enteredB, statusUp, smallestElem and lastText tie the
 * touch handler, the hover search and the result callbacks together. Releasing the icon snaps it
 * to a side edge, and an hour without interaction stops the service.
 */
package com.ralnerex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * onCreate builds and attaches both windows, while onStartCommand posts the foreground
 * notification and arms the idle timer, so the service must be started, not only created.
 */
public class FloatingIconService extends Service  {

    /**
     * Holds the pending delayed translation request, so that hovering a new node can cancel the
     * one queued for the previous node.
     */
    Handler handler;
    Runnable runnable;

    RelativeLayout container;
    public View mOverlayView;
    private View mOverlayOperationsView;
    private WindowManager mWindowManager;
    WindowManager.LayoutParams params,params2;
    private AccessibilityServiceObserver observer;
    public LinearLayout sihrChoiceslayout;
    LinearLayout closeSihr,hideSihrMenu,sihrOpenApp,languageSihr;
    public ImageView sihrTranslation;
    Service sContext;
    /**
     * Depth of the deepest matching node found so far by getHoveredNode; -1 means none yet, and it
     * is reset on every drag move.
     */
    int lastLevel = -1;
    /**
     * Result of the latest hover search; previousSmallestElem is the node whose translation was
     * last started, used to skip re-requesting the same text.
     */
    AccessibilityNodeInfo smallestElem = null;
    AccessibilityNodeInfo previousSmallestElem = null;
    TextView resultText;
    /**
     * Text of the most recent request; responses whose source text differs from it are discarded
     * as stale.
     */
    String lastText = "";
    /**
     * Counts requests sent; when it has reached 10, the next call resets it and opens the activity
     * instead of translating.
     */
    int counter = 0;
    private static FloatingIconService instance=null;
    /**
     * Root node of the active window captured at touch-down; the whole drag searches this one
     * snapshot.
     */
    AccessibilityNodeInfo lastActiveWindow = null;
    /**
     * Screen size minus the measured icon overlay size, i.e. the largest x and y the icon window
     * can take. Example: a 1080 px wide screen with a 126 px wide overlay gives mWidth 954. mWidth
     * > mHeight is treated as landscape.
     */
    int mWidth = 0;
    int mHeight = 0;
    /**
     * Last icon position seen by detectValidMovement; it is also the hit point that getHoveredNode
     * tests node bounds against.
     */
    float storedX , storedY;
    int x1, y1;
    /**
     * Pixel distance between two successive move positions below which the icon counts as resting.
     */
    final double threshold = 2.0;
    /**
     * The layout callback that overwrites these runs only after onCreate returns, so params2 is
     * built with these initial values.
     */
    int fullWidth = 10000 ;
    int fullHeight = 10000 ;
    private Handler timeHandler = new Handler(Looper.getMainLooper());
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms of inactivity before stopRunnable closes the service.
     */
    private static final long ONE_HOUR = 1 * 60 * 60 * 1000;
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            closeService();
        }
    };
    Handler handlerIcon;
    /**
     * True while the menu is shown in place of the icon; showSihrChoices toggles on this flag.
     */
    boolean sihrchoicesVisible = false;
    int cpt = 0;
    Handler handlerCloseOffer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only used in its started form.
        return (null);
    }
    /**
     * enteredB becomes true once a text node has been found at the current resting point, and
     * statusUp is true while no finger is on the icon. detectValidMovement searches only when both
     * are false.
     */
    Boolean enteredB = false;
    Boolean statusUp = true;
    /**
     * True between showProgress and showText, so a release during that time clears the spinner.
     */
    boolean inProgress = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handlerIcon = new Handler(Looper.getMainLooper());

        // The theme is set before inflating, so the layouts resolve theme attributes.
        setTheme(R.style.AppTheme);
        mOverlayView = LayoutInflater.from(this).inflate(R.layout.sihr_widget, null);

        mOverlayOperationsView = LayoutInflater.from(this).inflate(R.layout.operations_space, null);
        sContext = this;
        instance = this;
        registerAccessibilityObserver();
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_PHONE.
        final int LAYOUT_FLAG = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // Not focusable, so the keyboard and back key keep going to the app underneath.
        params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT );

        // START|TOP makes params.x and params.y offsets from the top-left corner, which the drag
        // and snap arithmetic rely on.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        params.y = 100;


        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        //this code is for checking the permission
        if (!Settings.canDrawOverlays(sContext)) {
            // Without the overlay permission the window cannot be added, so the service stops
            // before any views or listeners are bound.
            stopSelf();
            return;
        }else{
            try{
                mWindowManager.addView(mOverlayView, params);
            }catch (Exception e){
                stopSelf();
                return;
            }
        }



        // Registers a one-shot layout listener; mWidth and mHeight stay 0 until the overlay has
        // been laid out.
        recalculeFullScreenWidth();

        // Not touchable, so taps reach the apps below; this window only hosts the spinner and
        // translation bubbles in its container.
        params2 = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params2.width = fullWidth;
        params2.height = fullHeight;
        params2.gravity = Gravity.START | Gravity.TOP;


        try {
            mWindowManager.addView(mOverlayOperationsView, params2);
        } catch (Exception e) {

            stopSelf();
            return;
        }
        x1= params.x;
        y1= params.y;
        container = mOverlayOperationsView.findViewById(R.id.container);
        sihrTranslation = mOverlayView.findViewById(R.id.sihr_translation);
        sihrChoiceslayout =  mOverlayView.findViewById(R.id.sihr_choices);
        closeSihr =  mOverlayView.findViewById(R.id.closeSihr);
        sihrOpenApp =  mOverlayView.findViewById(R.id.sihrOpenApp);
        languageSihr =  mOverlayView.findViewById(R.id.languageSihr);
        hideSihrMenu =  mOverlayView.findViewById(R.id.hideSihrMenu);
        // Closes the menu early and cancels its scheduled auto-close, so that close does not run
        // later.
        hideSihrMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                sihrChoiceslayout.setVisibility(View.GONE);
                sihrTranslation.setVisibility(View.VISIBLE);
                sihrchoicesVisible=false;
                cancelScheduledCloseSihrChoices();
            }
        });

        // Goes through closeService, so the close is recorded in storage before stopping.
        closeSihr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeService();
            }
        });
        // typeTask 0 opens the activity with no extra; the language button below passes 1, which
        // adds the shakeView extra.
        sihrOpenApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                checkIfNeedOpenActivity(0);

            }
        });
        languageSihr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                checkIfNeedOpenActivity(1);
            }
        });

        // The touch listener always returns false, so the view still handles the gesture itself
        // and can deliver this click.
        sihrTranslation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTimer();
                showSihrChoices();
            }
        });

        // The initial fields are captured at ACTION_DOWN and read on every following ACTION_MOVE.
        sihrTranslation.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_MOVE == event.getAction())
                {
                    // Offset of the finger since ACTION_DOWN.
                    int X = Math.round(event.getRawX() - initialTouchX);
                    int Y = Math.round(event.getRawY() - initialTouchY);

                    // Update the layout with new X & Y coordinate
                    params.x = initialX + X - 60;
                    params.y = initialY + Y - 80;


                    // Clearing enteredB on every move lets a search run again once the icon rests
                    // at a new point.
                    enteredB = false;
                    statusUp = false;

                    mWindowManager.updateViewLayout(mOverlayView, params);

                    // lastLevel must be reset too; otherwise a depth recorded at an earlier point
                    // would block shallower nodes at the new point.
                    smallestElem = null;
                    lastLevel = -1;

                        // The icon's on-screen position, not the raw finger position, is the point
                        // used for the hover search.
                        int[] location = new int[2];

                        sihrTranslation.getLocationOnScreen(location);

                    detectValidMovement(location[0], location[1]);

                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    // A release means interaction, so the idle timer restarts.
                    resetTimer();
                    sihrTranslation.setImageResource(R.drawable.stick);
                    enteredB = false;
                    statusUp = true;
                    // A release while a request is pending removes its spinner; the reply can
                    // still add a bubble later if lastText matches.
                    if (inProgress) {
                        removeViews();
                    }



                    // Clearing both nodes lets the same text be translated again on the next drag.
                    previousSmallestElem = null;
                    smallestElem = null;


                    // After the first release, a touch anywhere hides and clears the translation
                    // bubble. The operations window lets touches through and only watches them.
                    mOverlayOperationsView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // A touch down inside, or a touch outside this window, hides the
                            // container and empties it; returning true consumes the event here.
                            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                container.setVisibility(View.GONE);
                                removeViews();
                            }
                            return true;
                        }
                    });



                    // The icon moves to the edge at once, and the shrink to the edge image follows
                    // after 2000 ms.
                    snapToTheEdge(2000);

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // makeActive cancels any pending shrink and restores the full-width icon
                    // before the drag begins.
                    resetTimer();
                    makeActive();
                    sihrTranslation.setImageResource(R.drawable.finger);
                    // Missing permissions send the user to the activity, and this returns before
                    // the start positions are recorded.
                    if (!hasAllNeededPermissions()){
                        checkIfNeedOpenActivity(0);
                        return false;
                    }
                    enteredB = false;
                    statusUp = false;

                    // The window and finger positions at touch-down are the base that every move
                    // offset is added to.
                    initialX = params.x;
                    initialY = params.y;

                    x1 = params.x;
                    y1 = params.y;


                    // Get the touch location.
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    // Any bubble left from the previous drag is cleared.
                    removeViews();
                    // If the accessibility service has no active root, lastActiveWindow keeps the
                    // root from an earlier touch.
                    if ((MagicTranslateService.getInstance() != null)) {
                        if (MagicTranslateService.getInstance().getRootInActiveWindow() == null) {
                        } else {
                            lastActiveWindow = MagicTranslateService.getInstance().getRootInActiveWindow();
                        }
                    }

                }


                return false;
            }
        });


        showSihrChoices();


   }





    /**
     * Returns false on every path that searched, and true when the icon moved at least threshold
     * or a search was not allowed. Example: a previous position of (300,500) and a new one of
     * (301,501) give a distance of about 1.41, so a search runs; (304,500) gives 4, so enteredB is
     * cleared.
     */
    private boolean detectValidMovement(float initialX , float initialY) {

        int X = Math.round(initialX);
        int Y = Math.round(initialY);


        // distance moved since the previous position; only a nearly still pointer looks up the hovered element
        double distance =   Math.sqrt(Math.pow(X - storedX, 2) + Math.pow(Y- storedY, 2));
        // The stored point is updated before the search because getHoveredNode reads storedX and
        // storedY as its hit point.
        storedX = X;
        storedY = Y;

        if (distance < threshold && enteredB == false && statusUp== false
        ){

            smallestElem = null;
            if (lastActiveWindow != null){

                // Runs synchronously, so smallestElem is already set when the next check reads it.
                DirectExecutor d = new DirectExecutor(); // runs the task synchronously on the calling thread
                d.execute(new Runnable() {
                    public void run() {
                        smallestElem = getHoveredNode(lastActiveWindow, 0);

                    }
                });



                if (smallestElem != null) {

                    if (smallestElem.getText().toString().compareToIgnoreCase("") != 0) {
                        // Marks this resting point as handled; no further search runs until a move
                        // clears the flag.
                        enteredB = true;
                        // stop if the same element is still being hovered

                        if (previousSmallestElem != null
                                && previousSmallestElem.getText().toString().compareToIgnoreCase("") != 0
                                && previousSmallestElem.getText().toString().
                                compareToIgnoreCase(smallestElem.getText().toString()) == 0) {
                                    return false;

                        } else {
                            previousSmallestElem = smallestElem;
                            removeViews();
                            // The finger may have lifted in the meantime, so no spinner or request
                            // is started then.
                            if (statusUp == true){
                               return false;
                            }

                            // The previous queued request is cancelled and a new one is posted for
                            // 1000 ms later. The runnable reads previousSmallestElem when it
                            // fires, so only the last node hovered gets translated.
                            showProgress(smallestElem);
                            if (runnable != null) {
                                try {
                                    handler.removeCallbacks(runnable);
                                } catch (Exception e) {
                                }
                            }
                            // Created on the thread delivering touch events, so the request is
                            // posted to that thread's looper.
                            handler = new Handler();
                            runnable = new Runnable() {
                                @Override
                                public void run() {

                                    if (previousSmallestElem != null && previousSmallestElem.getText() != null) {
                                        lastText = previousSmallestElem.getText().toString();
                                        getTranslatedText(previousSmallestElem.getText().toString(), "auto", MainActivity.mTranslationLanguage, previousSmallestElem);
                                    }

                                }
                            };
                            // The 1000 ms delay keeps brief pauses over text from each firing a
                            // request.
                            handler.postDelayed(runnable, 1000);
                            return false;
                        }
                    }
                }
            }

            return false;
        }else{
            enteredB = false;
        }


        return true;
    }



    public static FloatingIconService getInstance(){
        return instance;
    }


    /**
     * Depth-first walk where numLevel is the depth; the caller must pass a non-null root, since
     * its children are read unconditionally. It returns the shared smallestElem field, so
     * recursive results only repeat it. Example: a root with text covering the screen at depth 0
     * and an "OK" child at depth 1 that both contain the point give lastLevel 0 and then 1, so the
     * child wins.
     */
    public AccessibilityNodeInfo getHoveredNode(AccessibilityNodeInfo node,  int numLevel) {

        if( node != null && node.getText() != null && node.getText().toString().compareToIgnoreCase("") != 0){
            // keep the deepest element with text whose bounds contain the pointer
            Rect displayFrame = new Rect();
            node.getBoundsInScreen(displayFrame);

            // The strict "<" keeps the first node visited at a given depth, and a deeper node
            // always replaces a shallower one.
            if(displayFrame.contains((int) storedX, (int) storedY) && lastLevel < numLevel) {
                lastLevel = numLevel;
                smallestElem = node;
            }
        }

        int numLevel2 = numLevel + 1;
        for (int i = 0; i < node.getChildCount() ; i++) {
            if (node.getChild(i) == null ) continue;
            AccessibilityNodeInfo ret = getHoveredNode(node.getChild(i),  numLevel2);
            if (ret != null) smallestElem = ret;
        }
        return smallestElem;
    }

    /**
     * The target language in the URL comes from the stored "tl" setting, defaulting to "en"; From
     * is placed in the sl parameter.
     */
    public void getTranslatedText(final String Text, String From, String Tol, final AccessibilityNodeInfo smallestElem) {


        String tol = (GetServices.getObjectDatabase(sContext, "tl", "en"));

        // When offline, the message appears in the bubble at the node as well as in a toast, and
        // no request is sent.
        if ((GetServices.GetNetworkStatus(sContext)) == false){
            GetServices.ShowToast(sContext,getString(R.string.por_fabor_1));
            removeViews();
            showText(getString(R.string.por_fabor_1),smallestElem);
            return;
        }

        // Calls 1 to 10 raise counter to 10 and send requests; the eleventh resets it to 0 and
        // opens the activity with typeTask 2 instead.
        if (counter == 10) {
            counter=0;
            checkIfNeedOpenActivity(2);
            return;

        }else{
            counter++;
        }

        // The text is form-encoded as UTF-8 so it can be placed in the q parameter.
        String cadena = null;
        try {
            cadena = URLEncoder.encode(Text,"UTF-8");
            URLDecoder.decode(cadena, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = Constrent.FreeTranslationUrl +
                "?client=gtx" +
                "&sl="+From+
                "&tl="+tol+
                "&dt=t&q=" + cadena;

        try {
            URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }



        // Each request uses a fresh client with a 60 second timeout.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000);
        client.setURLEncodingEnabled(true);
        client.get(sContext,url, null, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

                try {
                    // The response's first element is an array of segments, and each segment's
                    // first string is a piece of translated text.
                    JSONArray segments = response.getJSONArray(0);
                    String TextTranslated = "";

                    // The pieces are joined with a newline after each one unless a piece already
                    // ends with one. Example: "Hello. " and "Bye" become "Hello. \nBye\n".
                    for(int i=0;i<segments.length();i++){
                        JSONArray segment = segments.getJSONArray(i);
                        TextTranslated = TextTranslated + segment.getString(0);
                        if (!TextTranslated.endsWith("\n")){
                            TextTranslated += "\n";
                        }
                    }
                    // Case-insensitive check against lastText; if other text has been hovered
                    // since, this reply is dropped.
                    if (lastText.compareToIgnoreCase(Text) != 0){
                          return;
                    }
                    removeViews();
                    showText(TextTranslated,smallestElem);

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Both failure overloads, for a JSON error body and for a plain string body, show
                // the same message in a toast and in the bubble.
                GetServices.ShowToast(sContext,getString(R.string.oops_1));
                removeViews();
                showText(getString(R.string.oops_1),smallestElem);

            }


            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                GetServices.ShowToast(sContext,getString(R.string.oops_1));
                removeViews();
                showText(getString(R.string.oops_1),smallestElem);

            }
        });


    }



    /**
     * Only empties the container; its visibility is left as it is.
     */
    void removeViews(){

        container.removeAllViews();

    }

    /**
     * Adds a box with a spinner over the node's on-screen bounds, shifted up by the status bar
     * height stored under "statusHeight" ("0" if absent). In landscape the left margin is shifted
     * by the same amount.
     */
    private void showProgress(AccessibilityNodeInfo smallestElem){
        inProgress = true;
        Rect displayFrame = new Rect();
        smallestElem.getBoundsInScreen(displayFrame);

        LinearLayout dynamicLayout = new LinearLayout(sContext);
        dynamicLayout.setBackground(getResources().getDrawable(R.drawable.bg_box));
        dynamicLayout.setGravity(Gravity.CENTER);
        dynamicLayout.setPadding(16,10,16,10);
        // Integer.valueOf throws NumberFormatException if the stored value is not an integer.
        int statusBarHeight  = Integer.valueOf(GetServices.getObject(sContext,"statusHeight", "0"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                30,
                40);

        params.leftMargin = displayFrame.left;
        if (mWidth > mHeight){
            params.leftMargin = params.leftMargin -  statusBarHeight;
        }
        params.rightMargin = displayFrame.right;
        params.topMargin = displayFrame.top - statusBarHeight;
        params.bottomMargin = displayFrame.bottom;


        // Example: bounds (100,400)-(500,450) with a status height of 60 give topMargin 340, width
        // 400 and a height of 50, which is below 55, so the box wraps its content instead.
        params.height = displayFrame.height();
        if (params.height < 55) params.height = ViewGroup.LayoutParams.WRAP_CONTENT;


        params.width = displayFrame.width();


        container.addView(dynamicLayout, params);


        ProgressBar pb = new ProgressBar(sContext);
        pb.getIndeterminateDrawable().setColorFilter(0xff555555, PorterDuff.Mode.MULTIPLY);


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                30,
                40);
        // These 42 px values replace the 30 by 40 passed to the constructor.
        lp.height = 42;
        lp.width = 42;
        dynamicLayout.addView(pb, lp);

        container.setVisibility(View.VISIBLE);
    }

    /**
     * Placed like showProgress and clears inProgress; smallestElem must not be null because its
     * bounds are read.
     */
    void showText(String text,AccessibilityNodeInfo smallestElem){
        inProgress = false;
        resultText = new TextView(sContext);
        resultText.setText(text);
        resultText.setVisibility(View.VISIBLE);
        resultText.setPadding(16, 10, 16, 10);
        resultText.setBackground(getResources().getDrawable(R.drawable.bg_box));
        resultText.setTextSize(14);

        Rect displayFrame = new Rect();
        smallestElem.getBoundsInScreen(displayFrame);
        int statusBarHeight  = Integer.valueOf(GetServices.getObject(sContext,"statusHeight", "0"));


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30,40);

        params.leftMargin = displayFrame.left;
        if (mWidth > mHeight){
            params.leftMargin = params.leftMargin -  statusBarHeight;
        }
        params.rightMargin = displayFrame.right;
        params.topMargin = displayFrame.top  -  statusBarHeight;
        params.bottomMargin = displayFrame.bottom;

        // The height always wraps, so long translations grow downward beyond the node.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        params.width = displayFrame.width();

        // Nodes narrower than 50 px get a wrap-content width, so short text is not squeezed.
        if (displayFrame.width() < 50) params.width = ViewGroup.LayoutParams.WRAP_CONTENT;


        container.addView(resultText, params);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Runs each task on the calling thread at once; no thread switch happens.
     */
    public class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Returns false if the calls on the icon view throw, or if GetServices reports that
     * accessibility is disabled.
     */
    boolean hasAllNeededPermissions(){
        try {
            sihrTranslation.animate();
            sihrTranslation.setRight(120);

        }catch (Exception e){
            return false;
        }
        if (GetServices.checkIfAccessibilityEnabled(sContext) == false){
            return false;
        }

        return true;

    }






    /**
     * Reads the display size and registers a listener that removes itself, measures the overlay's
     * layout, derives mWidth and mHeight, and posts this method again. The next layout pass
     * therefore recomputes them with a freshly read display size. Any exception leaves the old
     * values.
     */
    public void recalculeFullScreenWidth(){
        try {
            Display display = mWindowManager.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            final RelativeLayout layout = mOverlayView.findViewById(R.id.layout);
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps it to a single call; the post below then
                    // registers a new one.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    fullWidth   = layout.getMeasuredWidth();
                    fullHeight = layout.getMeasuredHeight();
                    // Example: a 1080 by 2340 display with a 126 by 126 layout gives mWidth 954
                    // and mHeight 2214.
                    mWidth =  size.x - fullWidth;
                    mHeight = size.y -  fullHeight;

                    mOverlayView.post(() -> recalculeFullScreenWidth());
                }
            });



        }catch(Exception e){

        }
    }

    /**
     * Every start command restarts the idle timer and puts the service in the foreground with
     * notification id 101.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        resetTimer();

        // From API 26 a notification needs a channel, which is created before the notification is
        // built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
            String channelName = "Floating Service Channel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_title))
                    .setSmallIcon(R.drawable.stick)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
            startForeground(101, notification);
        } else {

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_title))
                    .setSmallIcon(R.drawable.stick)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(0)
                    .build();
            startForeground(101, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    /**
     * Clears everything queued on timeHandler, where only stopRunnable is posted, so at most one
     * stop is ever pending.
     */
    public void resetTimer() {

        // Remove any previously scheduled stopRunnable
        timeHandler.removeCallbacksAndMessages(null);

        // Schedule a new stopRunnable after one hour
        timeHandler.postDelayed(stopRunnable, ONE_HOUR);

    }
    /**
     * The "hasClosedSihr" flag is saved before stopping, so it is recorded even though onDestroy
     * does not set it.
     */
    void closeService(){
        GetServices.saveObjectDatabase(sContext,"hasClosedSihr","YES");
        stopSelf();
    }


    /**
     * Each cleanup step has its own try block, so one failure, such as handler still being null,
     * does not skip the later steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelScheduledCloseSihrChoices();

        try{
            timeHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){}

        try{
            handler.removeCallbacksAndMessages(null);
        }catch (Exception e){}

        try{
            handlerIcon.removeCallbacksAndMessages(null);
        }catch (Exception e){}

        try{
            if (observer!=null)
                this.getContentResolver().unregisterContentObserver(observer);
        }catch (Exception e){}

        try{
            // instance is cleared before the windows are removed, so it is null even if a removal
            // throws.
            instance = null;
            if (mOverlayView != null) mWindowManager.removeView(mOverlayView);
            if (mOverlayOperationsView != null) mWindowManager.removeView(mOverlayOperationsView);
        }catch (Exception e){}
    }







    /**
     * Toggles between the icon and the menu; opening the menu also schedules it to close again.
     */
    void showSihrChoices(){
        if (sihrchoicesVisible == true){
            sihrChoiceslayout.setVisibility(View.GONE);
            sihrTranslation.setVisibility(View.VISIBLE);
            sihrchoicesVisible = false;
        }else {
            sihrChoiceslayout.setVisibility(View.VISIBLE);
            sihrTranslation.setVisibility(View.GONE);
            sihrchoicesVisible = true;

            // Any earlier auto-close is cancelled first, so only one is pending.
            cancelScheduledCloseSihrChoices();
            // After 3000 ms the menu hides, and the icon snaps to the edge with a 10 ms shrink
            // delay.
            handlerCloseOffer = new Handler();
            handlerCloseOffer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sihrChoiceslayout.setVisibility(View.GONE);
                    sihrTranslation.setVisibility(View.VISIBLE);
                    sihrchoicesVisible = false;
                    mOverlayView.post(() -> {
                        try {
                            snapToTheEdge(10);
                        }catch (Exception e){
                        }
                    });
                }
            }, 3000);
        }

    }
    /**
     * Tolerates being called before any menu was opened, when handlerCloseOffer is still null.
     */
    void cancelScheduledCloseSihrChoices(){
        try{
            if (handlerCloseOffer != null){
                handlerCloseOffer.removeCallbacksAndMessages(null);
            }
        }catch (Exception e){}
    }

    /**
     * Cancels a pending makeInactive and restores the icon to 42 dp wide. Example: at density
     * 2.75, 42 × 2.75 + 0.5 = 116 px.
     */
    void makeActive(){
        handlerIcon.removeCallbacksAndMessages(null);
        sihrTranslation.setImageResource(R.drawable.stick);
        ViewGroup.LayoutParams layoutParams = sihrTranslation.getLayoutParams();
        float scale = sihrTranslation.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        int pixelsInDp = (int) (42 * scale + 0.5f);
        layoutParams.width = pixelsInDp;
        sihrTranslation.setLayoutParams(layoutParams);
    }

    /**
     * After the delay the icon shows the edge image at 24 dp wide; the window is then updated so
     * the new size takes effect.
     */
    void makeInactive(int resource, int delayed){
        handlerIcon.postDelayed(() -> {
            sihrTranslation.setImageResource(resource);
            ViewGroup.LayoutParams layoutParams = sihrTranslation.getLayoutParams();
            float scale = sihrTranslation.getContext().getResources().getDisplayMetrics().density;
            int pixelsInDp = (int) (24 * scale + 0.5f);
            layoutParams.width = pixelsInDp;
            sihrTranslation.setLayoutParams(layoutParams);
            // For the right edge, x becomes mWidth plus 18 dp; at density 2 that is mWidth + 36.
            if (resource == R.drawable.stickright){
                pixelsInDp = (int) (18 * scale + 0.5f);
                params.x = mWidth + pixelsInDp;
            }
            mWindowManager.updateViewLayout(mOverlayView, params);
        }, delayed);
    }
    int coco = 2;
    void snapToTheEdge(int delayed){

        // Example: with mWidth 954 the middle is 477, so x 500 snaps to 954 and x 300 snaps to 0.
        int middle = mWidth / 2;
        float nearestXWall;
        if (params.x>=middle){
            makeInactive(R.drawable.stickright, delayed);

            nearestXWall = mWidth;
        }else{
            makeInactive(R.drawable.stickleft, delayed);

            nearestXWall = 0;
        }
        // The position changes immediately, while the image and width change only after the delay
        // given to makeInactive.
        params.x = (int)nearestXWall;
        mWindowManager.updateViewLayout(mOverlayView, params);
    }


    /**
     * typeTask 0 opens the activity, 1 adds shakeView and 2 adds showAdPopup, the last only when
     * the activity is not active. openPermissions is true when hasAllNeededPermissions fails. All
     * exceptions are swallowed.
     */
    void checkIfNeedOpenActivity(int typeTask){
        try{
            // When the activity is not active it is started in a new cleared task; otherwise a
            // plain intent is sent.
            if (MainActivity.active  == false ){
                Intent intent = new Intent(sContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("openPermissions", !hasAllNeededPermissions());
                if (typeTask == 1){
                    intent.putExtra("shakeView", true);
                }
                if (typeTask == 2){
                    intent.putExtra("showAdPopup", true);

                }
                startActivity(intent);


            }else{
                // If that start throws, the fallback stores "tempShakeLanguages" for typeTask 1
                // and performs a click on MainActivity.magicTranslation.
                try{
                    Intent intent = new Intent(sContext, MainActivity.class);
                    intent.putExtra("openPermissions", !hasAllNeededPermissions());
                    if (typeTask == 1){
                        intent.putExtra("shakeView", true);
                    }
                    startActivity(intent);

                }catch (Exception e){
                    try{

                        System.out.println("eeeeeeeeeee error and click");

                        if (typeTask == 1){
                            GetServices.saveObject(sContext,"tempShakeLanguages","yes");
                        }
                        MainActivity.magicTranslation.performClick();
                    }catch (Exception ee){}
                }

            }
        }catch (Exception e){
        }
    }

    /**
     * Watches the secure setting that lists enabled accessibility services, with callbacks on the
     * main looper; onDestroy unregisters it.
     */
    void registerAccessibilityObserver(){

        observer = new AccessibilityServiceObserver(
                new Handler(Looper.getMainLooper()),
                this,
                MagicTranslateService.class);

        // false means only this exact setting URI is observed, not URIs beneath it.
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false, observer);
    }

}
