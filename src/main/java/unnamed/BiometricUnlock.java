/*
 * Runs a biometric unlock request. startUnlock checks the 32-byte key and snapshot and checks
 * Class 3 availability. It then claims the process-wide requestActive slot, registers a
 * CancelableSession with the host and starts SecureTask on a worker thread. promptUser shows a
 * strong-biometric BiometricPrompt bound to a cipher. cancelUnlock, abortUnlock and failUnlock
 * share one cleanup: delete the biometric key, wipe both buffers, release requestActive and reset
 * the session. They differ only in what the listener is told. Callers hand over both byte arrays,
 * and every early exit zeroes them.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

public abstract class BiometricUnlock {
    /**
     * Set by startUnlock and cleared by cancelUnlock, abortUnlock and failUnlock.
     */
    public static final AtomicBoolean requestActive = new AtomicBoolean(false);

    /**
     * Each rejection wipes both arrays before calling onFailure. The one exception is a refused
     * deferral, which returns without any listener callback.
     */
    public static void startUnlock(SelectionBaseActivity host, byte[] vaultKey, byte[] authorizationSnapshot,
            ResultListener listener) {
        // Both buffers may still be null here. Once this check passes, vaultKey is known to be
        // non-null and is zeroed with Arrays.fill from then on.
        if (vaultKey == null || vaultKey.length != 32) {
            CryptoUtil.wipe(vaultKey);
            CryptoUtil.wipe(authorizationSnapshot);
            listener.onFailure(UnlockError.INVALID_VAULT_KEY);
            return;
        }
        if (authorizationSnapshot == null
                || authorizationSnapshot.length != 32) {
            Arrays.fill(vaultKey, (byte) 0);
            CryptoUtil.wipe(authorizationSnapshot);
            listener.onFailure(UnlockError.INVALID_AUTHORIZATION);
            return;
        }
        int availability = VaultBiometrics.getBiometricAvailability(host);
        // Any status other than 1 means Class 3 biometrics cannot be used right now.
        if (availability != 1) {
            Arrays.fill(vaultKey, (byte) 0);
            Arrays.fill(authorizationSnapshot, (byte) 0);
            UnlockError error;
            // The availability code is mapped to an ordinal. Ordinals 0 and 8 both give the
            // generic unavailable error, and any ordinal outside 0 to 8 throws
            // IncompatibleClassChangeError instead of calling the listener.
            switch (BiometricPolicyNames.ordinalFromMode(availability)) {
                case 0:
                case 8:
                    error = UnlockError.STRONG_BIOMETRIC_UNAVAILABLE;
                    break;
                case 1:
                    error = UnlockError.CLASS_2_ONLY;
                    break;
                case 2:
                    error = UnlockError.STRONG_BIOMETRIC_NOT_ENROLLED;
                    break;
                case 3:
                    error = UnlockError.STRONG_BIOMETRIC_TEMPORARY;
                    break;
                case 4:
                    error = UnlockError.STRONG_BIOMETRIC_SECURITY_UPDATE;
                    break;
                case 5:
                    error = UnlockError.STRONG_BIOMETRIC_DISABLED;
                    break;
                case 6:
                    error = UnlockError.STRONG_BIOMETRIC_NO_HARDWARE;
                    break;
                case 7:
                    error = UnlockError.STRONG_BIOMETRIC_UNSUPPORTED;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            listener.onFailure(error);
            return;
        }
        // Only one request may be active at a time. In this class the flag is cleared only by the
        // three cleanup methods and by the deferral failure below.
        if (!requestActive.compareAndSet(false, true)) {
            Arrays.fill(vaultKey, (byte) 0);
            Arrays.fill(authorizationSnapshot, (byte) 0);
            listener.onFailure(UnlockError.REQUEST_BUSY);
            return;
        }
        CancelableSession session = new CancelableSession(host, vaultKey, authorizationSnapshot);
        // If the host will not take the session's cancel task, the slot is released and the
        // request ends silently.
        if (!session.host.deferUntilResumed(session.cancelTask)) {
            Arrays.fill(vaultKey, (byte) 0);
            Arrays.fill(authorizationSnapshot, (byte) 0);
            requestActive.set(false);
            return;
        }
        // From here the arrays are shared by the session and SecureTask, and this method no longer
        // touches them.
        new Thread(new SecureTask(host, session, vaultKey, authorizationSnapshot, listener, 1),
                "vault-biometric-key").start();
    }

    /**
     * A failure to delete the biometric key is ignored, so the wipes, the flag release and the
     * session reset still run. onCancelled comes last, after all state is released.
     */
    public static void cancelUnlock(byte[] vaultKey, byte[] authorizationSnapshot,
            CancelableSession session, ResultListener listener) {
        try {
            VaultBiometrics.deleteBiometricKey();
        } catch (GeneralSecurityException ignored) {
        }
        CryptoUtil.wipe(vaultKey);
        CryptoUtil.wipe(authorizationSnapshot);
        requestActive.set(false);
        session.reset();
        listener.onCancelled();
    }

    /**
     * Same cleanup as cancelUnlock, but no listener is notified.
     */
    public static void abortUnlock(byte[] vaultKey, byte[] authorizationSnapshot,
            CancelableSession session) {
        try {
            VaultBiometrics.deleteBiometricKey();
        } catch (GeneralSecurityException ignored) {
        }
        CryptoUtil.wipe(vaultKey);
        CryptoUtil.wipe(authorizationSnapshot);
        requestActive.set(false);
        session.reset();
    }

    /**
     * requestActive is cleared before onFailure, so a new startUnlock made from inside the
     * callback would not get REQUEST_BUSY.
     */
    public static void failUnlock(byte[] vaultKey, byte[] authorizationSnapshot,
            CancelableSession session, ResultListener listener, UnlockError error) {
        try {
            VaultBiometrics.deleteBiometricKey();
        } catch (GeneralSecurityException ignored) {
        }
        CryptoUtil.wipe(vaultKey);
        CryptoUtil.wipe(authorizationSnapshot);
        requestActive.set(false);
        session.reset();
        listener.onFailure(error);
    }

    /**
     * The same finished flag goes to the negative-button handler, the cancel hook and the auth
     * callback. The catch block below claims it with compareAndSet, so its cleanup runs only if no
     * other path has set it.
     */
    public static void promptUser(CancelableSession session, SelectionBaseActivity host,
            byte[] vaultKey, byte[] authorizationSnapshot, Cipher cipher, BiometricFindings biometrics,
            ResultListener listener) {
        final AtomicBoolean finished = new AtomicBoolean(false);
        try {
            CancellationSignal cancellation = new CancellationSignal();
            // Only BIOMETRIC_STRONG authenticators are allowed, and explicit confirmation is
            // required. "Not now" is handled by DialogConfirmListener on the main executor.
            BiometricPrompt prompt = new BiometricPrompt.Builder(host)
                    .setTitle("Enable biometric unlock")
                    .setSubtitle("Use your Class 3 biometric to protect the vault key")
                    .setConfirmationRequired(true)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButton("Not now", host.getMainExecutor(),
                            new DialogConfirmListener(finished, session, host, vaultKey, authorizationSnapshot, listener))
                    .build();
            OnceRunnable cancel = new OnceRunnable(finished, vaultKey, authorizationSnapshot,
                    session, 1);
            // The cancel hook is installed before the prompt. If the session is already cancelled it
            // is cancelled at once, and if that sets finished the prompt is never shown.
            session.state = 3;
            session.cancellationSignal = cancellation;
            session.dialog = null;
            session.onCancel = cancel;
            if (session.isCancelled())
                session.cancel();
            if (finished.get())
                return;
            // Wrapping the cipher in a CryptoObject binds the authentication to that cipher, and
            // the callback receives it back on success.
            prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancellation,
                    host.getMainExecutor(), new BiometricAuthCallback(finished, session,vaultKey, authorizationSnapshot, listener, host, biometrics));
        } catch (Exception ignored) {
            // Cleans up only if no other path finished first. If the session is cancelled or the host
            // is not, it aborts silently; otherwise it reports PROMPT.
            if (finished.compareAndSet(false, true)) {
                if (session.isCancelled() || !host.isActive())
                    abortUnlock(vaultKey, authorizationSnapshot, session);
                else
                    failUnlock(vaultKey, authorizationSnapshot, session, listener, UnlockError.PROMPT);
            }
        }
    }

}
