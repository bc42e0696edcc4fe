/*
 * Shows one legal text, chosen by the "notice-type" extra, in a WebView that fills the activity.
 * setUpWebView builds a new WebView on each call, picks an HTML asset, puts the text in place of
 * %BODY%, sets the action-bar title and installs a link handler; onCreate and onNewIntent both
 * call it. Links to the privacy or cookie pages open this activity again with that type, mail
 * links go to a mail app, and any other link loads inside the WebView. Back walks the WebView's
 * history first and finishes the activity only when there is no history left.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Scanner;

import timber.log.Timber;

public class LegalNoticeActivity extends AppCompatActivity {
    public WebView webView;

    public static void start(Context activityAndroidPrintSettings, String noticeType) {
        // NEW_TASK lets callers pass a context that is not an activity, such as a service or the
        // application.
        activityAndroidPrintSettings.startActivity(new Intent(activityAndroidPrintSettings, LegalNoticeActivity.class).putExtra("notice-type", noticeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public final void setUpWebView() {
        String template;
        try {
            // Building a WebView with the activity context can throw Resources.NotFoundException.
            // The fallback uses the application context and skips forced dark mode.
            webView = new WebView(this);
            // Force-dark is applied only when the WebView supports it and the device is in night
            // mode.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && isNightMode()) {
                WebSettings settings = this.webView.getSettings();
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
            }
        } catch (Resources.NotFoundException unused) {
            Timber.w("Creating WebView instance with application context");
            this.webView = new WebView(getApplicationContext());
        }
        setContentView(this.webView);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String noticeType = getIntent().getStringExtra("notice-type");
        // The four text notices share page_template.html and the licenses page has its own asset.
        // Any other type gets an empty template and so a blank page.
        if (!TextUtils.equals("eula", noticeType) && !TextUtils.equals("privacy", noticeType) && !TextUtils.equals("analytics", noticeType) && !TextUtils.equals("cookie", noticeType)) {
            template = TextUtils.equals("open-source-licenses", noticeType) ? loadFile("open_source_licenses.html") : "";
        } else {
            template = loadFile("page_template.html");
        }
        // A missing "notice-type" extra throws NullPointerException at the switch.
        // Unknown values fall through with an empty body and title.
        String body = "";
        String title = "";
        switch (noticeType) {
            case "analytics":
                // The analytics text is formatted with the privacy URI, so tapping that link in
                // the page goes through handleUrl and opens the privacy notice.
                body = getString(R.string.analytics_text, getString(R.string.privacy_uri));
                title = getString(R.string.calnolin_analytics_statement);
                break;
            case "cookie":
                body = getString(R.string.cookie_policy);
                title = getString(R.string.calnolin_cookie_policy);
                break;
            case "eula":
                body = getString(R.string.calnolin_eula_text);
                title = getString(R.string.calnolin_eula_information_title);
                break;
            case "open-source-licenses":
                // No body is set for this type, so any %BODY% in the licenses asset is replaced
                // with nothing.
                title = getString(R.string.calnolin_open_source_title);
                break;
            case "privacy":
                body = getString(R.string.calnolin_privacy_text);
                title = getString(R.string.calnolin_privacy_statement);
                break;
        }
        // Only the body text depends on the layout direction. The title goes to the action
        // bar unchanged.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            body = "<div dir='rtl'>" + body + "</div>";
        }
        String page = template.replace("%BODY%", body);
        getSupportActionBar().setTitle(title);
        this.webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
        WebSettings pageSettings = this.webView.getSettings();
        // Wide viewport together with overview mode fits the page to the screen width. Pinch zoom
        // is on, but the on-screen zoom buttons are hidden.
        pageSettings.setUseWideViewPort(true);
        pageSettings.setLoadWithOverviewMode(true);
        pageSettings.setBuiltInZoomControls(true);
        pageSettings.setDisplayZoomControls(false);
        this.webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL itself; returning false lets
            // it load the URL in place.
            public final boolean handleUrl(String url) {
                LegalNoticeActivity legalNoticeActivity = LegalNoticeActivity.this;
                if (url.equals(legalNoticeActivity.getString(R.string.privacy_uri))) {
                    Intent putExtra = new Intent(legalNoticeActivity, LegalNoticeActivity.class).putExtra("notice-type", "privacy");
                    // setIntent also updates this instance, so a later setUpWebView here, as from
                    // onNewIntent, reads the new type.
                    legalNoticeActivity.setIntent(putExtra);
                    legalNoticeActivity.startActivity(putExtra);
                    return true;
                } else if (url.equals(legalNoticeActivity.getString(R.string.cookie_uri))) {
                    Intent putExtra2 = new Intent(legalNoticeActivity, LegalNoticeActivity.class).putExtra("notice-type", "cookie");
                    legalNoticeActivity.setIntent(putExtra2);
                    legalNoticeActivity.startActivity(putExtra2);
                    return true;
                } else if (!url.startsWith(legalNoticeActivity.getString(R.string.mailto_link))) {
                    return false;
                } else {
                    try {
                        // If starting the mail intent throws, the error is logged and false is
                        // returned, so the WebView handles the link itself.
                        legalNoticeActivity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                        Timber.e("Error starting mail %s", e.getMessage());
                        return false;
                    }
                }
            }

            // The request-based overload and the older string overload both route to handleUrl, so
            // links behave the same on old and new Android versions.
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView2, WebResourceRequest webResourceRequest) {
                return handleUrl(webResourceRequest.getUrl().toString());
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUrl(url);
            }
        });
    }

    private String loadFile(String fileName) {
        // "\\A" as delimiter reads the whole asset as a single token
        try (Scanner scanner = new Scanner(getAssets().open(fileName))) {
            // An empty asset gives an empty string. An open or read failure is logged and also
            // gives an empty string.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            Timber.e(e, "Error loading resource");
            return "";
        }
    }

    @JavascriptInterface
    public boolean isNightMode() {
        // True only when the night bits of uiMode equal UI_MODE_NIGHT_YES; the undefined and "no"
        // values both count as day.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setUpWebView();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                WebView webView = LegalNoticeActivity.this.webView;
                // The null check covers a back press that arrives before any WebView exists.
                if (webView == null || !webView.canGoBack()) {
                    LegalNoticeActivity.this.finish();
                } else {
                    LegalNoticeActivity.this.webView.goBack();
                }
            }
        });
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setUpWebView();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // This item calls onBackPressed, so the callback registered in onCreate runs and the
        // WebView's history is walked before the activity finishes.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
