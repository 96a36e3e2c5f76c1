/*
 * Runs one stored protected command in Termux for the entry id passed in the launch intent.
 * onCreate claims a per-entry lock in the shared TrustRegistry.registry set.
 * startCommandIfPermitted then checks the Termux run-command permission, reads the vault, and
 * starts either biometric unlock or a trust prompt for the installed Termux identity.
 * runAuthorizedCommand receives the decrypted result, re-checks that identity, and opens a
 * loopback server socket. A HandshakeTask thread feeds the command bytes to a bash script that
 * Termux is asked to run and that connects back to the socket. The holdsEntryLock, launching and
 * handedOff flags order these steps, and onResume shows an error held in resumeState.
 */
package app.obtavik.secure;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BiometricPolicyTask;
import unnamed.RunEntryDialogClick;
import unnamed.CommandEntry;
import unnamed.BiometricPolicyNames;
import unnamed.RunEntryCancelListener;
import unnamed.VaultData;
import unnamed.RunEntryCallback;
import unnamed.BiometricKeySource;
import unnamed.RunResult;
import unnamed.TrustRegistry;
import unnamed.VaultStore;
import unnamed.SetupToggleCallback;
import unnamed.TermuxIdentity;
import unnamed.HandshakeTask;
import unnamed.SelectionBaseActivity;
import unnamed.HandoffCompleter;
import unnamed.VaultBiometrics;
import unnamed.UiStyles;
import unnamed.CryptoUtil;
import unnamed.CommandDescriber;
import unnamed.DispatchRunnable;
import unnamed.ActionRunnable;
import unnamed.VaultException;
import unnamed.VaultCrypto;

public final class RunEntryActivity extends SelectionBaseActivity {

    /**
     * Entry id taken from the "entry_id" extra. It is the key held in TrustRegistry.registry while
     * this activity owns the entry.
     */
    public String entryId;
    public TextView statusView;
    /**
     * Set once the vault has been read for a launch. It is never cleared, so each activity
     * instance starts at most one launch.
     */
    public boolean launching;
    /**
     * True only while this instance's entryId is in the shared registry. Most paths check it to
     * learn whether the attempt is still live.
     */
    public boolean holdsEntryLock;
    /**
     * Set when the command bytes leave the RunResult. After that, onDestroy and onSelectionReset
     * no longer release the lock or abort.
     */
    public boolean handedOff;
    /**
     * Limits the permission dialog to one showing per activity instance.
     */
    public boolean permissionDialogShown;
    /**
     * Its keepProtectedGlobally field tracks the resumed state. Its activity field may hold a
     * nested SetupToggleCallback carrying a pending error.
     */
    public final SetupToggleCallback resumeState = new SetupToggleCallback();

