/*
 * Runs one of several jobs picked by the mode field, with target and second cast to the types that
 * mode expects. Modes 1 and 6 do vault work and then hand their outcome to a runnable posted with
 * runOnUiThread. Mode 1 hands off to mode 3 of this same class. The other modes run a callback at
 * most once through an AtomicBoolean, start a biometric unlock, report a biometric review result,
 * or close a socket pair.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import app.obtavik.secure.MainActivity;
import app.obtavik.secure.RunEntryActivity;
import app.obtavik.secure.SettingsActivity;
import app.obtavik.secure.SetupActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mode 0 runs once, 1 saves a vault change, 2 and 4 start biometric unlock, 3 and 5 show results,
 * and 6 creates the vault; any other value shuts down the sockets. A target or second of the wrong
 * type for its mode fails with ClassCastException when run.
 */
public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object second;

    public ActionRunnable(Object target, Object second, int mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.second = second;
    }

    @Override
    public final void run() {
        VaultException exception;
        switch (mode) {
            case 0: {
                final AtomicBoolean running = (AtomicBoolean) target;
                // compareAndSet changes the flag only from false to true, so the runnable in
                // second runs once for a given AtomicBoolean; later runs find true and do nothing.
                if (running.compareAndSet(false, true)) {
                    ((Runnable) this.second).run();
                }
                break;
            }
            case 1: {
                final MainActivity activity = (MainActivity) target;
                final ArrayList<String> ids = (ArrayList) this.second;
                // A null here means success; mode 3 treats any non-null value as a failed save.
                exception = null;
                try {
                    final VaultStore store = new VaultStore(activity);
                    final EntryResolver change = new EntryResolver(ids, 1);
                    // Read, change and save happen under VaultStore.LOCK, so another writer
                    // holding the same lock cannot save between this read and this write and then
                    // have its change overwritten.
                    synchronized (VaultStore.LOCK) {
                        final VaultData data = store.readVault();
                        change.accept(data);
                        store.saveVault(data);
                    }
                } catch (VaultException e) {
                    exception = e;
                }
                // The result goes to the UI thread whether or not the save succeeded, because mode
                // 3 touches views.
                activity.runOnUiThread(new ActionRunnable(activity, exception, 3));
                break;
            }
            case 2: {
                final MainActivity activity = (MainActivity) target;
                VaultBiometrics.runBiometricUnlock(activity, new BiometricKeySource(3), new BiometricPolicyTask(activity, this.second, 3));
                break;
            }
            case 3: {
                final MainActivity activity = (MainActivity) target;
                final VaultException error = (VaultException) this.second;
                // The activity may have closed while the save ran in the background; its views are
                // then left alone.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                // The drag flag is cleared and the list refreshed in both outcomes; the dialog is
                // added only on failure.
                activity.dragInProgress = false;
                activity.refreshEntries();
                if (error != null) {
                    UiStyles.showMessageDialog(activity, "Command order could not be saved.");
                    break;
                }
                break;
            }
            case 4: {
                final RunEntryActivity activity = (RunEntryActivity) target;
                final String entryId = activity.entryId;
                // The entry id is read from the activity when this runs, not when the runnable was
                // built.
                VaultBiometrics.runBiometricUnlock(activity, new CommandDescriber(3, entryId), new BiometricPolicyTask(activity, this.second, 5));
                break;
            }
            case 5: {
                final SettingsActivity activity = (SettingsActivity) target;
                exception = (VaultException) this.second;
                // busy is cleared before the isActive check, so an inactive screen is still left
                // ready for a new request.
                activity.busy = false;
                if (activity.isActive()) {
                    activity.refreshBiometricStatus();
                    if (exception != null) {
                        // This exact message selects the findings-changed dialog; any other
                        // failure falls through to the code check, where code 3 picks the
                        // vault-changed text.
                        if ("Biometric protection findings changed".equals(exception.getMessage())) {
                            UiStyles.showMessageDialog(activity, "Biometric protection findings changed after the warning was displayed. Open Review biometric protection again to see the current findings.");
                            break;
                        }
                        UiStyles.showMessageDialog(activity, exception.code == 3 ? "The vault changed during biometric review. Review the current state and try again." : "The biometric protection choice could not be saved. The vault is unchanged and remains available with its passphrase.");
                        break;
                    } else {
                        UiStyles.showDialog(new AlertDialog.Builder(activity).setTitle("Biometric protection reviewed").setMessage("Biometric unlock remains enabled with the exact device-specific findings you reviewed.").setPositiveButton("OK", null));
                        break;
                    }
                }
                break;
            }
            case 6: {
                final SetupActivity activity = (SetupActivity) target;
                final char[] passphrase = (char[]) this.second;
                // Sample command text for the first entry, wiped in the finally block below.
                final char[] script = { 'p', 'r', 'i', 'n', 't', 'f', ' ', '\'', '%', 's', '\\', 'n', '\\', 'n', '\'', ' ', '\'', 'H', 'e', 'l', 'l', 'o', ' ', 'w', 'o', 'r', 'l', 'd', ' ', 'f', 'r', 'o', 'm', ' ', 'T', 'e', 'r', 'm', 'u', 'x', ' ', 'V', 'a', 'u', 'l', 't', '!', '\'', '\n', '\n', 'p', 'r', 'i', 'n', 't', 'f', ' ', '\'', '%', 's', '\\', 'n', '\\', 'n', '\'', ' ', '\'', 'A', 'u', 't', 'h', 'e', 'n', 't', 'i', 'c', 'a', 't', 'e', 'd', ' ', 'h', 'a', 'n', 'd', 'o', 'f', 'f', ' ', 't', 'o', ' ', 'T', 'e', 'r', 'm', 'u', 'x', ' ', 's', 'u', 'c', 'c', 'e', 'e', 'd', 'e', 'd', '.', '\'', '\n', '\n', 'p', 'r', 'i', 'n', 't', 'f', ' ', '\'', '%', 's', '\\', 'n', '\\', 'n', '\'', ' ', '\'', 'T', 'h', 'i', 's', ' ', 's', 'a', 'm', 'p', 'l', 'e', ' ', 'p', 'a', 'u', 's', 'e', 's', ' ', 'a', 'f', 't', 'e', 'r', ' ', 'a', ' ', 's', 'u', 'c', 'c', 'e', 's', 's', 'f', 'u', 'l', ' ', 'r', 'u', 'n', ' ', 'b', 'y', ' ', 'd', 'e', 'f', 'a', 'u', 'l', 't', '.', '\'', '\n', '\n', 'p', 'r', 'i', 'n', 't', 'f', ' ', '\'', '%', 's', '\\', 'n', '\\', 'n', '\'', ' ', '\'', 'I', 't', ' ', 'a', 'l', 's', 'o', ' ', 'e', 'n', 'a', 'b', 'l', 'e', 's', ' ', 'c', 'o', 'm', 'p', 'l', 'e', 't', 'i', 'o', 'n', ' ', 'n', 'o', 't', 'i', 'f', 'i', 'c', 'a', 't', 'i', 'o', 'n', 's', ' ', 'b', 'y', ' ', 'd', 'e', 'f', 'a', 'u', 'l', 't', '.', '\'', '\n', '\n', 'p', 'r', 'i', 'n', 't', 'f', ' ', '\'', '%', 's', '\\', 'n', '\'', ' ', '\'', 'T', 'h', 'e', 'y', ' ', 'a', 'p', 'p', 'e', 'a', 'r', ' ', 'o', 'n', 'l', 'y', ' ', 'w', 'h', 'e', 'n', ' ', 'A', 'n', 'd', 'r', 'o', 'i', 'd', ' ', 'a', 'l', 'l', 'o', 'w', 's', ' ', 'n', 'o', 't', 'i', 'f', 'i', 'c', 'a', 't', 'i', 'o', 'n', 's', '.', '\'' };
                byte[] savedOnboardingState = null;
                VaultException failure = null;
                BiometricPolicyTask created = null;
                try {
                    // created.first holds the new VaultData and created.second the key bytes used
                    // to encrypt the sample entry.
                    created = VaultCrypto.createVault(passphrase);
                    ((VaultData) created.first).entries.add(VaultCrypto.newEntry((byte[]) created.second, "Hello world", "terminal", script, true, true, false));
                    boolean savedState;
                    try {
                        final SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("termux-setup-onboarding", Context.MODE_PRIVATE);
                        synchronized (VaultBiometrics.onboardingLock) {
                            // commit() writes synchronously and returns whether it worked, so a
                            // false result or a runtime error stops setup before the vault is
                            // stored.
                            savedState = preferences.edit().putInt("setup-guide-offer-state", 1).commit();
                        }
                    } catch (RuntimeException ignored) {
                        savedState = false;
                    }
                    if (!savedState) {
                        throw new VaultException("Vault onboarding state could not be saved");
                    }
                    // This point is reached only after the onboarding state is stored; the
                    // returned bytes go to the mode-2 TaskRunnable.
                    savedOnboardingState = new VaultStore(activity).initializeVault((VaultData) created.first);
                    VaultBiometrics.deleteBiometricKey();
                } catch (VaultException e) {
                    failure = e;
                } catch (GeneralSecurityException ignored3) {
                } finally {
                    // Both arrays are zeroed whether setup succeeds or throws, so the caller's
                    // passphrase array is blank afterwards.
                    Arrays.fill(script, '\0');
                    Arrays.fill(passphrase, '\0');
                }
                // created can be non-null while failure is set, for example when the onboarding
                // commit fails after the vault was built in memory.
                activity.runOnUiThread(new TaskRunnable(activity, created, savedOnboardingState, failure, 2));
                break;
            }
            default: {
                final AtomicReference<Socket> current = (AtomicReference) target;
                final ServerSocket serverSocket = (ServerSocket) this.second;
                // getAndSet takes out the current socket and leaves null in one step, so no later
                // shutdown through this reference sees it again.
                VaultBiometrics.closeQuietly(current.getAndSet(null));
                try {
                    // An IOException from close is swallowed, and run returns normally.
                    serverSocket.close();
                    break;
                } catch (IOException ignored2) {
                    break;
                }
            }
        }
    }
}
