/*
 * Once the dialog is shown, sets a ClickAction on its positive button, built from the activity,
 * package name, entry and the value 3. It then sets the dialog window width to the smaller of the
 * screen width minus UiStyles.dp(activity, 32) and UiStyles.dp(activity, 560), with the height
 * wrapping its content.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.obtavik.secure.MainActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String packageName;
    public final CommandEntry entry;

    public DialogShowListener2(MainActivity activity, AlertDialog dialog, String packageName, CommandEntry entry) {
        this.activity = activity;
        this.dialog = dialog;
        this.packageName = packageName;
        this.entry = entry;
    }

    @Override
    public void onShow(DialogInterface actualDialog) {
        // The button exists only after the dialog is shown, and a listener set directly on it
        // replaces the dialog's default handling, so a click no longer dismisses the dialog
        // automatically.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(new ClickAction(activity, packageName, entry, 3));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maximumWidth = metrics.widthPixels - UiStyles.dp(activity, 32);
        dialog.getWindow().setLayout(Math.min(maximumWidth, UiStyles.dp(activity, 560)), WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
