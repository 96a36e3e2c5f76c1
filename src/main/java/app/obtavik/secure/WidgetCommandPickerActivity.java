/*
 * Shows the vault's command entries in a list for the user to pick one. onCreate copies the
 * entries from VaultStore into commands. It shows a message instead of a list when the vault
 * cannot be read or holds no entries. Otherwise a WidgetListAdapter and a PickerItemClickListener,
 * both given this activity and code 1, drive the list.
 */
package app.obtavik.secure;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.CommandEntry;
import unnamed.VaultStore;
import unnamed.PickerItemClickListener;
import unnamed.SelectionBaseActivity;
import unnamed.UiStyles;
import unnamed.WidgetListAdapter;
import unnamed.VaultException;

/** Lists the vault's commands for the user to choose from. */
public final class WidgetCommandPickerActivity extends SelectionBaseActivity {
  public final ArrayList<CommandEntry> commands = new ArrayList<>();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewGroup root = UiStyles.createFormLayout(this);
    root.addView(
        UiStyles.createTitleView(this, "Choose a command"), UiStyles.matchWidthLayoutParams());
    try {
      // A VaultException replaces the list with a hint and returns early, so commands stays empty.
      commands.addAll(new VaultStore(this).readVault().entries);
    } catch (VaultException e) {
      root.addView(
          UiStyles.createTextView(this, "Open Termux Vault and create a command first.", 15, UiStyles.COLOR_TEXT_MUTED),
          UiStyles.matchWidthLayoutParams());
      setContentView(root);
      return;
    }
    if (commands.isEmpty()) {
      root.addView(
          UiStyles.createTextView(this, "No protected commands are available.", 15,
              UiStyles.COLOR_TEXT_MUTED),
          UiStyles.matchWidthLayoutParams());
    } else {
      ListView list = new ListView(this);
      list.setDividerHeight(0);
      list.setAdapter(new WidgetListAdapter(this, 1));
      list.setOnItemClickListener(new PickerItemClickListener(this, 1));
      // A height of 0 with weight 1 lets the list fill the space left under the title.
      root.addView(
          list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }
    setContentView(root);
  }

}
