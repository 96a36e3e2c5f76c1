/*
 * Sends a setup dialog's confirm or cancel result to SetupActivity, passing true for confirm and
 * false for cancel. The flag chosen at construction picks which of the two activity methods gets
 * that boolean.
 */
package unnamed;

import app.obtavik.secure.SetupActivity;

public final class SetupToggleCallback implements DialogCallback {
    public Object activity;
    public boolean keepProtectedGlobally;

    public SetupToggleCallback(Object activity, boolean keepProtectedGlobally) {
        this.activity = activity;
        this.keepProtectedGlobally = keepProtectedGlobally;
    }

    @Override
    public void onConfirm() {
        SetupActivity setup = (SetupActivity) activity;
        if (keepProtectedGlobally) {
            setup.clearSecretsAndLaunch(true);
        } else {
            setup.launchMainActivity(true);
        }
    }

    @Override
    public void onCancel() {
        SetupActivity setup = (SetupActivity) activity;
        if (keepProtectedGlobally) {
            setup.clearSecretsAndLaunch(false);
        } else {
            setup.launchMainActivity(false);
        }
    }

    /**
     * This constructor leaves activity null and the flag false, so both public fields must be set
     * before either callback runs.
     */
    public SetupToggleCallback() {}
}
