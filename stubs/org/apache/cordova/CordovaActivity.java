// Stand-in for the Cordova host (org.apache.cordova:framework can't run here, see README.md):
// only the members that this project's plugins call, and what a host needs to read their results.
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

/** The activity that shows the web app: a WebView that loads the given URL. */
public class CordovaActivity extends Activity {
    protected String launchUrl = "file:///android_asset/www/index.html";

    public void loadUrl(String url) {
        // No plugin bridge here, unlike Cordova.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url);
    }
}
