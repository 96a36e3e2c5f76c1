/*
 * Dispatches main-screen clicks by action number. Action 0 opens settings, 2 asks the user to
 * confirm untrusting, and any other value not handled opens the entry screen. Action 1 reads the
 * vault's trusted certificates and loads the installed Termux identity, and reports a failure in a
 * message dialog. It then either shows the verified identity or opens the trust prompt.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.MainActivity;
import app.obtavik.secure.SettingsActivity;

import java.util.ArrayList;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            }
            case 1: {
                ArrayList<String> trusted;
                TermuxIdentity identity;
                // Both calls share one try block, so a failure in either stops before any identity
                // dialog is shown.
                try {
                    trusted = new VaultStore(activity).readVault().trustedCertificates;
                    identity = TermuxIdentity.load(activity);
                } catch (PackageManager.NameNotFoundException exception) {
                    // A missing package is reported as Termux not being installed in this profile.
                    UiStyles.showMessageDialog(activity,
                            "Install Termux in this Android profile first.");
                    return;
                } catch (VaultException exception) {
                    // A vault failure shows its own message unchanged.
                    UiStyles.showMessageDialog(activity, exception.getMessage());
                    return;
                }
                // A match only shows the identity. Otherwise the prompt is told whether some
                // certificate is already trusted, which picks replace or first-trust wording.
                if (identity.matchesSigners(trusted)) {
                    UiStyles.showDialog(new AlertDialog.Builder(activity)
                            .setTitle("Verified Termux identity")
                            .setMessage(identity.describe())
                            .setPositiveButton("OK", null));
                } else {
                    VaultBiometrics.showTrustPrompt(activity, identity, !trusted.isEmpty(),
                            new ActionRunnable(activity, identity, 2), new StartupRunnable(0));
                }
                break;
            }
            case 2: {
                // Only the Untrust button runs DialogChoiceListener mode 0; Cancel has a null
                // listener, so it only closes the dialog.
                UiStyles.showDialog(new AlertDialog.Builder(activity)
                        .setTitle("Untrust Termux?")
                        .setMessage("Protected commands will be blocked until a Termux "
                                + "installation is trusted again.")
                        .setPositiveButton("Untrust",
                                new DialogChoiceListener(activity, 0))
                        .setNegativeButton("Cancel", null));
                break;
            }
            default: {
                activity.startActivity(new Intent(activity, EntryActivity.class));
                break;
            }
        }
    }
}
