/*
 * Exposes four calls to the web layer. ready and haptic post their view work to the UI thread, and
 * insets reads the system bar sizes. push saves the Firebase config to the preferences file that
 * EcoApp reads at startup, then tries to start Firebase right away. Every call resolves, except
 * push, which rejects when a field is missing.
 */
package uz.ecounion.app;

import android.content.Context;
import android.os.Build;
import android.view.HapticFeedbackConstants;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native bridge for the web app: splash-to-app handoff, safe-area insets,
 * Firebase config and haptic feedback.
 */
@CapacitorPlugin(name = "Eco")
public class EcoPlugin extends Plugin {

    /** Called by the web app once its first screen is ready to paint. */
    @PluginMethod
    public void ready(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).reveal();
            }
        });
        // Resolves at once, before the posted reveal has necessarily run.
        call.resolve();
    }

    /** Status/navigation bar heights, reported in density-independent
     *  pixels.
     */
    @PluginMethod
    public void insets(PluginCall call) {
        WindowInsetsCompat root = ViewCompat.getRootWindowInsets(
            getActivity().getWindow().getDecorView());
        // When no root insets are available yet, zeros are reported.
        Insets bars = root == null
            ? Insets.NONE
            : root.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = getContext().getResources().getDisplayMetrics().density;
        JSObject out = new JSObject();
        // Example: a 72 px status bar at density 3.0 gives 24.0.
        out.put("top", bars.top / density);
        out.put("bottom", bars.bottom / density);
        call.resolve(out);
    }

    /** Caches the Firebase config from the web app and starts Firebase
     *  with it.
     */
    @PluginMethod
    public void push(PluginCall call) {
        String appId = call.getString("appId");
        String apiKey = call.getString("apiKey");
        String projectId = call.getString("projectId");
        String senderId = call.getString("senderId");
        // All four fields are required; a partial config is rejected and nothing is cached.
        if (appId == null || apiKey == null || projectId == null || senderId == null) {
            call.reject("Incomplete Firebase config");
            return;
        }
        Context ctx = getContext();
        // apply writes to disk in the background, but the in-memory values are visible at once to
        // the startFirebase call below.
        ctx.getSharedPreferences(EcoApp.PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("appId", appId)
            .putString("apiKey", apiKey)
            .putString("projectId", projectId)
            .putString("senderId", senderId)
            .apply();
        JSObject out = new JSObject();
        // If Firebase is already running, this reports true without re-initializing, so a changed
        // config only takes effect in the next process.
        out.put("ready", EcoApp.startFirebase(ctx));
        call.resolve(out);
    }

    /** Native haptic feedback on the WebView. */
    @PluginMethod
    public void haptic(PluginCall call) {
        String kind = call.getString("kind", "tap");
        // Tap is the default. Only on API 30 and up do "success" and "error" map to CONFIRM and
        // REJECT.
        int feedback = HapticFeedbackConstants.KEYBOARD_TAP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if ("success".equals(kind)) {
                feedback = HapticFeedbackConstants.CONFIRM;
            } else if ("error".equals(kind)) {
                feedback = HapticFeedbackConstants.REJECT;
            }
        }
        // A final copy is needed because the lambda cannot capture the reassigned variable.
        int effect = feedback;
        getActivity().runOnUiThread(() ->
            getBridge().getWebView().performHapticFeedback(effect));
        call.resolve();
    }
}
