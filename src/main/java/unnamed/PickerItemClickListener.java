package unnamed;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.obtavik.secure.CommandWidgetProvider;
import app.obtavik.secure.MainActivity;
import app.obtavik.secure.RunEntryActivity;
import app.obtavik.secure.WidgetCommandPickerActivity;
import app.obtavik.secure.WidgetConfigActivity;

/**
 * The kind picks the list: 0 runs a main-list entry, 1 runs the entry picked for a widget tap, and
 * any other kind saves the widget's choice.
 */
public final class PickerItemClickListener implements AdapterView.OnItemClickListener {
    public final Object activity;
    public final int kind;

    public PickerItemClickListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) activity;
                main.startActivity(RunEntryActivity.createLaunchIntent(main, main.entries.get(position).id));
                break;
            }
            case 1: {
                WidgetCommandPickerActivity picker = (WidgetCommandPickerActivity) activity;
                picker.startActivity(RunEntryActivity.createLaunchIntent(picker, picker.commands.get(position).id));
                break;
            }
            default: {
                WidgetConfigActivity config = (WidgetConfigActivity) activity;
                // Position 0 is the "Choose each time" row; the others are offset by one.
                String choice = position == 0 ? "mode:choose-each-time"
                        : "entry:".concat(config.commands.get(position - 1).id);
                config.getSharedPreferences("command-widgets", Context.MODE_PRIVATE).edit()
                        .putString(Integer.toString(config.widgetId), choice).apply();
                CommandWidgetProvider.updateWidget(config, AppWidgetManager.getInstance(config), config.widgetId);
                // RESULT_OK with the widget id tells the host to keep the widget.
                config.setResult(Activity.RESULT_OK,
                        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId));
                config.finish();
                break;
            }
        }
    }
}
