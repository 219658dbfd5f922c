/*
 * Starts Firebase when the process starts, using the config that EcoPlugin.push caches in private
 * preferences. Both paths go through startFirebase, which is synchronized so the two callers
 * cannot initialize it twice at once.
 */
package uz.ecounion.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class EcoApp extends Application {

    static final String PREFS = "eco_firebase";

    @Override
    public void onCreate() {
        super.onCreate();
        // Bring Firebase up from the config cached by EcoPlugin.push(), if any.
        startFirebase(this);
    }

    static synchronized boolean startFirebase(Context ctx) {
        // An existing app means an earlier call already succeeded, so true is returned without
        // initializing again.
        if (!FirebaseApp.getApps(ctx).isEmpty()) return true;
        SharedPreferences store = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String appId = store.getString("appId", null);
        // appId marks whether a config was ever cached; without it nothing starts.
        if (appId == null) return false;
        try {
            FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(store.getString("apiKey", ""))
                .setProjectId(store.getString("projectId", ""))
                .setGcmSenderId(store.getString("senderId", ""))
                .build();
            FirebaseApp.initializeApp(ctx, options);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
