/*
 * Handles the outcome of a biometric prompt in one of two flows chosen by mode. Mode 0 comes from
 * the first constructor and routes results through BiometricUnlock or a background BiometricTask.
 * Mode 1 comes from the second constructor and decrypts a wrapped vault key with the authenticated
 * cipher, re-checks the vault and hands the key to an AuthSession. The AtomicBoolean finished lets
 * only the first handler that claims it act, and the untyped fields callback, session and alias
 * are cast according to mode.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Set by the constructor that was used. Both handlers treat 0 as the unlock flow and any other
     * value as the vault-key flow.
     */
    public final int mode;
    /**
     * The flag is passed in rather than created here, so any other holder of the same flag
     * competes for the same single compareAndSet claim.
     */
    public final AtomicBoolean finished;
    /**
     * This is a CancelableSession in mode 0 and an AuthSession in mode 1.
     */
    public final Object callback;
    /**
     * Mode 0 stores the vault key argument here. Mode 1 stores the biometric-wrapped key, which is
     * decrypted on success.
     */
    public final byte[] wrappedKey;
    /**
     * This is the authorization snapshot in mode 0 and the expected file hash in mode 1.
     */
    public final byte[] payload;
    /**
     * This is a ResultListener in mode 0 and the VaultData in mode 1.
     */
    public final Object session;
    public final SelectionBaseActivity activity;
    /**
     * This is a BiometricFindings in mode 0 and the operation label in mode 1.
     */
    public final Object alias;

    /**
     * Builds the mode 0 callback. The arrays are stored by reference, not copied, so wiping them
     * in a handler affects the caller's arrays.
     */
    public BiometricAuthCallback(AtomicBoolean atomicBoolean, CancelableSession cancelableSession, byte[] vaultKey, byte[] authorizationSnapshot, ResultListener resultListener, SelectionBaseActivity selectionBaseActivity, BiometricFindings biometricFindings) {
        super();
        this.mode = 0;
        this.finished = atomicBoolean;
        this.callback = cancelableSession;
        this.wrappedKey = vaultKey;
        this.payload = authorizationSnapshot;
        this.session = resultListener;
        this.activity = selectionBaseActivity;
        this.alias = biometricFindings;
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationError(int errorCode, CharSequence charSequence) {
        switch (mode) {
            case 0:
                ResultListener resultListener = (ResultListener) this.session;
                CancelableSession cancelableSession = (CancelableSession) callback;
                // Claiming the flag first means an error that arrives after another handler
                // already acted is ignored.
                if (finished.compareAndSet(false, true)) {
                    // The error is handled only while the session is not cancelled and the
                    // activity is active. Otherwise the attempt is aborted.
                    if (!cancelableSession.isCancelled() && activity.isActive()) {
                        // 5 and 10 are the platform's canceled and user-canceled codes, and they
                        // go to cancelUnlock rather than failUnlock.
                        if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED && errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                            // Of the remaining codes, HW_UNAVAILABLE maps to HARDWARE_TEMPORARY,
                            // both lockout codes map to SENSOR_LOCKED and every other error maps
                            // to PROMPT.
                            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                                BiometricUnlock.failUnlock(wrappedKey, payload, cancelableSession, resultListener, UnlockError.HARDWARE_TEMPORARY);
                                break;
                            } else if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT && errorCode != BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                                BiometricUnlock.failUnlock(wrappedKey, payload, cancelableSession, resultListener, UnlockError.PROMPT);
                                break;
                            } else {
                                BiometricUnlock.failUnlock(wrappedKey, payload, cancelableSession, resultListener, UnlockError.SENSOR_LOCKED);
                                break;
                            }
                        } else {
                            BiometricUnlock.cancelUnlock(wrappedKey, payload, cancelableSession, resultListener);
                            break;
                        }
                    } else {
                        BiometricUnlock.abortUnlock(wrappedKey, payload, cancelableSession);
                        break;
                    }
                }
                break;
            // This branch handles any non-zero mode, which is the vault-key flow.
            default:
                String operation = (String) this.alias;
                AuthSession authSession = (AuthSession) callback;
                if (finished.compareAndSet(false, true)) {
                    // The wrapped key is wiped at once because no branch below decrypts it.
                    // payload is kept because the fallback receives it.
                    authSession.clearRefs();
                    CryptoUtil.wipe(wrappedKey);
                    if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED && errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        // No enrolled biometrics, no hardware or code 21 select fallback reason 5,
                        // and any other non-cancel error selects reason 3.
                        if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS && errorCode != BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT && errorCode != 21) {
                            VaultBiometrics.showPassphraseFallback(activity, operation, 3, payload, authSession);
                            break;
                        } else {
                            VaultBiometrics.showPassphraseFallback(activity, operation, 5, payload, authSession);
                            break;
                        }
                    } else {
                        // On a cancel, no fallback is offered, so the expected hash is wiped here
                        // and the session is ended.
                        CryptoUtil.wipe(payload);
                        authSession.finish();
                        break;
                    }
                }
                break;
        }
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        Cipher cipher;
        Cipher unwrapCipher;
        byte[] vaultKey;
        boolean invalidated;
        int fallbackReason;
        // Every throwable, checked ones included, reaches the catch below and is rethrown
        // unchanged, so this override needs no throws clause.
        try {
            switch (mode) {
                case 0:
                    if (this.finished.compareAndSet(false, true)) {
                        CancelableSession cancelableSession = (CancelableSession) this.callback;
                        // The prompt is over, so the session's cancellation signal, dialog and
                        // cancel hook are dropped.
                        cancelableSession.cancellationSignal = null;
                        cancelableSession.dialog = null;
                        cancelableSession.onCancel = null;
                        boolean proceed = false;
                        // proceed is true only when isCancelled() is false both before and after
                        // state becomes 4. Failing either check aborts the unlock.
                        if (!cancelableSession.isCancelled()) {
                            cancelableSession.state = 4;
                            proceed = !cancelableSession.isCancelled();
                        }
                        if (!proceed) {
                            BiometricUnlock.abortUnlock(wrappedKey, payload, cancelableSession);
                            break;
                        } else {
                            // Without a CryptoObject that carries a cipher, the authenticated key
                            // cannot be used, so this is reported as a PROMPT failure.
                            BiometricPrompt.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
                            if (cryptoObject != null) {
                                cipher = cryptoObject.getCipher();
                            } else {
                                cipher = null;
                            }
                            if (cipher == null) {
                                BiometricUnlock.failUnlock(wrappedKey, payload, cancelableSession, (ResultListener) this.session, UnlockError.PROMPT);
                                break;
                            } else {
                                BiometricFindings biometricFindings = (BiometricFindings) this.alias;
                                // The cipher work runs on a separate named thread so the callback
                                // returns at once. BiometricTask receives the key material, the
                                // activity and the ResultListener.
                                new Thread(new BiometricTask(cancelableSession, cipher, wrappedKey, activity, payload, biometricFindings, (ResultListener) this.session), "vault-biometric-wrap").start();
                                break;
                            }
                        }
                    }
                    break;
                default:
                    AuthSession authSession = (AuthSession) this.callback;
                    if (this.finished.compareAndSet(false, true)) {
                        authSession.clearRefs();
                        // If the session is no longer active, both arrays are wiped and the
                        // session finishes without any decryption.
                        if (!authSession.isActive()) {
                            CryptoUtil.wipe(wrappedKey);
                            CryptoUtil.wipe(payload);
                            authSession.finish();
                        } else {
                            try {
                                BiometricPrompt.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
                                if (cryptoObject == null) {
                                    unwrapCipher = null;
                                } else {
                                    unwrapCipher = cryptoObject.getCipher();
                                }
                                if (unwrapCipher != null) {
                                    // doFinal succeeds only if this AAD matches the one bound when
                                    // the key was encrypted; otherwise it throws and the failure
                                    // goes to the catch below.
                                    unwrapCipher.updateAAD(VaultCrypto.BIOMETRIC_INFO);
                                    vaultKey = unwrapCipher.doFinal(wrappedKey);
                                } else {
                                    throw new GeneralSecurityException("Missing authenticated cipher");
                                }
                                // Once unwrapping succeeds, the wrapped form is no longer needed,
                                // and only vaultKey still holds key bytes.
                                CryptoUtil.wipe(wrappedKey);
                                byte[] payloadCopy = null;
                                try {
                                    // A result that is not exactly 32 bytes is treated like any
                                    // other crypto failure and ends in the passphrase fallback
                                    // with reason 5.
                                    if (vaultKey.length != 32) {
                                        throw new GeneralSecurityException("Invalid vault key");
                                    }
                                    try {
                                        // The vault is checked against the expected hash before
                                        // the key is released. A VaultException is wrapped so the
                                        // outer catch can tell a changed vault apart from a key or
                                        // cipher failure.
                                        new VaultStore(activity).queryVault(payload, new EntryResolver((VaultData) this.session, 4));
                                    } catch (VaultException e) {
                                        throw new WrappedException(e);
                                    }
                                    // complete receives a clone so that payload can be zeroed
                                    // afterwards. payloadCopy is nulled after the handoff so that
                                    // the inner catch never wipes an array the session now holds.
                                    payloadCopy = payload.clone();
                                    authSession.complete(vaultKey, payloadCopy);
                                    payloadCopy = null;
                                } catch (Throwable failure) {
                                    CryptoUtil.wipe(vaultKey);
                                    CryptoUtil.wipe(payloadCopy);
                                    throw failure;
                                }
                                Arrays.fill(payload, (byte) 0);
                            } catch (Exception e) {
                                Throwable cause = e;
                                CryptoUtil.wipe(wrappedKey);
                                if (!(cause instanceof WrappedException)) {
                                    String operation = (String) this.alias;
                                    Throwable current = cause;
                                    // Look for an invalidated key anywhere in the cause chain.
                                    while (true) {
                                        if (current == null) {
                                            invalidated = false;
                                            break;
                                        }
                                        if (current instanceof KeyPermanentlyInvalidatedException) {
                                            invalidated = true;
                                            break;
                                        }
                                        current = current.getCause();
                                    }
                                    // For example, a doFinal failure whose cause chain contains
                                    // KeyPermanentlyInvalidatedException selects reason 4, and a
                                    // 31-byte key selects reason 5.
                                    if (invalidated) {
                                        fallbackReason = 4;
                                    } else {
                                        fallbackReason = 5;
                                    }
                                    VaultBiometrics.showPassphraseFallback(activity, operation, fallbackReason, payload, authSession);
                                } else {
                                    CryptoUtil.wipe(payload);
                                    if (authSession.isActive()) {
                                        UiStyles.showMessageDialog(activity, "The vault changed or could not be verified after biometric authorization. Review the current state and try again.");
                                    }
                                    authSession.finish();
                                }
                            }
                        }
                    }
                    break;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally. The throw statement only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mode 1: callback holds an AuthSession, session a VaultData and alias a label String.
     */
    public BiometricAuthCallback(AtomicBoolean atomicBoolean, AuthSession authSession, byte[] biometricWrappedKey, byte[] expectedFileHash, SelectionBaseActivity selectionBaseActivity, VaultData vaultFile, String operation) {
        super();
        this.mode = 1;
        this.finished = atomicBoolean;
        this.callback = authSession;
        this.wrappedKey = biometricWrappedKey;
        this.payload = expectedFileHash;
        this.session = vaultFile;
        this.activity = selectionBaseActivity;
        this.alias = operation;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as it is,
        // without being wrapped.
        throw (T) th;
    }
}
