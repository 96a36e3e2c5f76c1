package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports an auth outcome at most once. The shared flag lets only the first of confirm, decline or
 * cancel act, and later calls return at once.
 */
public final class OnceAction implements AuthCallback {
    public final AtomicBoolean done;
    public final AuthSession session;
    public final byte[] secret;
    public final SelectionBaseActivity activity;
    public final String operation;
    public final byte[] expectedFileHash;

    public OnceAction(AtomicBoolean done, AuthSession session, byte[] secret, SelectionBaseActivity activity, String operation, byte[] expectedFileHash) {
        this.done = done;
        this.session = session;
        this.secret = secret;
        this.activity = activity;
        this.operation = operation;
        this.expectedFileHash = expectedFileHash;
    }

    @Override // unnamed.AuthCallback
    public final void onDecline() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        this.session.finish();
    }

    @Override // unnamed.AuthCallback
    public final void onConfirm() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        AuthSession authSession = this.session;
        // On confirm, the references are cleared and the secret is wiped before the passphrase
        // fallback gets expectedFileHash and the session.
        authSession.clearRefs();
        CryptoUtil.wipe(this.secret);
        VaultBiometrics.showPassphraseFallback(this.activity, this.operation, 2, this.expectedFileHash, authSession);
    }

    @Override // unnamed.AuthCallback
    public final void onCancel() {
        // Cancel behaves exactly like decline: the session finishes and no fallback is shown.
        onDecline();
    }
}
