package unnamed;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * Handles one biometric prompt in one of two modes, set by the constructor. Mode 0 drives an
 * unlock through a CancelableSession, and mode 1 decrypts wrappedKey for an AuthSession. The
 * shared finished flag lets only the first callback act.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final int mode;
    public final AtomicBoolean finished;
    public final Object callback;
    public final byte[] wrappedKey;
    public final byte[] payload;
    public final Object session;
    public final SelectionBaseActivity store;
    public final Object alias;

    /**
     * Mode 0: callback holds a CancelableSession, session a ResultListener and alias a
     * BiometricFindings. The fields are typed Object because each mode stores different types.
     */
    public BiometricAuthCallback(AtomicBoolean atomicBoolean, CancelableSession cancelableSession, byte[] bArr, byte[] bArr2, ResultListener resultListener, SelectionBaseActivity selectionBaseActivity, BiometricFindings biometricFindings) {
        super();
        this.mode = 0;
        this.finished = atomicBoolean;
        this.callback = cancelableSession;
        this.wrappedKey = bArr;
        this.payload = bArr2;
        this.session = resultListener;
        this.store = selectionBaseActivity;
        this.alias = biometricFindings;
    }

    @Override // android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationError(int i, CharSequence charSequence) {
        int mode = this.mode;
        byte[] bArr = this.wrappedKey;
        AtomicBoolean atomicBoolean = this.finished;
        Object obj = this.callback;
        byte[] bArr2 = this.payload;
        SelectionBaseActivity selectionBaseActivity = this.store;
        switch (mode) {
            case 0:
                ResultListener resultListener = (ResultListener) this.session;
                CancelableSession cancelableSession = (CancelableSession) obj;
                // Errors that arrive after a success or an earlier error are ignored.
                if (atomicBoolean.compareAndSet(false, true)) {
                    // The error is handled only while the session is inactive and the store is
                    // active. Otherwise the attempt is aborted.
                    if (!cancelableSession.isActive() && selectionBaseActivity.isActive()) {
                        // 5 and 10 are the platform's canceled and user-canceled codes, and they
                        // go to completeUnlock rather than failUnlock.
                        if (i != 10 && i != 5) {
                            // 1 (hardware unavailable) maps to HARDWARE_TEMPORARY, 7 and 9
                            // (lockout, permanent lockout) map to SENSOR_LOCKED, and any other
                            // code maps to PROMPT.
                            if (i == 1) {
                                BiometricUnlock.failUnlock(bArr, bArr2, cancelableSession, resultListener, UnlockError.HARDWARE_TEMPORARY);
                                break;
                            } else if (i != 7 && i != 9) {
                                BiometricUnlock.failUnlock(bArr, bArr2, cancelableSession, resultListener, UnlockError.PROMPT);
                                break;
                            } else {
                                BiometricUnlock.failUnlock(bArr, bArr2, cancelableSession, resultListener, UnlockError.SENSOR_LOCKED);
                                break;
                            }
                        } else {
                            BiometricUnlock.completeUnlock(bArr, bArr2, cancelableSession, resultListener);
                            break;
                        }
                    } else {
                        BiometricUnlock.abortUnlock(bArr, bArr2, cancelableSession);
                        break;
                    }
                }
                break;
            default:
                String str = (String) this.alias;
                AuthSession authSession = (AuthSession) obj;
                if (atomicBoolean.compareAndSet(false, true)) {
                    // wrappedKey is wiped on every error. payload is kept for the passphrase
                    // fallback, except on a cancel, where it is wiped too and the session
                    // finishes.
                    authSession.clearRefs();
                    CryptoUtil.wipe(bArr);
                    if (i != 10 && i != 5) {
                        // 11 and 12 (no biometrics enrolled, no hardware) and 21 use fallback code
                        // 5, and all other errors use 3.
                        if (i != 11 && i != 12 && i != 21) {
                            VaultBiometrics.showPassphraseFallback(selectionBaseActivity, str, 3, bArr2, authSession);
                            break;
                        } else {
                            VaultBiometrics.showPassphraseFallback(selectionBaseActivity, str, 5, bArr2, authSession);
                            break;
                        }
                    } else {
                        CryptoUtil.wipe(bArr2);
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
        Cipher cipher2;
        byte[] bArrDoFinal;
        boolean z;
        int i;
        try {
            int i2 = this.mode;
            byte[] bArr = this.payload;
            SelectionBaseActivity selectionBaseActivity = this.store;
            byte[] bArr2 = this.wrappedKey;
            switch (i2) {
                case 0:
                    if (this.finished.compareAndSet(false, true)) {
                        CancelableSession cancelableSession = (CancelableSession) this.callback;
                        // The prompt has finished, so the session drops its signal, dialog and
                        // cancel hook.
                        cancelableSession.cancellationSignal = null;
                        cancelableSession.dialog = null;
                        cancelableSession.onCancel = null;
                        boolean proceed = false;
                        // proceed is true only when isActive() is false both before and after
                        // state becomes 4. Failing either check aborts the unlock.
                        if (!cancelableSession.isActive()) {
                            cancelableSession.state = 4;
                            proceed = !cancelableSession.isActive();
                        }
                        if (!proceed) {
                            BiometricUnlock.abortUnlock(bArr2, bArr, cancelableSession);
                            break;
                        } else {
                            BiometricPrompt.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
                            if (cryptoObject != null) {
                                cipher = cryptoObject.getCipher();
                            } else {
                                cipher = null;
                            }
                            // A result without a cipher cannot unwrap anything, so it fails with
                            // PROMPT.
                            if (cipher == null) {
                                BiometricUnlock.failUnlock(bArr2, bArr, cancelableSession, (ResultListener) this.session, UnlockError.PROMPT);
                                break;
                            } else {
                                BiometricFindings biometricFindings = (BiometricFindings) this.alias;
                                // The cipher work runs on its own named thread rather than on this
                                // callback's thread.
                                new Thread(new BiometricTask(cancelableSession, cipher, bArr2, selectionBaseActivity, bArr, biometricFindings, (ResultListener) this.session), "vault-biometric-wrap").start();
                                break;
                            }
                        }
                    }
                    break;
                default:
                    AuthSession authSession = (AuthSession) this.callback;
                    if (this.finished.compareAndSet(false, true)) {
                        authSession.clearRefs();
                        // Unlike mode 0, this mode continues only while the session is active. An
                        // inactive session gets both buffers wiped without using the cipher.
                        if (!authSession.isActive()) {
                            CryptoUtil.wipe(bArr2);
                            CryptoUtil.wipe(bArr);
                            authSession.finish();
                        } else {
                            try {
                                BiometricPrompt.CryptoObject cryptoObject2 = authenticationResult.getCryptoObject();
                                if (cryptoObject2 == null) {
                                    cipher2 = null;
                                } else {
                                    cipher2 = cryptoObject2.getCipher();
                                }
                                if (cipher2 != null) {
                                    // doFinal checks this associated data, so a different value
                                    // makes it throw, which leads to the passphrase fallback
                                    // below.
                                    cipher2.updateAAD(VaultCrypto.BIOMETRIC_INFO);
                                    bArrDoFinal = cipher2.doFinal(bArr2);
                                } else {
                                    throw new GeneralSecurityException("Missing authenticated cipher");
                                }
                                // wrappedKey is wiped as soon as it is decrypted. The catch wipes
                                // it again in case doFinal threw.
                                CryptoUtil.wipe(bArr2);
                                byte[] bArrClone = null;
                                try {
                                    // The unwrapped vault key must be exactly 32 bytes. Any other
                                    // length fails and the key is wiped.
                                    if (bArrDoFinal.length != 32) {
                                        throw new GeneralSecurityException("Invalid vault key");
                                    }
                                    try {
                                        // Vault errors are wrapped so the outer catch can tell a
                                        // failed vault check from a key or cipher failure.
                                        new VaultStore(selectionBaseActivity).queryVault(bArr, new EntryResolver((VaultData) this.session, 4));
                                    } catch (VaultException e2) {
                                        throw new WrappedException(e2);
                                    }
                                    // The session gets its own copy of payload. If complete
                                    // throws, the catch wipes both the key and the copy, and once
                                    // it returns they belong to the session.
                                    bArrClone = (byte[]) bArr.clone();
                                    authSession.complete(bArrDoFinal, bArrClone);
                                    bArrClone = null;
                                } catch (Throwable th2) {
                                    CryptoUtil.wipe(bArrDoFinal);
                                    CryptoUtil.wipe(bArrClone);
                                    throw th2;
                                }
                                // The original payload is zeroed after its copy is handed over.
                                Arrays.fill(bArr, (byte) 0);
                            } catch (Exception e) {
                                Throwable cause = e;
                                CryptoUtil.wipe(bArr2);
                                // A WrappedException means the key was unwrapped but the vault
                                // check failed. payload is then wiped and a message replaces the
                                // passphrase fallback.
                                if (!(cause instanceof WrappedException)) {
                                    String str = (String) this.alias;
                                    Throwable th = cause;
                                    // Look for an invalidated key anywhere in the cause chain.
                                    while (true) {
                                        if (th == null) {
                                            z = false;
                                            break;
                                        }
                                        if (th instanceof KeyPermanentlyInvalidatedException) {
                                            z = true;
                                            break;
                                        }
                                        th = th.getCause();
                                    }
                                    // Code 4 is used when an invalidated key was found and 5
                                    // otherwise. payload stays intact for the fallback.
                                    if (z) {
                                        i = 4;
                                    } else {
                                        i = 5;
                                    }
                                    VaultBiometrics.showPassphraseFallback(selectionBaseActivity, str, i, bArr, authSession);
                                } else {
                                    CryptoUtil.wipe(bArr);
                                    if (authSession.isActive()) {
                                        UiStyles.showMessageDialog(selectionBaseActivity, "The vault changed or could not be verified after biometric authorization. Review the current state and try again.");
                                    }
                                    authSession.finish();
                                }
                            }
                        }
                    }
                    break;
            }
        } catch (Throwable th4) {
            // Anything thrown, checked or not, is rethrown unchanged.
            throw sneakyThrow(th4);
        }
    }

    /**
     * Mode 1: callback holds an AuthSession, session a VaultData and alias a label String.
     */
    public BiometricAuthCallback(AtomicBoolean atomicBoolean, AuthSession authSession, byte[] bArr, byte[] bArr2, SelectionBaseActivity selectionBaseActivity, VaultData vaultFile, String str) {
        super();
        this.mode = 1;
        this.finished = atomicBoolean;
        this.callback = authSession;
        this.wrappedKey = bArr;
        this.payload = bArr2;
        this.session = vaultFile;
        this.store = selectionBaseActivity;
        this.alias = str;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
