/*
 * Runs once each time the process starts. It creates a Handler on the main looper, registers
 * ActivityTracker for activity lifecycle callbacks, and creates the two notification channels
 * whose IDs SettingsActivity checks. It then removes stale keys from the completion-requests
 * preferences.
 */
package app.obtavik.secure;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

import unnamed.BiometricPolicyTask;
import unnamed.TrackedObjects;
import unnamed.VaultBiometrics;
import unnamed.ActivityTracker;

/** Registers activity tracking, creates notification channels and clears stored completion requests. */
public final class VaultApplication extends Application {
    public final TrackedObjects store = new TrackedObjects();
    /**
     * Backed by an IdentityHashMap, so membership compares references rather than equals and two
     * distinct objects never merge into one entry.
     */
    public final Set liveActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    public Handler mainHandler;

    @Override public final void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(new ActivityTracker(this));
        NotificationChannel requestChannel = new NotificationChannel(
                "protected-command-requests",
                "Protected command requests",
                NotificationManager.IMPORTANCE_HIGH);
        requestChannel.setDescription("Authentication requests initiated by Tasker");
        requestChannel.setShowBadge(true);
        // Creating a channel whose ID already exists does not reset settings the user changed,
        // such as importance, so repeating this at each start keeps the user's choices.
        getSystemService(NotificationManager.class).createNotificationChannel(requestChannel);
        NotificationChannel completionChannel = new NotificationChannel(
                "protected-command-completions",
                "Protected command completions",
                NotificationManager.IMPORTANCE_DEFAULT);
        completionChannel.setDescription("Optional completion status for protected commands");
        completionChannel.setShowBadge(true);
        getSystemService(NotificationManager.class).createNotificationChannel(completionChannel);
        // Holding VaultBiometrics.requestLock keeps the read, the removals and the commit together
        // with respect to other code using that lock. loadRequestIndex works on the getAll
        // snapshot, and only keys in the map at expired.second are removed. commit writes
        // synchronously before the lock is released.
        synchronized (VaultBiometrics.requestLock) {
            SharedPreferences requests = getSharedPreferences("completion-requests", MODE_PRIVATE);
            BiometricPolicyTask expired = VaultBiometrics.loadRequestIndex(requests.getAll());
            HashMap<String, Boolean> staleKeys = (HashMap<String, Boolean>) expired.second;
            if (!staleKeys.isEmpty()) {
                SharedPreferences.Editor editor = requests.edit();
                for (String key : staleKeys.keySet()) editor.remove(key);
                editor.commit();
            }
        }
    }
}
