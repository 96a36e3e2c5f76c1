package unnamed;

import app.obtavik.secure.SetupActivity;

/**
 * keepProtectedGlobally picks clearSecretsAndLaunch or launchMainActivity. Confirm passes true and
 * cancel passes false, so both answers still launch.
 */
public final class SetupToggleCallback implements DialogCallback {
    public Object activity;
    public boolean keepProtectedGlobally;

    public SetupToggleCallback(Object activity, boolean keepProtectedGlobally) {
        this.activity = activity;
        this.keepProtectedGlobally = keepProtectedGlobally;
    }

    @Override
    public void onConfirm() {
        boolean keepValue = this.keepProtectedGlobally;
        Object activityObject = this.activity;
        SetupActivity setup = (SetupActivity) activityObject;
        // The flag is read at click time, so a change made after construction takes effect.
        if (keepValue) {
            int seq = SetupActivity.DEFAULT_STATE;
            setup.clearSecretsAndLaunch(true);
        } else {
            int seq = SetupActivity.DEFAULT_STATE;
            setup.launchMainActivity(true);
        }
    }

    @Override
    public void onCancel() {
        boolean keepValue = this.keepProtectedGlobally;
        Object activityObject = this.activity;
        SetupActivity setup = (SetupActivity) activityObject;
        if (keepValue) {
            int seq = SetupActivity.DEFAULT_STATE;
            setup.clearSecretsAndLaunch(false);
        } else {
            int seq = SetupActivity.DEFAULT_STATE;
            setup.launchMainActivity(false);
        }
    }

    public SetupToggleCallback() {}
}
