package uz.ecounion.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // Keeps the splash on screen until set by Eco.ready() (see EcoPlugin),
    // a finished page load, a load error, or the safety timeout below.
    private boolean painted = false;

    void reveal() {
        painted = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate(), as the splash screen library requires.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // Polled while the splash is shown. It stays up until the first reveal(), and a later
        // reveal() has no further effect.
        splash.setKeepOnScreenCondition(() -> !painted);
        splash.setOnExitAnimationListener(provider -> provider.getView()
            .animate().alpha(0f).setDuration(200)
            .withEndAction(provider::remove).start());

        // Registered before super.onCreate(), because the bridge that loads plugins is built
        // there.
        registerPlugin(EcoPlugin.class);
        super.onCreate(savedInstanceState);
        // Without a bridge, only the 8 s timeout below, the web listener and the back handler are
        // skipped, so the splash stays until Eco.ready().
        if (this.bridge == null) return;
        this.bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                reveal();
            }

            @Override
            public void onReceivedError(WebView view) {
                // Never leave the user on a stuck splash.
                reveal();
            }
        });

        // Safety net: a web layer that never calls Eco.ready() must not
        // leave the user on a permanent splash.
        new Handler(Looper.getMainLooper()).postDelayed(this::reveal, 8000);

        // Hardware/gesture back: on /dashboard and /login (or with no
        // history) the app goes to the background; elsewhere it walks the
        // WebView's own history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge.getWebView();
                // valueOf guards against a null URL. A null path always backgrounds the app.
                String path = Uri.parse(String.valueOf(webView.getUrl())).getPath();
                if (path != null
                        && !path.equals("/dashboard")
                        && !path.equals("/login")
                        && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Background the task instead of finishing the activity.
                    moveTaskToBack(true);
                }
            }
        });
    }
}
