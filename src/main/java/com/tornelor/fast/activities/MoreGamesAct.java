/*
 * Shows a remote list of other games, either in a WebView or in an external browser, and decides
 * how to leave afterwards. onCreate first sets up StaticHelper if needed and notes whether it came
 * from a notification. It closes at once when relaunched from history or when a StaticHelper flag
 * blocks it. Otherwise it asks AdManager to show an ad and builds the list URL from StaticHelper
 * settings, locale, package name and AdManager's extra parameters. Every exit makes the same
 * choice: relaunch the main activity after a notification launch, otherwise just finish.
 */
package com.tornelor.fast.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tornelor.fast.ads.AdManager;
import com.tornelor.fast.utils.AppNameResolver;
import com.tornelor.fast.utils.AssetLoader;
import com.tornelor.fast.utils.StaticHelper;

import java.util.Locale;

public class MoreGamesAct extends Activity {

    WebView webView;

    /**
     * Set once in onCreate from the "fromNotification" extra and read by every close path: true
     * relaunches the app's main activity, false only finishes this one.
     */
    private boolean fromNotification = false;

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Started for result with StaticHelper.TYPE_GMGNOT so that onActivityResult sees that code
     * when the viewer returns and closes this screen rather than leaving the page behind.
     */
    private void launchBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityForResult(intent, StaticHelper.TYPE_GMGNOT);
    }

    private void launchMainActivity() {
        // NEW_TASK with CLEAR_TASK replaces the existing task with the package's launch activity;
        // finish() then ends this one.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Base64 of the UTF-8 bytes with no line breaks, then Uri.encode so '+', '/' and '=' survive
     * as a single query value; e.g. "a=b" becomes "YT1i". Any failure returns null, which sends
     * the caller to the plain query.
     */
    private String toBase64( String input ){
        String result = null;
        try {
            byte[] data = input.getBytes("UTF-8");
            result = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));
        }catch(Throwable ex){
            // encoding failed: caller falls back to the plain query string
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the browser opened by launchBrowser uses this request code; other results are
        // ignored here.
        if( requestCode == StaticHelper.TYPE_GMGNOT ){
            if( fromNotification ){
                launchMainActivity();
            }else{
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if( fromNotification ){
            launchMainActivity();
        }else{
            finish();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if( !StaticHelper.hasContext() ){
            StaticHelper.setup(this);
        }

        if( getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("fromNotification") ){
            fromNotification = true;
        }

        // Reopened from the recent-apps list with the notification extras still set: go to the
        // main activity instead of showing the page again.
        if( getIntent()!=null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) !=0 && fromNotification ){
            launchMainActivity();
            return;
        }

        // Any one of the three flags suppresses the screen, which then closes the same way as a
        // normal exit.
        if( StaticHelper.DO_NOT_OPEN_INTENT || StaticHelper.BLOCK_GMG || StaticHelper.ENGINE_BLOCK_GMG ){
            if( fromNotification ){
                launchMainActivity();
            }else{
                finish();
            }
            return;
        }

        // Ad type priority: the "fromBanner" extra gives Banner, else a notification launch gives
        // Notification, else Native; a failure is only logged so the page still loads.
        try{
            AdManager adManager = AdManager.getInstance();
            String type = "Native";
            //check se arriva da banner
            if( getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("fromBanner") ){
                type = "Banner";
            }else if( fromNotification ){
                type = "Notification";
            }
            adManager.show(this, type);
        }catch(Throwable ex){
            ex.printStackTrace();
        }

        String channel = AppNameResolver.getInstance().getChannelId();
        String baseUrl = "https://data"+".studio-games.example/getmore/";

        if( StaticHelper.REPLACEURL_BROWSER_ACT != null ){
            baseUrl = StaticHelper.REPLACEURL_BROWSER_ACT;
        }

        String extraParams = null;
        try{
            extraParams = AdManager.getInstance().getExtraParams(this);
        }catch(Throwable ex){
            ex.printStackTrace();
        }

        String urlP = baseUrl;
        // Page choice: StaticHelper.LIST_PHP by default, "list_disney.php" when DISNEY_MOREGAME is
        // set, and FORCE_URL_ACT overrides both.
        String page = StaticHelper.LIST_PHP;
        if( StaticHelper.DISNEY_MOREGAME ){
            page = "list_disney.php";
        }

        if( StaticHelper.FORCE_URL_ACT != null ){
            page = StaticHelper.FORCE_URL_ACT;
        }

        urlP += page;
        // Example: channel "c1", locale en_US and package "p" give
        // "channelID=c1&territory=US&gameID=p&lang=en&ignoreList=p"; the values are joined without
        // URL encoding.
        String urlP2 = "channelID="+channel+"&territory="+ Locale.getDefault().getCountry()+
                "&gameID="+getApplicationContext().getPackageName()+
                "&lang="+Locale.getDefault().getLanguage()+
                "&ignoreList="+getApplicationContext().getPackageName();

        // With MON set, a non-null MON_LANG replaces the device language, and baseLink is appended
        // in either case.
        if( StaticHelper.MON ){
            if( StaticHelper.MON_LANG != null ){
                urlP2 = "channelID="+channel+"&territory="+ Locale.getDefault().getCountry()+
                        "&gameID="+getApplicationContext().getPackageName()+
                        "&lang="+StaticHelper.MON_LANG+
                        "&ignoreList="+getApplicationContext().getPackageName();
            }

            urlP2 += "&baseLink="+StaticHelper.MON_SHOPURL;
        }

        if( extraParams != null ){
            urlP2 += "&"+extraParams;
        }

        if( StaticHelper.DEBUG_INTENT_HANDLER ){
            System.out.println("FAST MOREGAMES url: "+urlP+" "+(extraParams==null ? "" : extraParams) );
        }

        // Browser path, taken for USEBROWSER or for a Disney page opened with the "notification"
        // extra (a different key from "fromNotification"). The whole query, including
        // closeButton=false, is sent as one value: urlP + "?encoded=" + toBase64(query).
        if( StaticHelper.USEBROWSER || (StaticHelper.DISNEY_MOREGAME && getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("notification")) ){
            urlP2 += "&closeButton=false";
            String urlPg = toBase64(urlP2);
            if( urlPg != null ){
                urlP2 = urlP+"?encoded="+urlPg;
            }else{
                urlP2 = urlP+"?"+urlP2;
            }
            launchBrowser(urlP2);
            return;
        }

        // Cookies are turned on before the WebView exists; third-party cookies need the
        // per-WebView call, which exists only from Lollipop on.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);

        webView = new WebView(this);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);

        webView.setId(256);
        webView.setScrollContainer(false);

        webView.loadUrl(urlP+"?"+urlP2);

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
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if( StaticHelper.DEBUG_INTENT_HANDLER ) {
                    System.out.println("FAST MOREGAMES error web view "+errorCode + " "+description+" "+failingUrl);
                }
                // Replaces the failed page with the bundled error page; the asset base URL lets
                // its relative links resolve inside the assets folder.
                String data = AssetLoader.readAsset(AssetLoader.ERROR_PAGE_PATH, MoreGamesAct.this);
                view.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true on every path stops the WebView from navigating by itself. A URL
                // containing "#exit" or "jdoe" closes the screen, any other URL opens in the
                // external viewer, and exceptions are only logged.
                try {
                    if( url.contains("#exit") || url.contains("jdoe") ) {
                        if( fromNotification ){
                            launchMainActivity();
                        }else{
                            finish();
                        }
                        return true;
                    }
                    launchBrowser(url);
                    return true;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    return true;
                }
            }

        });
        setContentView(webView);
    }

}
