/*
 * Shows a short promotional HTML page in a WebView: either the URL from the "url" extra or one of
 * four bundled quickplay pages chosen in rotation. The page talks back through a JsBridge
 * registered as "JSInterface". When the page sends "close", a load fails or back is pressed, the
 * activity sets RESULT_OK with its launch intent and finishes. Page scripts get file-URL access
 * only when isAssetUrl accepts the loaded URL.
 */
package com.tornelor.fast.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tornelor.fast.utils.StaticHelper;

public class QuickPlayActivity extends Activity {

    WebView webView;

    @Override
    public void onBackPressed() {
        webView.loadUrl( "javascript:closeBanner()" );
        webView.loadUrl( "javascript:isCheckBoxEnabled()" );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if( !StaticHelper.hasContext() ){
            StaticHelper.setup(this);
        }

            webView = new WebView(this);
            webView.setId(256);
            webView.setScrollContainer(false);
            String url;
            if (!getIntent().hasExtra("url")) {
                SharedPreferences sp = getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE );
                // "QuickTime" counts shows in a 0–3 cycle: missing (-1) becomes 0, then 1, 2, 3,
                // and 4 wraps to 0. The pages therefore rotate welcome, next, rating, wheel.
                int savedTime = sp.getInt( "QuickTime", -1 );
                savedTime = savedTime + 1;
                if( savedTime >= 4 ){
                    savedTime = 0;
                }

                // A "forcedPage" extra picks the page directly and leaves the stored counter
                // unchanged; a value outside 0–3 leaves the URL at the folder with no page name.
                int page = getIntent().getIntExtra("forcedPage", -1);
                if( page == -1 ){
                    sp.edit().putInt("QuickTime", savedTime ).commit();
                }else{
                    savedTime = page;
                }

                url = "file:///android_asset/additional_game_assets/quickplay/";
                if( savedTime == 0 ){
                    url += "welcome.html";
                }
                if( savedTime == 1 ){
                    url += "next.html";
                }
                if( savedTime == 2 ){
                    url += "rating.html";
                }
                if( savedTime == 3 ){
                    url += "wheel.html";
                }

            }else{
                url = getIntent().getStringExtra("url");
            }

            webView.loadUrl(url);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,50);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            webView.setLayoutParams(lp);
            JsBridge bridge = new JsBridge( webView );
            // Exposes the bridge's androidMsg to page scripts as JSInterface.androidMsg.
            webView.addJavascriptInterface( bridge, "JSInterface" );

            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            // Scripts may read other file URLs only for bundled asset pages; a "url" extra that
            // points elsewhere turns both settings off.
            boolean assetPage = isAssetUrl(url);
            webSettings.setAllowFileAccessFromFileURLs(assetPage);
            webSettings.setAllowUniversalAccessFromFileURLs(assetPage);

            webView.setWebViewClient(new WebViewClient() {
                // Any load error ends the activity with RESULT_OK, the same result as a normal
                // close.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if( StaticHelper.DEBUG_QUICK ) {
                        System.out.println("FAST onReceivedError: "+description);
                    }
                    Intent intent = getIntent();
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if( StaticHelper.DEBUG_QUICK ) {
                        System.out.println("FAST onReceivedSslError: "+error.toString());
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if( StaticHelper.DEBUG_QUICK )
                            System.out.println("FAST Quickplay load url: "+url);

                        if( url.startsWith("file:") ) {
                            view.loadUrl(url);
                            return true;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        return true;
                    }
                }

            });
            setContentView(webView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = getIntent();
            setResult(Activity.RESULT_OK,intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
    }

    private static boolean isAssetUrl(String url) {
        return url != null
                && url.startsWith("file:///android_asset/")
                && !url.contains("..")
                && !Uri.decode(url).contains("..");
    }

    /**
     * An inner class, so its callback can call the activity's getIntent, setResult and finish.
     */
    class JsBridge {
        private WebView webView;

        public JsBridge( WebView wv ){
            webView = wv;
        }

        @JavascriptInterface
        public void androidMsg(String msg) {
            if (msg.startsWith("close")) {
                Intent intent = getIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }

        }
    }
}
