/*
 * Handles the broadcast that a protected command has finished, and posts at most one notification
 * per stored request. The run id, token and exit status are checked for shape first. Nothing
 * further happens unless the signers of the installed Termux app match the certificates trusted in
 * the vault and the completion channel is available. Under VaultBiometrics.requestLock, the
 * request saved in the "completion-requests" preferences is consumed only when the token matches
 * its stored hash. Its label then titles a notification that opens Termux.
 */
package app.obtavik.secure;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.androidlabs.obtavik.R;

import unnamed.EntryRecord;
import unnamed.BiometricPolicyNames;
import unnamed.TermuxIdentity;
import unnamed.VaultBiometrics;
import unnamed.VaultException;
import unnamed.VaultData;
import unnamed.VaultStore;

public final class CompletionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id; String secret; int status;
        try {
            // The action must be this package's name plus ".COMMAND_FINISHED".
            if (intent == null || !(context.getPackageName() + ".COMMAND_FINISHED").equals(intent.getAction())) return;
            id = intent.getStringExtra("run_id"); secret = intent.getStringExtra("token");
            if (!intent.hasExtra("status")) return;
            // A missing status extra was already rejected above, so the -1 default never reaches
            // the range check.
            status = intent.getIntExtra("status", -1);
        } catch (RuntimeException ignored) {
            // A malformed broadcast must not crash the receiver.
            return;
        }
        // isHexOfLength is checked with 16 for the run id and 32 for the token. Status must fit 0
        // to 255, the range of a process exit code.
        if (!VaultBiometrics.isHexOfLength(16, id) || !VaultBiometrics.isHexOfLength(32, secret) || status < 0 || status > 255) return;
        boolean trusted;
        try {
            VaultData vault = new VaultStore(context).readVault();
            // Any failure loading the vault or the package identity counts as untrusted, and the
            // broadcast is dropped.
            trusted = TermuxIdentity.load(context).matchesSigners(vault.trustedCertificates);
        }
        catch (PackageManager.NameNotFoundException | VaultException | RuntimeException unavailable) { trusted = false; }
        // Only notify for a trusted Termux and an available completion channel.
        if (!trusted || !BiometricPolicyNames.isAvailable(VaultBiometrics.getNotificationStatus(
                context, "protected-command-completions"))) return;
        VaultStore pending = null;
        if (VaultBiometrics.isHexOfLength(16, id)) {
            synchronized (VaultBiometrics.requestLock) {
                SharedPreferences requests = context.getSharedPreferences("completion-requests", Context.MODE_PRIVATE);
                final String saved;
                // A stored value of the wrong type is removed and the broadcast is dropped.
                try { saved = requests.getString(id, null); }
                catch (ClassCastException malformed) { requests.edit().remove(id).commit(); return; }
                if (saved != null) {
                    EntryRecord bound = VaultBiometrics.parseRequestRecord(saved);
                    // A record that cannot be parsed is removed so it cannot match later.
                    if (bound == null) requests.edit().remove(id).commit();
                    else try {
                        // Consume a request at most once.
                        if (VaultBiometrics.matchesHashedSecret(bound.text, secret) && requests.edit().remove(id).commit())
                            pending = new VaultStore(bound.label, 4);
                    } finally { bound.text = null; }
                }
            }
        }
        if (pending != null) {
            try {
                // The record's label, carried in pending.target, becomes the notification title.
                showCompletionNotification(context, (String) pending.target, id, status);
            } catch (RuntimeException ignored) {
                // Completion is only informational.
            }
        }
    }

    public static void showCompletionNotification(Context c, String label, String id, int status) {
        Intent open = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.termux", "com.termux.app.TermuxActivity"))
                .addCategory(Intent.CATEGORY_LAUNCHER).setData(new Uri.Builder().scheme("obtavik-complete").authority(id).build())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(c, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification lockscreen = new Notification.Builder(c, "protected-command-completions").setSmallIcon(R.drawable.ic_stat_vault)
                .setContentTitle("Termux Vault").setContentText("A protected command finished").build();
        // Status 0 reports success, and any other value in 1 to 255 reports that at least one line
        // failed.
        String result = status == 0 ? "All commands completed successfully" : "At least one line in this command failed";
        // Secret visibility with a generic public version keeps the command's name off the lock
        // screen, and only-alert-once avoids repeated sounds when the notification is updated.
        Notification notification = new Notification.Builder(c, "protected-command-completions").setSmallIcon(R.drawable.ic_stat_vault)
                .setContentTitle(VaultBiometrics.sanitizeCommandTitle(label))
                .setContentText(result + " — tap to open Termux").setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET).setPublicVersion(lockscreen).setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build();
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        // The tag "completion:" plus the id, with id 0, keeps one notification per run. The cancel
        // then removes any untagged notification posted under the id's hash.
        manager.notify("completion:".concat(id), 0, notification);
        manager.cancel(id.hashCode());
    }
}
