/*
 * Turns an automation broadcast that asks to run a stored vault entry into a notification the user
 * must tap; the entry is never run from here. The action and entry id are checked first, then the
 * notification permission, then the vault lookup, and then a per-entry rate limit. Only after all
 * of these pass is a notification posted, and its tap opens RunEntryActivity for that entry.
 */
package app.obtavik.secure;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.util.UUID;

import org.androidlabs.obtavik.R;

import unnamed.CommandEntry;
import unnamed.VaultBiometrics;
import unnamed.VaultException;
import unnamed.VaultStore;

public final class AutomationReceiver extends BroadcastReceiver {
    public static final VaultStore throttle = new VaultStore(7);

    @Override public void onReceive(Context context, Intent intent) {
        try {
            // The expected action comes from VaultBiometrics.runEntryAction for this package, and
            // any other action is ignored.
            if (intent == null || !VaultBiometrics.runEntryAction(context.getPackageName()).equals(intent.getAction())) return;
            String requestedId = intent.getStringExtra("entry_id");
            String id = null;
            if (requestedId != null) {
                try {
                    // The round trip accepts only the canonical lowercase, zero-padded form. For
                    // example, "1-1-1-1-1" parses but prints as
                    // "00000001-0001-0001-0001-000000000001", so it is rejected.
                    String parsed = UUID.fromString(requestedId).toString();
                    if (parsed.equals(requestedId)) id = parsed;
                } catch (IllegalArgumentException ignored) {
                    // Do not launch the prompt for a malformed identifier.
                }
            }
            // On API 33 and above without POST_NOTIFICATIONS nothing could be shown, so the
            // request is dropped before the vault is read.
            if (id == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                    "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)) return;
            CommandEntry entry;
            // If the vault cannot be read, the request is dropped silently.
            try { entry = new VaultStore(context).readVault().findEntry(id); }
            catch (VaultException ignored) { return; }
            if (entry == null) return;
            SharedPreferences limits = context.getSharedPreferences("automation-throttle", Context.MODE_PRIVATE);
            // The slot is claimed per entry id against the monotonic elapsed-realtime clock, with
            // the limiter's state kept in the private "automation-throttle" preferences. A refusal
            // means no notification is posted.
            long now = SystemClock.elapsedRealtime(); boolean allowed = throttle.claimRateSlot(new VaultStore(limits, 1), id, now);
            if (!allowed) return;
            Intent launch = RunEntryActivity.createLaunchIntent(context, id).setData(
                    new Uri.Builder().scheme("obtavik").authority("run").appendPath(id).build())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent's extras instead of
            // reusing stale ones.
            PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Public version for the lock screen, which shows only generic text and hides the
            // entry title.
            Notification lockscreen = new Notification.Builder(context,
                    "protected-command-requests")
                    .setSmallIcon(R.drawable.ic_stat_vault).setContentTitle("Termux Vault")
                    .setContentText("Authentication required").build();
            Notification task = new Notification.Builder(context, "protected-command-requests")
                    .setSmallIcon(R.drawable.ic_stat_vault)
                    .setContentTitle(VaultBiometrics.sanitizeCommandTitle(entry.title))
                    .setContentText("Tap to authenticate and run").setCategory(Notification.CATEGORY_EVENT)
                    .setVisibility(Notification.VISIBILITY_SECRET).setPublicVersion(lockscreen)
                    .setContentIntent(pending).setAutoCancel(true).build();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The tag "tasker:" plus the id, with id 0, keeps one notification per entry, so a
            // repeated request replaces it rather than stacking.
            manager.notify("tasker:".concat(id), 0, task);
            // Removes any untagged notification posted under this id's hash code, so only the
            // tagged one remains.
            manager.cancel(id.hashCode());
        } catch (RuntimeException ignored) {
            // A malformed Tasker broadcast must not crash the automation surface.
        }
    }
}
