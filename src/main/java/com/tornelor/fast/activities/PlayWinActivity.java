/*
 * Shows one fixed web page in a full-screen WebView and closes as soon as the user follows a link
 * or presses back. JavaScript is enabled, and a tapped link either only closes the activity or is
 * handed to an external viewer before closing.
 */
package com.tornelor.fast.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class PlayWinActivity extends Activity {

    WebView webView;

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        String baseUrl = "https://www"+".studio-games.example/upload/demo/test.html";

        webView = new WebView(this);
        webView.setId(256);
        webView.setScrollContainer(false);

        webView.loadUrl(baseUrl);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,50);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        webView.setLayoutParams(lp);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            // Left empty, so a failed load keeps the activity open with whatever the WebView
            // shows.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if( url.contains("test3.hmtl") || url.contains("prova.hmtl") ) {
                        finish();
                        return true;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    finish();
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
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
