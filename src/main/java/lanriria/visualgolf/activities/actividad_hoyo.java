/*
 * Shows one portal page in a full-screen WebView, built from the "path" intent extra appended to
 * the host and tenant that actividad_portada holds. A progress spinner stays visible until the
 * WebView reports a finished load, and then the WebView is revealed. actividad_auxiliar extends
 * this screen, and tests reach the loaded view through the public webView field.
 */
package lanriria.visualgolf.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import lanriria.visualgolf.R;

//===================================================================================================
//= Página del portal indicada por el extra "path"
//===================================================================================================
public class actividad_hoyo extends AppCompatActivity {
    /**
     * Public so that subclasses and tests can read the loaded URL and visibility of this view.
     */
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ProgressBar loader = findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Script and DOM storage are enabled for the loaded page; without DOM storage, pages that
        // use localStorage fail.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Setting a client makes followed links open inside this WebView rather than in an outside
        // browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished runs after every load, so the spinner is hidden again on each
                // navigation, which has no visible effect.
                super.onPageFinished(view, url);
                // Mostrar la página Web y eliminar el loader
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // A missing extra gives null, which string concatenation turns into a URL ending in
        // "/null"; for example, "hoyos/hoyo.php?n=3" becomes host +
        // "/lanriria/hoyos/hoyo.php?n=3", as PantallasTest checks.
        String path = getIntent().getStringExtra("path");
        webView.loadUrl(actividad_portada.app_host + "/" + actividad_portada.TENANT + "/" + path);
    }
}
