/*
 * Supplies rows for three lists from one adapter. The kind fixed at construction selects which
 * activity host is cast to and which list it reads: the main entries, a command picker, or widget
 * configuration. The configuration list has an extra first row with no command, so its positions
 * are shifted by one against the commands list. Every row is built afresh in getView from the
 * current item.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obtavik.secure.MainActivity;
import app.obtavik.secure.WidgetCommandPickerActivity;
import app.obtavik.secure.WidgetConfigActivity;

// One adapter for three lists; the kind selects the host activity and row layout.
public final class WidgetListAdapter extends BaseAdapter {
	/**
	 * Kind 0 is the main list and kind 1 the command picker; every other value is treated as
	 * widget configuration.
	 */
	private static final int
	TYPE_MAIN = 0;

	private static final int
	TYPE_WIDGET_COMMANDS = 1;

	/**
	 * host must be the activity class that matches kind, or the casts below throw
	 * ClassCastException.
	 */
	public final int kind;
	public final SelectionBaseActivity host;

	public WidgetListAdapter(SelectionBaseActivity host, int kind) {
		super();
		this.kind = kind;
		this.host = host;
	}

	// Position 0 is the "Choose each time" row, which has no command.
	public CommandEntry getWidgetItem(int position) {

		if (position == 0)
			return null;

		else
			return ((WidgetConfigActivity) host).commands.get(position - 1);
	}

	@Override
	public final int getCount() {

		switch (this.kind) {
			case TYPE_MAIN:
				return ((MainActivity) host).entries.size();

			case TYPE_WIDGET_COMMANDS:
				return ((WidgetCommandPickerActivity) host).commands.size();

			default:
				// The extra row is counted, so an empty command list still shows one row.
				return ((WidgetConfigActivity) host).commands.size() + 1;
		}
	}

	@Override
	public final Object getItem(int position) {

		switch (this.kind) {

			case TYPE_MAIN:
				return ((MainActivity) host).entries.get(position);

			case TYPE_WIDGET_COMMANDS:
				return ((WidgetCommandPickerActivity) host).commands.get(position);

			default:
				return getWidgetItem(position);
		}
	}

	@Override
	public final long getItemId(int position) {

		switch (this.kind) {

			case TYPE_MAIN:
				// The id is the hash code of the entry's string id.
				return ((MainActivity) host).entries.get(position).id.hashCode();

			case TYPE_WIDGET_COMMANDS:
				return ((WidgetCommandPickerActivity) host).commands.get(position).id.hashCode();

			default: {
				final CommandEntry
				entry = getWidgetItem(position);
				// The "Choose each time" row has no entry and gets id 0.
				return (entry == null) ? 0 : entry.id.hashCode();
			}
		}
	}

	/**
	 * convertView is not reused; a new row is built on every call.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		switch (this.kind) {

			case TYPE_MAIN: {

				final MainActivity
				activity = (MainActivity) host;

				final LinearLayout
				row = new LinearLayout(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// Padding is given in dp and converted to pixels with the activity's display
				// density.
				row.setPadding(
					UiStyles.dp(activity, 10),
					UiStyles.dp(activity, 12),
					UiStyles.dp(activity, 10),
					UiStyles.dp(activity, 12)
				);

				final TextView
				icon = UiStyles.createTextView(
					activity,
					IconMap.iconFor(activity.entries.get(position).icon),
					20,
					UiStyles.COLOR_ACCENT
				);
				icon.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				icon.setGravity(Gravity.CENTER);
				row.addView(
					icon,
					new LinearLayout.LayoutParams(
						UiStyles.dp(activity, 50),
						ViewGroup.LayoutParams.MATCH_PARENT
					)
				);

				final String
				title = VaultBiometrics.sanitizeCommandTitle(
					activity.entries.get(position).title
				);

				final TextView
				label = UiStyles.createTextView(activity, title, 17, UiStyles.COLOR_TEXT);

				label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				// Width 0 with weight 1 makes the title take the space left between the
				// fixed-width icon and drag handle.
				row.addView(
					label,
					new LinearLayout.LayoutParams(
						0,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						1.0f
					)
				);

				final TextView
				dragHandle = UiStyles.createTextView(activity, "\u2261", 28, UiStyles.COLOR_TEXT_MUTED);

				dragHandle.setGravity(Gravity.CENTER);
				dragHandle.setContentDescription(
					"Drag to reorder ".concat(title)
				);
				dragHandle.setTooltipText(
					"Long-press and drag to reorder"
				);
				dragHandle.setPadding(UiStyles.dp(activity, 10), 0, UiStyles.dp(activity, 10), 0);

				final String
				entryId = activity.entries.get(position).id;
				dragHandle.setOnClickListener(new NoOpClickListener());
				// A long press starts a drag whose local state is this entry's id.
				dragHandle.setOnLongClickListener(new DragStartListener(entryId));

				row.addView(
					dragHandle,
					new LinearLayout.LayoutParams(
						UiStyles.dp(activity, 48),
						ViewGroup.LayoutParams.MATCH_PARENT
					)
				);
				// A trailing chevron added with default layout parameters.
				row.addView(UiStyles.createTextView(activity, "\u203a", 28, UiStyles.COLOR_TEXT_MUTED));

				return row;
			}

			// Picker rows show only icon and title, with no drag handle or chevron.
			case TYPE_WIDGET_COMMANDS: {

				final WidgetCommandPickerActivity
				activity = (WidgetCommandPickerActivity) host;

				final CommandEntry
				entry = activity.commands.get(position);

				final LinearLayout
				row = new LinearLayout(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(
					UiStyles.dp(activity, 8),
					UiStyles.dp(activity, 14),
					UiStyles.dp(activity, 8),
					UiStyles.dp(activity, 14)
				);
				row.addView(
					UiStyles.createTextView(
						activity,
						IconMap.iconFor(entry.icon),
						20,
						UiStyles.COLOR_ACCENT
					),
					new LinearLayout.LayoutParams(
						UiStyles.dp(activity, 48),
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
				);
				row.addView(
					UiStyles.createTextView(
						activity,
						VaultBiometrics.sanitizeCommandTitle(entry.title),
						17,
						UiStyles.COLOR_TEXT
					),
					new LinearLayout.LayoutParams(
						0,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						1.0f
					)
				);

				return row;
			}

			default: {

				final WidgetConfigActivity
				activity = (WidgetConfigActivity) host;

				final CommandEntry
				entry = getWidgetItem(position);

				final LinearLayout
				row = new LinearLayout(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(
					UiStyles.dp(activity, 8),
					UiStyles.dp(activity, 14),
					UiStyles.dp(activity, 8),
					UiStyles.dp(activity, 14)
				);

				// The "Choose each time" row has no icon of its own and shows "?".
				row.addView(
					UiStyles.createTextView(
						activity,
						entry == null ? "?" : IconMap.iconFor(entry.icon),
						20,
						UiStyles.COLOR_ACCENT
					),
					new LinearLayout.LayoutParams(
						UiStyles.dp(activity, 48),
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
				);

				// With no entry, two stacked lines explain that the command is chosen at each tap.
				if (entry == null) {
					final LinearLayout
					text = new LinearLayout(activity);
					text.setOrientation(LinearLayout.VERTICAL);
					text.addView(
						UiStyles.createTextView(activity, "Choose each time", 17, UiStyles.COLOR_TEXT),
						UiStyles.matchWidthLayoutParams()
					);
					text.addView(
						UiStyles.createTextView(
							activity,
							"Select a protected command whenever you tap the widget.",
							14,
							UiStyles.COLOR_TEXT_MUTED
						),
						UiStyles.matchWidthLayoutParams()
					);
					row.addView(
						text,
						new LinearLayout.LayoutParams(
							0,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							1.0f
						)
					);
				}

				else {
					row.addView(
						UiStyles.createTextView(
							activity,
							VaultBiometrics.sanitizeCommandTitle(entry.title),
							17,
							UiStyles.COLOR_TEXT
						),
						new LinearLayout.LayoutParams(
							0,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							1.0f
						)
					);
				}

				return row;
			}
		}
	}
}
