package unnamed;

import android.content.ClipData;
import android.view.View;

public final class DragStartListener implements View.OnLongClickListener {
	public final String entryId;

	public DragStartListener(String entryId) {
		this.entryId = entryId;
	}

	@Override
	public final boolean onLongClick(View view) {
		final String
		clipLabel = "",
		clipText = "";

		final ClipData
		dragClip = ClipData.newPlainText(clipLabel, clipText);
		// entryId goes as the drag's local state. The clip carries only an empty label and empty
		// text.
		return view.startDragAndDrop(
			dragClip,
			new View.DragShadowBuilder(view),
			entryId,
			0
		);
	}
}
