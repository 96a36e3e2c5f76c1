/*
 * Checks whether to set the store's enabled flag and, if it does, finishes the selection of every
 * live activity. A stale generation, a non-empty trackedObjects or a flag that is already set
 * stops it.
 */
package unnamed;

import app.obtavik.secure.VaultApplication;

import java.util.ArrayList;

public final class AutoLockTask implements Runnable{
	public final VaultApplication app;
	public final long generation;
	public AutoLockTask(VaultApplication app, long generation) {
		this.app = app;
		this.generation = generation;
	}
	@Override
	public final void run() {
		TrackedObjects store = this.app.store;
		// A generation of -1 never locks.
		if (generation == -1L)
			return;
		if (generation != store.timestamp || !store.trackedObjects.isEmpty() || store.enabled)
			return;
		store.enabled = true;
		// The loop runs over a copy, so changes to liveActivities made while finishing cannot
		// disturb it.
		ArrayList<SelectionBaseActivity> activities = new ArrayList<>(this.app.liveActivities);
		for (SelectionBaseActivity activity : activities)
			activity.finishSelection(true);
	}
}
