/*
 * Shows a store promotion page in a WebView and closes itself with RESULT_OK. It finishes only
 * when the page sends a checkBox message through JsBridge.androidMsg, or when loading fails. The
 * page URL carries the URL-encoded app label and, if set, StaticHelper.STORE_HEADER. Link taps
 * never load inside the WebView. #exit only queries the page, #webapp and #gplay open
 * StaticHelper.STORE_URL with tracking parameters that depend on the campaign, and any other URL
 * opens externally. Every link path and the back button then run isCheckBoxEnabled() in the page,
 * which starts the checkBox reply that ends the activity.
 */
package com.tornelor.fast.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tornelor.fast.utils.AppNameResolver;
import com.tornelor.fast.utils.StaticHelper;

import java.net.URLEncoder;

public class StoreCheckerActivity extends Activity {

    /**
     * Null only before onCreate; in that case onBackPressed falls back to the default back
     * handling.
     */
    WebView webView;

    // Receives messages from the store page's JavaScript.
    class JsBridge {
        private WebView webView;

        public JsBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * Reached from page script under the name JSInterface. Only messages starting with
         * checkBox act: if the text after the first | is exactly true, ShowIt is stored as false,
         * and any other value stores true. Example: checkBox|true gives ShowIt=false, then
         * RESULT_OK and finish.
         */
        @JavascriptInterface
        public void androidMsg(final String strMessage) {
            System.out.println("AZA " + strMessage);
            if (strMessage.startsWith("checkBox")) {
                String[] parts = strMessage.split("\\|");
                final SharedPreferences sharedPreferences = getSharedPreferences("StoreChecker", MODE_PRIVATE);
                if (parts[1].equals("true")) {
                    // commit writes synchronously, so the preference is saved before finish runs.
                    sharedPreferences.edit().putBoolean("ShowIt", false).commit();
                } else {
                    sharedPreferences.edit().putBoolean("ShowIt", true).commit();
                }
                final Intent intent = getIntent();
                // The launching intent is handed back unchanged as the result data.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            // Back does not close the activity directly; the page is asked to close its banner and
            // report its checkbox, and finishing happens in androidMsg.
            webView.loadUrl("javascript:closeBanner()");
            webView.loadUrl("javascript:isCheckBoxEnabled()");
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with StaticHelper only when no context has been set up yet.
        if (!StaticHelper.hasContext())
            StaticHelper.setup(this);

        RelativeLayout.LayoutParams layout;

        webView = new WebView(this);
        webView.setId(256);
        webView.setScrollContainer(false);

        String packageLabel = "";
        try {
            final ApplicationInfo applicationInfo = getApplicationInfo();
            final int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is not a resource, so the literal nonLocalizedLabel
            // is used; if that is null, toString throws and the catch falls back to
            // AppNameResolver.
            packageLabel = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
        } catch (Throwable tr) {
            if (StaticHelper.DEBUG_ANALYTICS)
                tr.printStackTrace();
            // fall back when the label can't be loaded from labelRes
            packageLabel = AppNameResolver.getInstance().getAppName(this);
        }
        try {
            // If encoding fails, the raw label stays in place. Example: a label containing a space
            // gets a + in its place in the query.
            packageLabel = URLEncoder.encode(packageLabel, "UTF-8");
        } catch (Throwable df) {}

        final StringBuilder sb = new StringBuilder("https://interstitial.example/store_interstitial/");
        sb.append(StaticHelper.STORE_WEBVIEW_URL);

        // The query is ?gt=<label>, followed by &ht=<header> when STORE_HEADER is non-null; the
        // header is appended without encoding.
        String pageUrl = sb.toString() + "?gt=" + packageLabel;
        if(StaticHelper.STORE_HEADER != null) pageUrl += "&ht=" + StaticHelper.STORE_HEADER;

        webView.loadUrl(pageUrl);
        layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                50);

        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        webView.setLayoutParams(layout);
        JsBridge jsBridge = new JsBridge(webView);
        // Page script calls androidMsg through this name; JavaScript is enabled below so that
        // these calls and the javascript: URLs run.
        webView.addJavascriptInterface(jsBridge, "JSInterface");
        // Web Settings

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error ends the activity with RESULT_OK, the same code as a normal
                // close, and ShowIt is left unchanged.
                final Intent intent = getIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                try {
                    // Fragments are checked in the order #exit, #webapp, #gplay, so a URL that
                    // contains several of them takes the first match.
                    if (url.contains("#exit")) {
                        // Exit opens nothing; it only queries the page, whose checkBox reply leads
                        // to androidMsg and finish.
                        webView.loadUrl("javascript:isCheckBoxEnabled()");
                    } else if (url.contains("#webapp")) {
                        String packageLabel = "";
                        try {
                            final ApplicationInfo applicationInfo = getApplicationInfo();
                            final int stringId = applicationInfo.labelRes;
                            packageLabel = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
                        } catch (Throwable tr) {
                            if (StaticHelper.DEBUG_ANALYTICS)
                                tr.printStackTrace();
                            // fall back when the label can't be loaded from labelRes
                            packageLabel = AppNameResolver.getInstance().getAppName(StoreCheckerActivity.this);
                        }
                        try {
                            packageLabel = URLEncoder.encode(packageLabel, "UTF-8");
                        } catch (Throwable df) {}

                        String storeUrl = StaticHelper.STORE_URL;
                        // For one campaign value, the tracking parameters start a new query with
                        // ?; every other campaign opens STORE_URL unchanged.
                        if(StaticHelper.STORE_CAMPAIGN != null && StaticHelper.STORE_CAMPAIGN.equals("Movistar"))
                            storeUrl += "?cs=android&um=banner_app&cm=interstitial&gt=" + packageLabel;

                        final Intent innerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        startActivity(innerIntent);
                        // After the store opens, the page is still queried so that this activity
                        // finishes behind it.
                        webView.loadUrl("javascript:isCheckBoxEnabled()");

                    } else if (url.contains("#gplay")) {
                        String packageLabel = "";
                        try {
                            final ApplicationInfo applicationInfo = getApplicationInfo();
                            final int stringId = applicationInfo.labelRes;
                            packageLabel = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
                        } catch (Throwable tr) {
                            if (StaticHelper.DEBUG_ANALYTICS)
                                tr.printStackTrace();
                            // fall back when the label can't be loaded from labelRes
                            packageLabel = AppNameResolver.getInstance().getAppName(StoreCheckerActivity.this);
                        }
                        try {
                            // The label is encoded twice because it sits inside a referrer value
                            // whose own separators are percent-encoded. Example: a space becomes +
                            // after the first pass and %2B after the second.
                            packageLabel = URLEncoder.encode(packageLabel, "UTF-8");
                            packageLabel = URLEncoder.encode(packageLabel, "UTF-8");
                        } catch (Throwable df) {}

                        String storeUrl = StaticHelper.STORE_URL;
                        // Two campaign values tag the medium as interstitial and another tags it
                        // as banner_app; these parameters join with &, unlike the ? used in the
                        // #webapp branch.
                        if(StaticHelper.STORE_CAMPAIGN != null && (StaticHelper.STORE_CAMPAIGN.equals("Vodafone ES") || StaticHelper.STORE_CAMPAIGN.equals("Orange ES")))
                            storeUrl += "&referrer=utm_source%3D" + packageLabel + "%26utm_medium%3Dinterstitial%26utm_campaign%3Dstore_checker";
                        else if(StaticHelper.STORE_CAMPAIGN != null && StaticHelper.STORE_CAMPAIGN.equals("Movistar"))
                            storeUrl += "&referrer=utm_source%3D" + packageLabel + "%26utm_medium%3Dbanner_app%26utm_campaign%3Dstore_checker";

                        final Intent innerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        startActivity(innerIntent);
                        webView.loadUrl("javascript:isCheckBoxEnabled()");
                    } else {
                        // Unrecognised links open in an external viewer instead of in this
                        // WebView.
                        final Intent innerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(innerIntent);
                        webView.loadUrl("javascript:isCheckBoxEnabled()");
                    }

                } catch (Throwable tr) {
                    // A failure in any branch, such as no app being able to handle the intent, is
                    // only printed, and the query to the page is then skipped.
                    tr.printStackTrace();
                }
                // Returning true keeps every intercepted URL from loading in this WebView,
                // whichever branch ran.
                return true;
            }
        });

        StoreCheckerActivity.this.setContentView(webView);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
