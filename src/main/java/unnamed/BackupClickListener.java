/*
 * Starts a readable vault backup when the export button is tapped, reading the passphrase from a
 * PassphraseField and handing it to a TaskRunnable on a background thread named
 * vault-readable-export. The activity's exporting flag and the disabled button keep another tap
 * from starting a second export while one runs.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;

import java.util.Arrays;

public final class BackupClickListener implements View.OnClickListener {
    public final BackupActivity activity;
    public final PassphraseField passphraseHolder;
    public final TextView statusView;
    public final Button exportButton;

    public BackupClickListener(BackupActivity activity, PassphraseField passphraseHolder, TextView status, Button button) {
        this.activity = activity;
        this.passphraseHolder = passphraseHolder;
        this.statusView = status;
        this.exportButton = button;
    }

    @Override public final void onClick(View v) {
        EditText input = passphraseHolder.passphraseInput;
        // A tap during a running export returns before the input is read or cleared.
        if (activity.exporting) return; final char[] current = UiStyles.getSensitiveChars(input);
        UiStyles.clearSensitiveText(input);
        // An empty passphrase never starts a thread; the array is zeroed before the early return.
        if (current.length == 0) { Arrays.fill(current, '\0'); statusView.setText("Vault passphrase is incorrect."); return; }
        activity.exporting = true; exportButton.setEnabled(false);
        statusView.setText("Creating readable backup…");
        new Thread(new TaskRunnable(activity, current, exportButton, statusView, 0), "vault-readable-export").start();
    }
}
