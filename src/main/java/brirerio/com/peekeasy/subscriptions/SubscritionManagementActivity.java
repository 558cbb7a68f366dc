/*
 * Opens the Google Play account subscriptions page inside a WebView, with a back button that
 * closes the screen with a slide animation. initWebView sets up scripting, storage and cookies,
 * then installs a client that shows load errors as a toast and cancels the load on SSL errors. Any
 * link the page tries to open is handed to an external app instead of loading in the WebView.
 */
package brirerio.com.peekeasy.subscriptions;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import brirerio.com.peekeasy.R;

public class SubscritionManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscrition_management);


        ///TAP BACK
        Button backButton = findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });



        initWebView();

    }









    protected void initWebView() {


        WebView webView = findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();


        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);



        // These cookie and mixed-content calls need API 21 or higher, so older devices skip them.
        // Every cookie is removed first, so each visit starts without an earlier session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // set session
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            CookieManager.setAcceptFileSchemeCookies(true);
        }

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Reports the failure to the user only; the WebView stays on whatever it shows for
                // the error.
                Toast.makeText(SubscritionManagementActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.e(this.getClass().getName(), error.toString());
                // Cancelling the handler stops the page from loading over a connection with a
                // certificate error.
                handler.cancel();
            }
        });


        webView.loadUrl("https://play.google.com/store/account/subscriptions");

    }
}
