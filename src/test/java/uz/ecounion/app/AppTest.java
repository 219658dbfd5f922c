/*
 * Robolectric tests that start the app the way Android does and drive the Eco plugin through the
 * same JavaScript bridge the web app uses. The launch helper opens MainActivity from the launcher
 * intent. The call helper posts a bridge message, waits for the bridge thread, then drains the
 * main looper so the answer reaches the WebView. The held helper asks the splash screen whether it
 * still blocks drawing. Firebase instances are process-wide, so they are cleared after each test;
 * otherwise one test's FirebaseApp would still exist in the next.
 */
package uz.ecounion.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app as Android runs it: EcoApp and MainActivity from the manifest, Eco called as the web app calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The Application Robolectric builds from the manifest; startsFirebaseFromCachedConfig checks
     * that it is an EcoApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the shadow WebView a current provider package, so code that asks for the installed
     * WebView during launch finds one.
     */
    @Before
    public void deviceHasWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Without this, a FirebaseApp started by one test would survive, and the empty check in
     * startsFirebaseFromCachedConfig would fail.
     */
    @After
    public void stopFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * setup() takes the activity through create, start and resume, which launchesTheBundledWebApp
     * checks as RESUMED.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Posts a call as native-bridge.js does and returns the answer evaluated on the WebView. */
    private String call(MainActivity activity, String method, String options) throws InterruptedException {
        // The callbackId is always 1, because only the last evaluated script is read back.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"Eco\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        // The latch task is queued on the bridge after the posted call, so awaiting it waits until
        // the call has been handled; the five-second limit turns a hang into a failure.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The plugin's answer is evaluated on the WebView through the main thread, so the main
        // looper must run before the script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Whether the splash screen still cancels the first draw. */
    private static boolean held(MainActivity activity) {
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true means the
        // splash is still showing.
        return activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void startsFirebaseFromCachedConfig() {
        assertTrue(app instanceof EcoApp);
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        // commit() writes synchronously, so the cached config is on disk before onCreate reads it.
        app.getSharedPreferences(EcoApp.PREFS, Context.MODE_PRIVATE).edit()
            .putString("appId", "1:42:android:abc").putString("apiKey", "key")
            .putString("projectId", "eco-union").putString("senderId", "42").commit();
        // Running onCreate again stands in for a new process start.
        app.onCreate(); // the next process start, now with the config cached
        assertEquals("eco-union", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test
    public void launchesTheBundledWebApp() throws Exception {
        MainActivity activity = launch();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.getBridge().getPlugin("Eco"));
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", webView.getUrl());
        // localhost requests are served from the bundled assets by the bridge's WebViewClient.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/"));
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        String html = new Scanner(page.getData()).useDelimiter("\\A").next();
        assertTrue(html.contains("Capacitor.nativePromise('Eco', 'ready'"));
    }

    @Test
    public void splashStaysUntilTheFirstReveal() throws Exception {
        // Each of four fresh launches releases the splash differently: the ready call, a finished
        // page load, a load error, or the timeout.
        MainActivity activity = launch();
        assertTrue(held(activity));
        assertTrue(call(activity, "ready", "{}").contains("\"success\":true"));
        assertFalse(held(activity));

        activity = launch();
        WebView webView = activity.getBridge().getWebView();
        pageFinished(webView);
        assertFalse(held(activity));

        activity = launch();
        webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, get("https://localhost/"),
            new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        assertFalse(held(activity));

        activity = launch();
        // Still held after 7 seconds but released after 8, so the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(held(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(held(activity));
    }

    @Test
    public void backLeavesOnlyFromTheStartPages() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        // Two history entries on a non-start page: back should go back once and keep the task in
        // front.
        shadowOf(webView).pushEntryToHistory("https://localhost/news");
        shadowOf(webView).pushEntryToHistory("https://localhost/news/7");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With the dashboard as the current entry, back leaves the app instead: goBack stays at 1
        // and the task moves to the back.
        shadowOf(webView).pushEntryToHistory("https://localhost/dashboard");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsAreInDp() throws Exception {
        // Robolectric's display has no system bars unless asked: give it its 24 dp status bar.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        ReflectionHelpers.callInstanceMethod(
            ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"), "setStatusBarBehavior",
            ClassParameter.from(Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")));
        // At xxhdpi a dp is 3 px, so a 72 px status bar is reported as top 24 only if the plugin
        // converts to dp.
        MainActivity activity = launch();
        assertTrue(call(activity, "insets", "{}").contains("\"data\":{\"top\":24,\"bottom\":0}"));
    }

    @Test
    public void pushCachesTheConfigAndStartsFirebase() throws Exception {
        MainActivity activity = launch();
        // senderId is missing, so push rejects the config and caches nothing.
        String answer = call(activity, "push", "{\"appId\":\"1:42:android:abc\",\"apiKey\":\"key\",\"projectId\":\"eco-union\"}");
        assertTrue(answer.contains("\"message\":\"Incomplete Firebase config\""));
        assertTrue(app.getSharedPreferences(EcoApp.PREFS, Context.MODE_PRIVATE).getAll().isEmpty());

        // All four keys are present but appId is empty. The call answers ready false instead of an
        // error, and the app restarts with that cache.
        answer = call(activity, "push", "{\"appId\":\"\",\"apiKey\":\"key\",\"projectId\":\"eco-union\",\"senderId\":\"42\"}");
        assertTrue(answer.contains("\"data\":{\"ready\":false}"));
        app.onCreate(); // the next start with that config cached

        // A complete config starts Firebase with its sender id and replaces the cached projectId.
        answer = call(activity, "push", "{\"appId\":\"1:42:android:abc\",\"apiKey\":\"key\",\"projectId\":\"eco-union\",\"senderId\":\"42\"}");
        assertTrue(answer.contains("\"data\":{\"ready\":true}"));
        assertEquals("42", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        assertEquals("eco-union", app.getSharedPreferences(EcoApp.PREFS, Context.MODE_PRIVATE).getString("projectId", null));
    }

    @Test
    public void hapticPerformsTheKindsConstant() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        // success maps to CONFIRM and error to REJECT; with no kind given, KEYBOARD_TAP is used.
        call(activity, "haptic", "{\"kind\":\"success\"}");
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(webView).lastHapticFeedbackPerformed());
        call(activity, "haptic", "{\"kind\":\"error\"}");
        assertEquals(HapticFeedbackConstants.REJECT, shadowOf(webView).lastHapticFeedbackPerformed());
        call(activity, "haptic", "{}");
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(webView).lastHapticFeedbackPerformed());
    }

    /** The WebView engine reports the page complete, as it does before onPageFinished. */
    private static void pageFinished(WebView webView) {
        // The real engine is wrapped in a proxy that reports progress 100 and forwards every other
        // method, so onPageFinished sees a completed page.
        Object engine = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(engine.getClass().getClassLoader(),
            engine.getClass().getInterfaces(), (proxy, method, args) ->
                method.getName().equals("getProgress") ? 100 : method.invoke(engine, args)));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
    }

    /**
     * A minimal main-frame GET with no headers, no redirect and no gesture, enough for
     * shouldInterceptRequest and onReceivedError.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
