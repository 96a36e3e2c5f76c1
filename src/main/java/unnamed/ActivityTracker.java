/*
 * Tracks which SelectionBaseActivity screens exist and which are started, and schedules an
 * auto-lock when the app leaves the foreground. The started set, a generation counter and an
 * enabled flag are kept in app.store. The first start of a foreground period raises the generation
 * and marks live screens active. The stop or destroy that empties the set posts an AutoLockTask
 * for that generation after 100 ms.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.obtavik.secure.VaultApplication;

import java.util.ArrayList;
import java.util.Set;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final VaultApplication app;

    public ActivityTracker(VaultApplication vaultApplication) {
        app = vaultApplication;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // Only SelectionBaseActivity screens are tracked here; other activities do not affect the
        // started set or lock timing.
        if (activity instanceof SelectionBaseActivity) {
            app.liveActivities.add((SelectionBaseActivity) activity);
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity instanceof SelectionBaseActivity) {
            app.liveActivities.remove((SelectionBaseActivity) activity);
            final TrackedObjects store = app.store;
            final Set started = store.trackedObjects;
            final long lockRequest;
            // The last visible activity went away: schedule a lock for this foreground generation
            if (started.remove(activity) && started.isEmpty() && !store.enabled) {
                lockRequest = store.timestamp;
            } else {
                lockRequest = -1L;
            }
            // -1 means no lock request. The generation rises on each first start, so a request
            // from an earlier foreground period carries a lower number than store.timestamp.
            if (lockRequest != -1L) {
                app.mainHandler.postDelayed(new AutoLockTask(app, lockRequest), 100L);
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        if (!(activity instanceof SelectionBaseActivity)) return;
        final TrackedObjects store = app.store;
        final Set started = store.trackedObjects;
        // add returns false for an activity already in the set, so a repeated start opens no new
        // generation; only going from 0 to 1 started screens does.
        if (!(started.add(activity) && started.size() == 1)) return;
        store.timestamp += 1L;
        store.enabled = false;

        // The loop walks a copy of liveActivities, skipping screens that are finishing or
        // destroyed.
        for (SelectionBaseActivity live : new ArrayList<SelectionBaseActivity>(app.liveActivities)) {
            if (live.isFinishing() || live.isDestroyed()) continue;
            live.active = true;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (activity instanceof SelectionBaseActivity) {
            final TrackedObjects store = app.store;
            final Set started = store.trackedObjects;
            final long lockRequest;
            // remove succeeds only once per activity, so a stop followed by a destroy of the same
            // screen posts at most one lock request.
            if (started.remove(activity) && started.isEmpty() && !store.enabled) {
                lockRequest = store.timestamp;
            } else {
                lockRequest = -1L;
            }
            if (lockRequest != -1L) {
                app.mainHandler.postDelayed(new AutoLockTask(app, lockRequest), 100L);
            }
        }
    }
}
