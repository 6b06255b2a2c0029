/*
 * Shows a web page in a WebView, loaded either from a URL extra or from an HTML string extra.
 * Unless SHOW_PERMANENTLY is set, a close button finishes the activity; when it is set, the Back
 * key is swallowed instead. A receiver registered in onCreate and unregistered in onDestroy
 * finishes the activity on a CLOSE_INTENT broadcast. Once the first page has loaded, the
 * WebViewClient keeps only links under the starting host and directory inside the view and hands
 * all others to outside apps.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;

import java.net.MalformedURLException;
import java.net.URL;

public class WebActivity extends MrXActivity {

    public static final String URL = "URL_EXTRA";

    public static final String HTML_DATA = "HTML_DATA_EXTRA";

    private static final String RESOURCE_ID = "ID_EXTRA";

    public static final String SHOW_PERMANENTLY = "SHOW_PERMANENTLY_EXTRA";

    /**
     * Action name of the close broadcast, built from the class name.
     */
    public static final String CLOSE_INTENT = WebActivity.class.getName() + "_" + "CLOSE_INTENT";

    private static final String TAG = WebActivity.class.getSimpleName();

    private static String mName = "MrX " + WebActivity.class.getSimpleName();

    private String url;

    private String htmlData;

    private boolean showPermanently = false;

    private IntentFilter intentFilter = new IntentFilter(CLOSE_INTENT);

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            SyGoLog.v(mName, "Received close broadcase event.");
            finish();
        }

    };

    private int id = -1;

    @Override
    public void onCreate(Bundle bundle) {

        // The method exists from KitKat on. Only a debuggable build opens its pages to a debugger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The receiver is registered before the early return below. onDestroy also runs after that
        // finish, so its unregister always has a matching registration.
        registerReceiver(mBroadCastReceiver, intentFilter);

        // Finishes at once when there are no extras, when neither URL nor HTML_DATA is given, or
        // whenever RESOURCE_ID is present.
        if (getIntent().getExtras() == null
                || (!getIntent().hasExtra(URL) && !getIntent().hasExtra(HTML_DATA))
                || getIntent().hasExtra(RESOURCE_ID)) {
            SyGoLog.e(mName, "No url,html data or id was passed to web view");
            finish();

            return;
        }

        url = getIntent().getStringExtra(URL);
        htmlData = getIntent().getStringExtra(HTML_DATA);
        id = getIntent().getIntExtra(RESOURCE_ID, -1);
        showPermanently = getIntent().getBooleanExtra(SHOW_PERMANENTLY, false);

        setContentView(R.layout.mrx_web_view);

        if (!showPermanently) {
            View closeButton = findViewById(R.id.web_view_close_btn);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    finish();
                }
            });
        }

        WebView wv = (WebView) findViewById(R.id.mrx_web_view);

        wv.getSettings().setJavaScriptEnabled(true);

        // The URL takes precedence when both extras are present.
        if (url != null) {
            wv.loadUrl(url);
        } else if (htmlData != null) {
            // A meta tag declaring UTF-8 is prepended so that the page text is read with that
            // charset.
            htmlData = "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
                    + htmlData;
            wv.loadData(htmlData, "text/html", "utf-8");
        } else {
            htmlData = Utils.loadResToString(id, this);
        }
        wv.getSettings().setBuiltInZoomControls(false);

        wv.setWebViewClient(new WebViewClient() {

            // False until the first page finishes, so the first load and any redirects on the way
            // stay in the view.
            boolean mLoaded = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // after the first page, only links below the same host and directory stay in the view
                if (mLoaded) {

                    if (url.startsWith("http")) {
                        try {
                            // Compares against the starting URL's host and the directory part of
                            // its path, which is everything before the last slash. A start path
                            // /docs/a.html gives /docs, so /docs/sub/b.html on the same host stays
                            // in the view while /other/c.html opens outside.
                            URL enclUrl = new URL(WebActivity.this.url);
                            String oldPath = enclUrl.getPath();

                            URL newUrl = new URL(url);
                            String newPath = newUrl.getPath();

                            if (newUrl.getHost().equals(enclUrl.getHost())
                                    && newPath.substring(0, Math.max(0, newPath.lastIndexOf('/'))).startsWith(
                                            oldPath.substring(0, Math.max(0, oldPath.lastIndexOf('/'))))) {
                                return false;
                            }

                            ActivityStarter.startActivity(WebActivity.this, new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;

                        } catch (MalformedURLException e) {
                            // A malformed URL falls through to the external view below.
                            e.printStackTrace();
                        }
                    }

                    // Non-http schemes, and http links that fail to parse, open in another app.
                    // Returning mLoaded, which is true here, stops the WebView from loading them
                    // itself.
                    ActivityStarter.startActivity(WebActivity.this, new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url)));
                }

                return mLoaded;
            }

            @Override
            public void onLoadResource(WebView view, String url) {

                SyGoLog.v(TAG, "load url: " + url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

                mLoaded = true;
            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        SyGoLog.v(mName, "unregister broadcast receiver");
        unregisterReceiver(mBroadCastReceiver);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With SHOW_PERMANENTLY there is no close button, and consuming Back here keeps the page
        // open; a CLOSE_INTENT broadcast still closes it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && showPermanently) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