    /**
     * The id given here must parse as a UUID, or onCreate finishes at once.
     */
    public static Intent createLaunchIntent(Context context, String entryId) {
        return new Intent(context, RunEntryActivity.class)
                .putExtra("entry_id", entryId);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryId = getIntent().getStringExtra("entry_id");
        try {
            // Parsing only validates the id. A malformed or null extra makes fromString throw, and
            // the activity closes without taking the lock.
            UUID.fromString(entryId);
        } catch (Exception e) {
            finish();
            return;
        }
        boolean locked;
        if (entryId == null) {
            locked = false;
        } else {
            HashSet entries = TrustRegistry.registry;
            synchronized (entries) {
                // HashSet.add returns false when the id is already present, so at most one
                // activity per entry can prepare a command at a time, across all instances sharing
                // TrustRegistry.registry.
                locked = entries.add(entryId);
            }
        }
        // A second launch for an entry that is already in progress only shows a toast and closes.
        // It does not touch the lock held by the first activity.
        if (!locked) {
            Toast.makeText(this, "This command is already being prepared.", Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        holdsEntryLock = true;

        LinearLayout root = UiStyles.createFormLayout(this);
        root.setGravity(Gravity.CENTER);
        statusView = UiStyles.createTextView(this, "Preparing protected command…",
                17, UiStyles.COLOR_TEXT_MUTED);
        statusView.setGravity(Gravity.CENTER);
        root.addView(statusView, UiStyles.matchWidthLayoutParams());
        setContentView(root);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Dismisses any notification for this entry, both the form tagged "tasker:<id>" with id 0
        // and the untagged one whose id is the entry id's hash code.
        manager.cancel("tasker:" + entryId, 0);
        manager.cancel(entryId.hashCode());

        startCommandIfPermitted();
    }

    @Override
    public final void onDestroy() {
        // Once handed off, destruction leaves the entry in the registry rather than removing it
        // here.
        if (!handedOff) {
            releaseEntryLock();
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // keepProtectedGlobally tracks whether the activity is currently resumed.
        resumeState.keepProtectedGlobally = true;
        // A deferred error is stored as a nested SetupToggleCallback: its activity field holds the
        // message and keepProtectedGlobally holds the Open Termux flag. It is cleared before
        // showing so it appears only once.
        SetupToggleCallback pending = (SetupToggleCallback) resumeState.activity;
        resumeState.activity = null;
        if (pending != null) {
            showErrorDialog((String) pending.activity, pending.keepProtectedGlobally);
        }
    }

    @Override
    public final void onPause() {
        resumeState.keepProtectedGlobally = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code 2401 used in startCommandIfPermitted is handled; other codes are
        // left to the superclass.
        if (requestCode != 2401) {
            return;
        }
        // An empty grantResults array counts as a denial and leads to the explanatory dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCommandIfPermitted();
        } else {
            showPermissionDialog();
        }
    }

    @Override
    public final void onSelectionReset() {
        // Aborts only before handoff and when no deferred error is waiting for onResume, so a
        // pending error dialog is not lost to finish().
        if (!handedOff && resumeState.activity == null) {
            abortLaunch();
        }
    }

    /**
     * Gives up the entry lock before finishing, so a new launch for the same entry is not refused.
     */
    public final void abortLaunch() {
        releaseEntryLock();
        finish();
    }

    /**
     * Looks up the entry again in the given vault and checks that the current Termux signers still
     * match the vault's trusted certificates before decrypting with the key. It returns null when
     * the entry is gone or the identity changed. It throws VaultException with code 1 when Termux
     * cannot be found.
     */
    public final RunResult decryptEntry(VaultData vaultFile, byte[] key) throws VaultException {
        CommandEntry entry = vaultFile.findEntry(entryId);
        if (entry != null) {
            TermuxIdentity currentIdentity;
            try {
                currentIdentity = TermuxIdentity.load(this);
            } catch (PackageManager.NameNotFoundException e) {
                throw new VaultException(1, "Termux is no longer installed", e);
            }
            if (currentIdentity.matchesSigners(vaultFile.trustedCertificates)) {
                return new RunResult(VaultCrypto.decryptCommand(entry, key),
                        VaultBiometrics.sanitizeCommandTitle(entry.title),
                        entry.pauseAfterRun, entry.notifyWhenFinished, entry.hideTerminalOutput);
            }
            BiometricKeySource.logWarning("Termux identity changed during authorization");
            return null;
        }
        BiometricKeySource.logWarning("Entry no longer exists");
        return null;
    }

    public final void startCommandIfPermitted() {
        // launching stops a second start, for example from a permission result, once the vault has
        // been read. A false holdsEntryLock means the lock was already given up.
        if (launching || !holdsEntryLock) {
            return;
        }
        // The permission must be granted before anything is read from the vault; without it the
        // method ends here and nothing is held but the lock.
        if (checkSelfPermission("com.termux.permission.RUN_COMMAND")
                != PackageManager.PERMISSION_GRANTED) {
            statusView.setText("Termux permission required");
            SharedPreferences preferences = getSharedPreferences("android-permission-requests", MODE_PRIVATE);
            // The system prompt is requested only once per install, using this preference flag.
            // Every later attempt goes straight to the explanatory dialog.
            if (!preferences.getBoolean("termux-run-command-requested", false)) {
                preferences.edit().putBoolean("termux-run-command-requested", true).apply();
                requestPermissions(
                        new String[]{"com.termux.permission.RUN_COMMAND"},
                        2401);
            } else {
                showPermissionDialog();
            }
            return;
        }

        // Set before reading the vault. A failure below goes through failWithMessage, which also
        // clears holdsEntryLock, so no retry can start.
        launching = true;
        ArrayList signers;
        TermuxIdentity currentIdentity;
        try {
            VaultData vaultFile = new VaultStore(this).readVault();
            signers = vaultFile.trustedCertificates;
            // The entry is checked here so a deleted entry fails before any biometric or trust
            // prompt appears.
            if (vaultFile.findEntry(entryId) == null) {
                throw new VaultException("Entry no longer exists");
            }
            currentIdentity = TermuxIdentity.load(this);
        } catch (PackageManager.NameNotFoundException e) {
            failWithMessage("Termux is not installed in this Android profile.");
            return;
        } catch (VaultException e) {
            failWithMessage(e.getMessage());
            return;
        }
        boolean identityMatches = currentIdentity.matchesSigners(signers);
        // trustChanged is false whenever the vault has no trusted certificates, so a first-time
        // trust prompt is told apart from a change of signer.
        boolean trustChanged = !signers.isEmpty() && !identityMatches;
        // A matching identity goes straight to biometric unlock with RunEntryCallback. Any
        // mismatch first shows the trust prompt, with ActionRunnable and DispatchRunnable as its
        // two outcomes.
        if (identityMatches) {
            VaultBiometrics.runBiometricUnlock(this, new CommandDescriber(2, entryId), new RunEntryCallback(this));
        } else {
            VaultBiometrics.showTrustPrompt(
                    this,
                    currentIdentity,
                    trustChanged,
                    new ActionRunnable(this, currentIdentity, 4),
                    new DispatchRunnable(this, 3));
        }
    }

    public final void failWithMessage(String message) {
        releaseEntryLock();
        showErrorDialog(message, false);
    }

    /**
     * Idempotent: the first call clears holdsEntryLock, so later calls return early and never
     * remove an id that another activity may since have claimed.
     */
    public final void releaseEntryLock() {
        if (!holdsEntryLock) {
            return;
        }
        holdsEntryLock = false;
        if (entryId == null) {
            return;
        }
        HashSet entries = TrustRegistry.registry;
        synchronized (entries) {
            entries.remove(entryId);
        }
    }

    public final void showPermissionDialog() {
        if (permissionDialogShown || !holdsEntryLock || isFinishing() || isDestroyed()) {
            return;
        }
        permissionDialogShown = true;
        // The rationale flag decides the dialog's wording and buttons. True offers both a new
        // request and app settings; false offers only app settings.
        boolean canPromptAgain = shouldShowRequestPermissionRationale(
                "com.termux.permission.RUN_COMMAND");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Termux permission required")
                .setMessage(canPromptAgain
                        ? "Run commands in Termux environment was denied. Request it again, or open App info → Permissions and allow it manually."
                        : "Open App info → Permissions and allow Run commands in Termux environment, then run the command again.")
                .setNegativeButton("Cancel", new RunEntryDialogClick(this, 0))
                .setOnCancelListener(new RunEntryCancelListener(this, 0));
        if (canPromptAgain) {
            dialog.setPositiveButton("Request again", new RunEntryDialogClick(this, 1));
            dialog.setNeutralButton("App settings", new RunEntryDialogClick(this, 2));
        } else {
            dialog.setPositiveButton("Open app settings", new RunEntryDialogClick(this, 3));
        }
        UiStyles.showDialog(dialog);
    }

    /**
     * Handles the result of authorization. A null result means authorization failed and is shown
     * as an error.
     */
    public final void runAuthorizedCommand(RunResult authorized) {
        if (authorized == null) {
            failWithMessage("The protected command could not be authorized.");
            return;
        }
        String title = authorized.title;
        // The activity stopped being live while authorization ran. The decrypted bytes are wiped
        // and the method returns quietly, with no dialog.
        if (!holdsEntryLock || isFinishing() || isDestroyed()) {
            CryptoUtil.wipe(authorized.commandBytes);
            authorized.commandBytes = null;
            return;
        }
        boolean notify = authorized.notifyOnCompletion;
        // A requested completion notification is dropped, with a toast, when its channel is
        // unavailable. The command still runs.
        if (notify && !BiometricPolicyNames.isAvailable(VaultBiometrics.getNotificationStatus(
                this, "protected-command-completions"))) {
            notify = false;
            Toast.makeText(this,
                    "Completion notifications are blocked; the command will run without one.",
                    Toast.LENGTH_LONG).show();
        }
        BiometricPolicyTask notification = null;
        if (notify) {
            try {
                notification = VaultBiometrics.createCompletionRequest(this, title);
            } catch (VaultException e) {
                CryptoUtil.wipe(authorized.commandBytes);
                authorized.commandBytes = null;
                failWithMessage("The completion notification could not be prepared.");
                return;
            }
        }
        statusView.setText("Securely handing off to Termux…");
        // The bytes are moved out of the RunResult so only this local reference remains. From
        // handedOff onward, every failure goes through handoff.complete instead of
        // failWithMessage.
        byte[] command = authorized.commandBytes;
        authorized.commandBytes = null;
        handedOff = true;
        boolean pauseOnSuccess = authorized.pauseOnSuccess;
        boolean hideOutput = authorized.hideOutput;
        final BiometricPolicyTask completion = notification;
        RunEntryCallback callback = new RunEntryCallback(this);
        AtomicBoolean completed = new AtomicBoolean(false);
        // completed is shared by the handshake thread and the failure paths below.
        // HandoffCompleter receives it with the callback and the optional notification request.
        HandoffCompleter handoff = new HandoffCompleter(completed, callback, this, completion);

        // 262144 bytes (256 KiB) is also the largest length the bash script accepts, so any
        // payload it could reject on size is stopped here.
        if (command == null || command.length == 0
                || command.length > 262144) {
            CryptoUtil.wipe(command);
            handoff.complete("Command data is invalid.", false);
            return;
        }

        // Re-check that the installed Termux is still trusted by the vault before handing off.
        try {
            // The vault and Termux identity are read a second time because the Termux install may
            // have changed during biometric unlock. Any exception, including a missing package,
            // stops the handoff.
            VaultData midHandoffVault = new VaultStore(this).readVault();
            TermuxIdentity midHandoffIdentity = TermuxIdentity.load(this);
            if (!midHandoffIdentity.matchesSigners(midHandoffVault.trustedCertificates)) {
                Arrays.fill(command, (byte) 0);
                handoff.complete("Termux identity is no longer trusted.", false);
                return;
            }
        } catch (Exception e) {
            Arrays.fill(command, (byte) 0);
            handoff.complete("Termux identity could not be verified.", false);
            return;
        }

        // Each token is 32 random bytes turned into 64 hex characters, which is exactly what the
        // script's ^[0-9a-f]{64}$ checks on $2 and $3 accept. The raw bytes are zeroed once the
        // hex strings exist.
        byte[] expectedReplyBytes = CryptoUtil.randomBytes(32);
        byte[] sessionKeyBytes = CryptoUtil.randomBytes(32);
        final String expectedReply = VaultBiometrics.toHexString(expectedReplyBytes);
        final String sessionKey = VaultBiometrics.toHexString(sessionKeyBytes);
        java.util.Arrays.fill(expectedReplyBytes, (byte) 0);
        java.util.Arrays.fill(sessionKeyBytes, (byte) 0);

        final ServerSocket server;
        try {
            // The socket is bound to loopback only, on port 0 so the system picks a free port,
            // with a backlog of 4. Address reuse is turned off before bind so the setting applies.
            server = new ServerSocket();
            server.setReuseAddress(false);
            server.bind(new InetSocketAddress(
                    InetAddress.getByName("127.0.0.1"), 0), 4);
        } catch (IOException e) {
            Arrays.fill(command, (byte) 0);
            handoff.complete("The local secure handoff could not be opened.", false);
            return;
        }

        Handler callbackHandler = new Handler(Looper.getMainLooper());
        int port = server.getLocalPort();
        // The handoff must finish within 12 seconds.
        long deadline = System.nanoTime() + 12_000_000_000L;
        // The thread owns the server socket from here on. It carries the tokens, the command bytes
        // and the main-looper handler used to report back through handoff.
        new Thread(new HandshakeTask(server, expectedReply, sessionKey, command, deadline, callbackHandler, handoff),
                "termux-vault-handoff").start();

        Intent intent = new Intent("com.termux.RUN_COMMAND");
        intent.setComponent(new ComponentName("com.termux",
                "com.termux.app.RunCommandService"));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.termux.RUN_COMMAND_PATH", "$PREFIX/bin/bash");
        // Passed to bash -c, where "termux-vault" becomes $0. The script takes $1 port, $2 reply
        // token, $3 session token, $4 pause-on-success, $5 and $6 notification id and token or "-"
        // for both, $7 and $8 callback package and receiver class, $9 title and $10 hide-output.
        // Any of them that fails its check stops the script with the expiry message.
        intent.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{
                "--noprofile", "--norc", "-p", "-c",
                "set +x; set +v; set +o history; unset HISTFILE; HISTFILE=/dev/null; export HISTFILE; exec 9>/dev/null; BASH_XTRACEFD=9; export BASH_XTRACEFD; __tv_wait_close() { printf 'Press Enter to close this session...'; IFS= read -r __tv_ack; printf '\\n'; unset __tv_ack; }; __tv_handoff_failed() { printf '\\nTermux Vault handoff expired or was unavailable (12-second limit).\\nReturn to Termux Vault and run the command again.\\n'; __tv_wait_close; exit 0; }; case \"$1\" in ''|*[!0-9]*) __tv_handoff_failed;; esac; [[ \"$2\" =~ ^[0-9a-f]{64}$ && \"$3\" =~ ^[0-9a-f]{64}$ ]] || __tv_handoff_failed; exec 3<>/dev/tcp/127.0.0.1/\"$1\" || __tv_handoff_failed; printf '%s\\n' \"$2\" >&3 || __tv_handoff_failed; case \"$4\" in 0|1) readonly __tv_pause_success=\"$4\";; *) __tv_handoff_failed;; esac; case \"$5:$6\" in '-:-') __tv_notify_id=''; __tv_notify_token='';; *) [[ \"$5\" =~ ^[0-9a-f]{32}$ && \"$6\" =~ ^[0-9a-f]{64}$ ]] || __tv_handoff_failed; __tv_notify_id=\"$5\"; __tv_notify_token=\"$6\";; esac; case \"$7\" in ''|*[!a-zA-Z0-9._]*) __tv_handoff_failed;; *) readonly __tv_callback_package=\"$7\";; esac; case \"$8\" in ''|*[!a-zA-Z0-9._]*) __tv_handoff_failed;; *) readonly __tv_callback_component=\"$8\";; esac; readonly __tv_title=\"${9:-Protected command}\"; case \"${10}\" in 0|1) readonly __tv_hide_output=\"${10}\";; *) __tv_handoff_failed;; esac; __tv_expected_server_token=\"$3\"; set --; readonly __tv_prefix=\"$PREFIX\"; __tv_notify() { local __tv_status=\"$1\"; if [ -n \"$__tv_notify_id\" ] && [ -x \"$__tv_prefix/bin/am\" ] && [ -x \"$__tv_prefix/bin/timeout\" ]; then \"$__tv_prefix/bin/timeout\" -k 1 3 \"$__tv_prefix/bin/am\" broadcast --receiver-foreground -n \"$__tv_callback_package/$__tv_callback_component\" -a \"$__tv_callback_package.COMMAND_FINISHED\" --es run_id \"$__tv_notify_id\" --es token \"$__tv_notify_token\" --ei status \"$__tv_status\" >/dev/null 2>&1 || :; fi; __tv_notify_id=''; __tv_notify_token=''; }; __tv_finish() { local __tv_status=\"$1\"; local __tv_should_wait=0; if [ \"$__tv_status\" -ne 0 ]; then printf '\\nAt least one line in this command failed.\\n'; __tv_should_wait=1; else printf '\\nAll commands completed successfully.\\n'; if [ \"$__tv_pause_success\" = 1 ]; then __tv_should_wait=1; fi; fi; __tv_notify \"$__tv_status\"; if [ \"$__tv_should_wait\" -eq 1 ]; then __tv_wait_close; fi; exit 0; }; readonly __tv_runtime='export -n BASH_XTRACEFD; readonly __tv_top_pid=$BASHPID; __tv_any_failed=0; __tv_failure_status=1; __tv_last_line=; __tv_last_status=; __tv_error() { local __tv_status=\"$1\"; local __tv_line=\"$2\"; case \"$__tv_status\" in \"\"|*[!0-9]*) __tv_status=1;; esac; __tv_any_failed=1; __tv_failure_status=\"$__tv_status\"; if [ \"$__tv_status\" -ne 127 ] && { [ \"$__tv_line\" != \"$__tv_last_line\" ] || [ \"$__tv_status\" != \"$__tv_last_status\" ]; }; then case \"$__tv_line\" in \"\"|*[!0-9]*) printf \"Command failed (exit status %s).\\n\" \"$__tv_status\" >&2 || :;; *) printf \"Command failed on line %s (exit status %s).\\n\" \"$__tv_line\" \"$__tv_status\" >&2 || :;; esac; fi; __tv_last_line=\"$__tv_line\"; __tv_last_status=\"$__tv_status\"; return 0; }; __tv_err_dispatch() { local __tv_status=$?; if [ \"$BASHPID\" != \"$__tv_top_pid\" ]; then return 0; fi; __tv_error \"$__tv_status\" \"${BASH_LINENO[0]}\"; }; __tv_exit() { local __tv_status=$?; trap - ERR EXIT; if [ \"$BASHPID\" != \"$__tv_top_pid\" ]; then exit \"$__tv_status\"; fi; if [ \"$__tv_status\" -ne 0 ] && [ \"$__tv_any_failed\" -eq 0 ]; then printf \"Command failed (exit status %s).\\n\" \"$__tv_status\" >&2 || :; fi; if [ \"$__tv_any_failed\" -eq 1 ] && [ \"$__tv_status\" -eq 0 ]; then exit \"$__tv_failure_status\"; fi; exit \"$__tv_status\"; }; command_not_found_handle() { local __tv_line=\"${BASH_LINENO[0]}\"; case \"$__tv_line\" in \"\"|*[!0-9]*) printf \"Command not found.\\n\" >&2;; *) printf \"Command not found on line %s.\\n\" \"$__tv_line\" >&2;; esac; return 127; }; set -E; trap __tv_err_dispatch ERR; trap __tv_exit EXIT;'; umask 077; IFS=' ' read -r -t 4 __tv_magic __tv_len_field __tv_server_token __tv_extra <&3 || __tv_handoff_failed; [ \"$__tv_magic\" = OK ] && [ -z \"$__tv_extra\" ] && [[ \"$__tv_len_field\" =~ ^[0-9]{8}$ ]] && [ \"$__tv_server_token\" = \"$__tv_expected_server_token\" ] || __tv_handoff_failed; __tv_len=$((10#$__tv_len_field)); [ \"$__tv_len\" -ge 1 ] && [ \"$__tv_len\" -le 262144 ] || __tv_handoff_failed; unset __tv_magic __tv_len_field __tv_server_token __tv_extra __tv_expected_server_token; \"$__tv_prefix/bin/head\" -c \"$__tv_len\" <&3 | \"$__tv_prefix/bin/bash\" --noprofile --norc -p -n 2>/dev/null; __tv_validation_pipeline=(\"${PIPESTATUS[@]}\"); __tv_validation_read=${__tv_validation_pipeline[0]}; __tv_validation=${__tv_validation_pipeline[1]}; unset __tv_validation_pipeline; if [ \"$__tv_validation_read\" -ne 0 ]; then __tv_handoff_failed; fi; if [ \"$__tv_validation\" -ne 0 ]; then printf 'INVALID\\n' >&3; printf '\\nProtected command rejected: invalid Bash syntax.\\n' >&2; __tv_wait_close; exit 0; fi; printf 'READY\\n' >&3 || __tv_handoff_failed; __tv_command=; IFS= LC_ALL=C read -r -N \"$__tv_len\" __tv_command <&3 || __tv_handoff_failed; if [ -r /proc/self/fd/0 ]; then __tv_fd_root=/proc/self/fd; elif [ -r /dev/fd/0 ]; then __tv_fd_root=/dev/fd; else __tv_fd_root=; fi; if [ -n \"$__tv_fd_root\" ]; then exec 4< <(exec 3<&-; exec 3>&-; printf '%s' \"$__tv_command\"); readonly __tv_feeder=$!; unset __tv_command; printf 'STARTED\\n' >&3 || { exec 4<&-; wait \"$__tv_feeder\" 2>/dev/null || :; exec 3<&-; exec 3>&-; __tv_handoff_failed; }; __tv_go=; IFS= read -r -t 12 __tv_go <&3 || { exec 4<&-; wait \"$__tv_feeder\" 2>/dev/null || :; exec 3<&-; exec 3>&-; __tv_handoff_failed; }; [ \"$__tv_go\" = GO ] || { exec 4<&-; wait \"$__tv_feeder\" 2>/dev/null || :; exec 3<&-; exec 3>&-; __tv_handoff_failed; }; unset __tv_go; exec 3<&-; exec 3>&-; readonly __tv_child_script=\"[ -r \\\"\\$1\\\" ] || exit 74; readonly __tv_source=\\\"\\$1\\\"; set --; $__tv_runtime . \\\"\\$__tv_source\\\"\"; printf \"=== Termux Vault: %s ===\\n\\n\" \"$__tv_title\"; if [ \"$__tv_hide_output\" = 1 ]; then \"$__tv_prefix/bin/bash\" --noprofile --norc -p -c \"$__tv_child_script\" termux-vault \"$__tv_fd_root/4\" >/dev/null 2>&1; else \"$__tv_prefix/bin/bash\" --noprofile --norc -p -c \"$__tv_child_script\" termux-vault \"$__tv_fd_root/4\"; fi; __tv_rc=$?; exec 4<&-; wait \"$__tv_feeder\" 2>/dev/null || :; else __tv_payload=\"$__tv_command\"; unset __tv_command; printf 'STARTED\\n' >&3 || { unset __tv_payload; __tv_handoff_failed; }; __tv_go=; IFS= read -r -t 12 __tv_go <&3 || { unset __tv_payload; __tv_handoff_failed; }; [ \"$__tv_go\" = GO ] || { unset __tv_payload; __tv_handoff_failed; }; unset __tv_go; exec 3<&-; exec 3>&-; printf \"=== Termux Vault: %s ===\\n\\n\" \"$__tv_title\"; if [ \"$__tv_hide_output\" = 1 ]; then ( eval \"$__tv_runtime\"; eval -- 'unset __tv_payload __tv_command; '\"$__tv_payload\" ) >/dev/null 2>&1; else ( eval \"$__tv_runtime\"; eval -- 'unset __tv_payload __tv_command; '\"$__tv_payload\" ); fi; __tv_rc=$?; unset __tv_payload; fi; exec 3<&-; exec 3>&-; __tv_finish \"$__tv_rc\"",
                "termux-vault", Integer.toString(port), expectedReply, sessionKey,
                pauseOnSuccess ? "1" : "0",
                completion == null ? "-" : (String) completion.first,
                completion != null ? (String) completion.second : "-",
                getPackageName(), CompletionReceiver.class.getName(), VaultBiometrics.sanitizeCommandTitle(title),
                hideOutput ? "1" : "0"
        });
        intent.putExtra("com.termux.RUN_COMMAND_BACKGROUND", false);
        intent.putExtra("com.termux.RUN_COMMAND_BACKGROUND_CUSTOM_LOG_LEVEL", "0");
        intent.putExtra("com.termux.RUN_COMMAND_SESSION_ACTION", "2");
        try {
            // A null component from startForegroundService is treated like a thrown rejection, so
            // both follow the same cleanup path.
            if (startForegroundService(intent) == null) {
                throw new SecurityException("Termux did not accept the command request.");
            }
        } catch (RuntimeException e) {
            // Closing the socket here makes the waiting HandshakeTask stop. The command is then
            // zeroed in place, and the failure is reported with the second flag set.
            try {
                server.close();
            } catch (IOException ignore) {
            }
            Arrays.fill(command, (byte) 0);
            handoff.complete("Termux did not accept the foreground command request. Open Termux and try again.", true);
            return;
        }

        // Only tries to bring Termux to the front after the run request is accepted. A failure
        // here is ignored because the command request already went through.
        try {
            Intent openTermux = new Intent(Intent.ACTION_MAIN);
            openTermux.setComponent(new ComponentName("com.termux",
                    "com.termux.app.TermuxActivity"));
            openTermux.addCategory(Intent.CATEGORY_LAUNCHER);
            openTermux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(openTermux);
        } catch (RuntimeException ignore) {
        }
    }

    public final void showErrorDialog(String message, boolean canOpenTermux) {
        // No dialog is built once the activity is finishing or destroyed, so errors that arrive
        // late are dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Command not run")
                .setMessage(message)
                .setOnCancelListener(new RunEntryCancelListener(this, 1));
        // The flag chooses between an extra "Open Termux app info" action and a single Close
        // button. Each button passes its own RunEntryDialogClick code.
        if (canOpenTermux) {
            dialog.setPositiveButton("Open Termux app info", new RunEntryDialogClick(this, 4));
            dialog.setNegativeButton("Close", new RunEntryDialogClick(this, 5));
        } else {
            dialog.setPositiveButton("Close", new RunEntryDialogClick(this, 6));
        }
        UiStyles.showDialog(dialog);
    }

}
