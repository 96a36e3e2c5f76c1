/*
 * Lets the user pick a vault command for the app widget whose ID comes in the launching intent.
 * The result is set to cancelled first, and the activity finishes at once when no valid widget ID
 * was supplied. Otherwise it reads the vault entries into commands and shows them through a
 * WidgetListAdapter and a PickerItemClickListener, both given this activity and code 2.
 */
package app.obtavik.secure;

import android.appwidget.AppWidgetManager;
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

/** Configures a widget by choosing one of the vault's commands. */
public final class WidgetConfigActivity extends SelectionBaseActivity {
  public final ArrayList<CommandEntry> commands = new ArrayList<>();
  public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android treats a widget configuration activity that ends without RESULT_OK as a cancelled
    // placement, so setting this first covers every early exit, including back.
    setResult(RESULT_CANCELED);
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }
    // Unlike the picker screen, an unreadable vault shows no message here; the empty list is still
    // displayed under the title.
    try {
      commands.addAll(new VaultStore(this).readVault().entries);
    } catch (VaultException ignored) {
      // An unreadable vault leaves the list empty.
    }
    ViewGroup root = UiStyles.createFormLayout(this);
    root.addView(
        UiStyles.createTitleView(this, "Configure widget"), UiStyles.matchWidthLayoutParams());
    ListView list = new ListView(this);
    list.setDividerHeight(0);
    list.setAdapter(new WidgetListAdapter(this, 2));
    list.setOnItemClickListener(new PickerItemClickListener(this, 2));
    root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);
  }

}
