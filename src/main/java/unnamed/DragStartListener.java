package unnamed;

import android.content.ClipData;
import android.view.View;

public final class DragStartListener implements View.OnLongClickListener {
	public final String dragText;

	public DragStartListener(String dragText) {
		this.dragText = dragText;
	}

	@Override
	public final boolean onLongClick(View view) {
		final String
		clipLabel = "",
		clipText = "";

		final ClipData
		dragClip = ClipData.newPlainText(clipLabel, clipText);
		// dragText goes as the drag's local state. The clip carries only an empty label and empty
		// text.
		return view.startDragAndDrop(
			dragClip,
			new View.DragShadowBuilder(view),
			dragText,
			0
		);
	}
}
