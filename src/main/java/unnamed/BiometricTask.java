/*
 * Moves the steps of enabling biometric unlock, and of finishing an authorization prompt, across
 * threads. All arguments are held in generic fields and cast back in run. Mode 1 either aborts,
 * reports a key preparation failure, shows a findings warning with a CancellableTask behind its
 * confirm button, or goes straight to BiometricUnlock.promptUser. Mode 0 encrypts the vault key
 * with the given cipher, saves the IV and ciphertext through VaultStore.modifyVault with a mode 0
 * AuthorizedAction, and posts a CompletionTask through runOnUiThread. Mode 2 shows a verification
 * error in the dialog, or hands the verifier and digest to the AuthSession.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.TextView;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * Each constructor fixes the mode. Mode 0 wraps the vault key with the biometric cipher and
 * stores it. Mode 1 decides on the UI thread whether to confirm first. Mode 2 applies an
 * authorization result.
 */
public final class BiometricTask implements Runnable {
    public final int mode;
    /**
     * Slot names do not follow parameter order; each constructor fills the slots differently, so a
     * slot's type depends on mode.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final byte[] bytes;
    public final Object thirdArg;
    public final Object fourthArg;
    public final Object fifthArg;
    public final Object sixthArg;

    public BiometricTask(CancelableSession session, Cipher cipher, byte[] key, SelectionBaseActivity activity, byte[] authorization, BiometricFindings policyAcknowledged, ResultListener listener) {
        this.mode = 0;
        this.firstArg = session;
        this.fourthArg = cipher;
        this.bytes = key;
        this.secondArg = activity;
        this.thirdArg = authorization;
        this.fifthArg = policyAcknowledged;
        this.sixthArg = listener;
    }

    public BiometricTask(CancelableSession session, SelectionBaseActivity activity, byte[] secret, byte[] authorization, Cipher cipher, BiometricFindings findings, ResultListener listener) {
        this.mode = 1;
        this.firstArg = session;
        this.secondArg = activity;
        this.bytes = secret;
        this.thirdArg = authorization;
        this.fourthArg = cipher;
        this.fifthArg = findings;
        this.sixthArg = listener;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Declared outside the try so that finally can wipe them whether or not wrapping
                // finished.
                byte[] wrapped = null;
                byte[] iv = null;
                boolean success = false;

                CancelableSession state = (CancelableSession) firstArg;
                Cipher cipher = (Cipher) fourthArg;
                byte[] vaultKey = bytes;
                SelectionBaseActivity activity = (SelectionBaseActivity) secondArg;
                byte[] confirmed = (byte[]) thirdArg;
                BiometricFindings policy = (BiometricFindings) fifthArg;
                ResultListener listener = (ResultListener) sixthArg;
                try {
                    // Cancellation is checked before encrypting and again before saving, so a
                    // cancel during doFinal still stops the vault update.
                    if (state.isCancelled()) {
                        throw new GeneralSecurityException("Cancelled");
                    }
                    // The AAD must be set before doFinal, and decryption must supply the same
                    // BIOMETRIC_INFO bytes or the GCM tag check fails.
                    cipher.updateAAD(VaultCrypto.BIOMETRIC_INFO);
                    wrapped = cipher.doFinal(vaultKey);

                    iv = cipher.getIV();
                    // GCM output is the input length plus the tag. A 48-byte result therefore
                    // means a 32-byte vault key with a 16-byte tag, alongside a 12-byte IV.
                    if (iv == null || iv.length != 12 || wrapped.length != 48) {
                        throw new GeneralSecurityException("Invalid biometric wrapping result");
                    }

                    String ivString = CryptoUtil.base64Encode(iv);
                    String wrappedString = CryptoUtil.base64Encode(wrapped);
                    if (state.isCancelled()) {
                        throw new GeneralSecurityException("Cancelled");
                    }
                    VaultStore dataWrapper = new VaultStore(activity.getApplicationContext());
                    // Inside the vault modification, AuthorizedAction checks for cancellation once
                    // more before writing IV and ciphertext.
                    dataWrapper.modifyVault(confirmed, new AuthorizedAction(state, ivString, wrappedString, policy, 0));
                    success = true;
                } catch (Exception e) {
                    try {
                        VaultBiometrics.deleteBiometricKey();
                    } catch (GeneralSecurityException ignored) {
                    }
                } finally {
                    // The vault key and the authorization bytes are zeroed on every path, and
                    // requestActive is reset to false on every path as well.
                    CryptoUtil.wipe(iv);
                    CryptoUtil.wipe(wrapped);
                    CryptoUtil.wipe(vaultKey);
                    CryptoUtil.wipe(confirmed);
                    BiometricUnlock.requestActive.set(false);
                }
                // Posted after the finally block, so the completion step runs only once the key
                // material has been wiped.
                activity.runOnUiThread(new CompletionTask(state, activity, success, listener));
                break;
            }
            case 1: {
                CancelableSession session = (CancelableSession) firstArg;
                SelectionBaseActivity activity = (SelectionBaseActivity) secondArg;
                byte[] secret = bytes;
                byte[] authorization = (byte[]) thirdArg;
                Cipher cipher = (Cipher) fourthArg;
                BiometricFindings findings = (BiometricFindings) fifthArg;
                ResultListener listener = (ResultListener) sixthArg;
                // A cancelled session or an inactive activity hands secret and authorization to
                // abortUnlock.
                if (!session.isCancelled() && activity.isActive()) {
                    // SecureTask mode 1 passes null for both when creating the key or cipher
                    // fails, and that case is reported as KEY_PREPARATION.
                    if (cipher != null && findings != null) {
                        if (findings.hasFindings()) {
                            // The same flag goes to confirmTask and the OnceRunnable, and the
                            // dialog is shown only while it is still false.
                            AtomicBoolean completed = new AtomicBoolean(false);
                            CancellableTask confirmTask = new CancellableTask(completed, session, activity, secret, authorization, cipher, findings, listener);
                            AlertDialog dialog = VaultBiometrics.createUnverifiedDialog(activity, findings, "Enable biometric unlock for this vault", null,
                                    "Enable biometric unlock", "Keep passphrase only", confirmTask);
                            OnceRunnable once = new OnceRunnable(completed, secret, authorization, session, 0);
                            // The session points at this dialog and its cancel runnable before
                            // anything is shown, so a later cancel reaches them.
                            session.state = 2;
                            session.cancellationSignal = null;
                            session.dialog = dialog;
                            session.onCancel = once;
                            // A cancel may have arrived while the dialog was being built; checking
                            // after the fields are set lets cancel() act on the new dialog.
                            if (session.isCancelled()) {
                                session.cancel();
                            }
                            if (!completed.get()) {
                                dialog.show();
                            }
                        } else {
                            BiometricUnlock.promptUser(session, activity, secret, authorization, cipher, findings, listener);
                        }
                    } else {
                        BiometricUnlock.failUnlock(secret, authorization, session, listener, UnlockError.KEY_PREPARATION);
                    }
                } else {
                    BiometricUnlock.abortUnlock(secret, authorization, session);
                }
                break;
            }
            default: {
                AuthSession request = (AuthSession) firstArg;
                AtomicBoolean completed = (AtomicBoolean) fourthArg;
                VaultKeyPair verificationKey = (VaultKeyPair) thirdArg;
                VaultException appliedError = (VaultException) secondArg;
                TextView finalMessageView = (TextView) fifthArg;
                AlertDialog resultDialog = (AlertDialog) sixthArg;
                byte[] encryptedTermuxKeyHex = bytes;
                // The result applies only while the request is active and no earlier result has
                // claimed it.
                if (request.isActive() && !completed.get()) {
                    if (appliedError != null) {
                        int code = appliedError.code;
                        // Code 2 leaves the dialog open for a retry by re-enabling the positive
                        // button, while other codes relabel the negative button Close; for example
                        // code 3 shows the vault-changed message.
                        if (code == 2) {
                            finalMessageView.setText("Passphrase is incorrect.");
                            resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            finalMessageView.setText(code == 3
                                    ? "Authorization expired because the vault changed. Close this prompt and try the action again."
                                    : "The vault could not be verified. Close this prompt and try the action again.");
                            resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Close");
                        }
                    } else {
                        // Marked completed first, so any later mode 2 run for this request falls
                        // into the wiping branch.
                        completed.set(true);
                        request.clearRefs();
                        CryptoUtil.wipe(encryptedTermuxKeyHex);
                        resultDialog.dismiss();
                        byte[] verifier = verificationKey.keyBytes;
                        byte[] vaultDigest = verificationKey.vaultDigest;
                        // The fields are nulled before complete, so the two arrays now belong to
                        // the request and the cleanup branch cannot wipe them.
                        verificationKey.keyBytes = null;
                        verificationKey.vaultDigest = null;
                        request.complete(verifier, vaultDigest);
                    }
                } else {
                    // A stale or already-claimed result wipes its key material instead of
                    // delivering it.
                    if (verificationKey != null) {
                        CryptoUtil.wipe(verificationKey.keyBytes);
                        CryptoUtil.wipe(verificationKey.vaultDigest);
                        verificationKey.keyBytes = null;
                        verificationKey.vaultDigest = null;
                    }
                    request.finish();
                }
                break;
            }
        }
    }

    public BiometricTask(AuthSession request, AtomicBoolean completed, VaultKeyPair verificationKey, VaultException error, TextView messageView, AlertDialog dialog, byte[] secret) {
        this.mode = 2;
        this.firstArg = request;
        this.fourthArg = completed;
        this.thirdArg = verificationKey;
        this.secondArg = error;
        this.fifthArg = messageView;
        this.sixthArg = dialog;
        this.bytes = secret;
    }
}
