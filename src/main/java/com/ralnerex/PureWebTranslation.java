/*
 * Loads a typed address into a hidden WebView, reads the page's visible text with JavaScript and
 * leaves it in GetServices.textFromPicture, closing once text was found. The loadFailed flag links
 * the callbacks: go clears it before each load, the error callback sets it, and onPageFinished
 * skips extraction when it is set, since that callback can still come after a failed load.
 */
package com.ralnerex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONTokener;

public class PureWebTranslation extends AppCompatActivity {
    EditText urlText;
    WebView hiddenWebview;
    ProgressBar loadingProgress;
    boolean loadFailed = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pure_web_translation);
        urlText = findViewById(R.id.url_text);
        hiddenWebview = findViewById(R.id.hiddenWebview);
        loadingProgress = findViewById(R.id.loadingProgress);
        // evaluateJavascript needs JavaScript enabled to return the body text.
        hiddenWebview.getSettings().setJavaScriptEnabled(true);
        hiddenWebview.setWebViewClient(new WebViewClient() {
            // This form is called for the page itself only, not for the files it loads.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                // The spinner is hidden here because onPageFinished returns early for this load.
                loadingProgress.setVisibility(View.GONE);
                Toast.makeText(PureWebTranslation.this, getString(R.string.oops_1), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadFailed) return;
                // The page's text is handed to the main screen through GetServices.textFromPicture,
                // like the picture screen does (request 33).
                view.evaluateJavascript("document.body.innerText", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Hidden before parsing, so the spinner goes away whatever the extraction
                        // yields.
                        loadingProgress.setVisibility(View.GONE);
                        try {
                            // The value comes JSON-encoded: a quoted, escaped string, or null
                            // when the page has no body.
                            Object text = new JSONTokener(value).nextValue();
                            // Any non-string result becomes empty text.
                            GetServices.textFromPicture = text instanceof String ? (String) text : "";
                        } catch (JSONException e) {
                            GetServices.textFromPicture = "";
                        }
                        // Any non-empty text, even only whitespace, closes the screen and leaves
                        // the text for the caller. Empty text keeps the screen open with a
                        // message.
                        if (GetServices.textFromPicture.compareToIgnoreCase("") != 0) {
                            finish();
                        } else Toast.makeText(PureWebTranslation.this, getString(R.string.no_text_found), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so an address of only spaces counts as empty.
                String url = urlText.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(PureWebTranslation.this, getString(R.string.website_url), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!url.contains("://")) url = "https://" + url;
                // Reset before each load so an earlier failure doesn't block this page's
                // extraction.
                loadFailed = false;
                loadingProgress.setVisibility(View.VISIBLE);
                hiddenWebview.loadUrl(url);
            }
        });
    }
}
