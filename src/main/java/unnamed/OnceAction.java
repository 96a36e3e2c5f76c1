package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports an auth outcome at most once. The shared flag lets only the first of confirm, decline or
 * cancel act, and later calls return at once.
 */
public final class OnceAction implements AuthCallback {
    public final AtomicBoolean done;
    public final AuthSession callback;
    public final byte[] secret;
    public final SelectionBaseActivity store;
    public final String label;
    public final byte[] data;

    public OnceAction(AtomicBoolean done, AuthSession session, byte[] secret, SelectionBaseActivity activity, String operation, byte[] expectedFileHash) {
        this.done = done;
        this.callback = session;
        this.secret = secret;
        this.store = activity;
        this.label = operation;
        this.data = expectedFileHash;
    }

    @Override // unnamed.AuthCallback
    public final void onDecline() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        this.callback.finish();
    }

    @Override // unnamed.AuthCallback
    public final void onConfirm() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        AuthSession authSession = this.callback;
        // On confirm, the references are cleared and the secret is wiped before the passphrase
        // fallback gets data and the session.
        authSession.clearRefs();
        CryptoUtil.wipe(this.secret);
        VaultBiometrics.showPassphraseFallback(this.store, this.label, 2, this.data, authSession);
    }

    @Override // unnamed.AuthCallback
    public final void onCancel() {
        // Cancel behaves exactly like decline: the session finishes and no fallback is shown.
        onDecline();
    }
}
