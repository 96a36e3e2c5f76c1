package unnamed;

import app.obtavik.secure.MainActivity;

// Dialog button handler for MainActivity; 'choice' selects the action:
// 0 = "Remove trust from Termux", 1 = offerSetupGuide(true), otherwise offerSetupGuide(false).
public final class DialogChoiceListener implements android.content.DialogInterface.OnClickListener {
    public final int choice;
    public final MainActivity activity;
    public DialogChoiceListener(MainActivity activity, int choice) {
        this.choice = choice;
        this.activity = activity;
    }
    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (choice) {
            case 0: {
                // Removing trust first goes through a biometric unlock labelled with the action
                // name; the other choices only answer the setup-guide offer, with true or false.
                VaultStore persona = new VaultStore(activity, 6);
                VaultBiometrics.runBiometricUnlock(activity,
                        new EntryResolver("Remove trust from Termux", 3), persona);
                break;
            }
            case 1: {
                activity.offerSetupGuide(true);
                break;
            }
            default: {
                activity.offerSetupGuide(false);
                break;
            }
        }
    }
}
