/*
 * Clears one group of stored app state, chosen by mode: 0 the completion-request preferences, 1
 * the command-widget bindings, 2 the Android permission request history, and any other value the
 * automation throttle preferences. Each clear uses a synchronous commit. A runtime error becomes a
 * VaultException with code 1. A false commit result becomes a message-only VaultException, except
 * for automation, where it is also wrapped with code 1. Two of the clears hold a shared lock while
 * committing.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import app.obtavik.secure.AutomationReceiver;
import app.obtavik.secure.CommandWidgetProvider;
import app.obtavik.secure.SettingsActivity;


public final class ClearStateTask {
    public final int mode;
    public final SettingsActivity activity;

    public ClearStateTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Checked VaultExceptions pass through rethrowUnchecked unchanged, so callers receive the
     * original exception.
     */
    public final void clearState() throws VaultException {
        try {
            switch (mode) {
                case 0:
                    clearCompletionNotificationState(activity);
                    return;
                case 1:
                    clearWidgetState(activity);
                    return;
                case 2:
                    clearAndroidPermissionRequestHistory(activity);
                    return;
                default:
                    clearAutomationState(activity);
                    return;
            }
        } catch (Throwable error) {
            // Any Throwable, Errors included, leaves unchanged. The returned RuntimeException is
            // never produced; it only lets this throw statement compile.
            throw rethrowUnchecked(error);
        }
    }

    // Lets checked VaultExceptions escape without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of type erasure the cast does nothing at run time, so the original Throwable is
        // thrown as it is.
        throw (T) thrown;
    }

    private static void clearCompletionNotificationState(Context context) throws VaultException {
        // Holding VaultBiometrics.requestLock keeps this clear from interleaving with other code
        // synchronized on the same lock.
        synchronized (VaultBiometrics.requestLock) {
            try {
                // commit rather than apply is used so that a failed write is known here and can be
                // reported.
                if (!context.getSharedPreferences("completion-requests", Context.MODE_PRIVATE).edit().clear().commit())
                    throw new VaultException("Completion notification state could not be cleared");
            } catch (VaultException error) {
                throw error;
            } catch (RuntimeException error) {
                throw new VaultException(1, "Completion notification state could not be cleared", error);
            }
        }
    }

    private static void clearWidgetState(Context context) throws VaultException {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context,
                    CommandWidgetProvider.class));
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "command-widgets", Context.MODE_PRIVATE).edit().clear();
            // Every existing widget id is rebound to mode:choose-each-time in the same edit that
            // clears the file. After the commit, each placed widget still has an entry.
            for (int id : ids)
                editor.putString(Integer.toString(id), "mode:choose-each-time");
            if (!editor.commit())
                throw new VaultException("Widget bindings could not be cleared");
            // Widgets are redrawn only after a successful commit, so they never show bindings that
            // were not saved.
            for (int id : ids)
                CommandWidgetProvider.updateWidget(context, manager, id);
        } catch (VaultException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new VaultException(1, "Widget bindings could not be cleared", error);
        }
    }

    private static void clearAutomationState(Context context) throws VaultException {
        try {
            SharedPreferences preferences = context.getSharedPreferences("automation-throttle",
                    Context.MODE_PRIVATE);
            // The commit runs while holding AutomationReceiver.throttle.target, which serializes
            // it with other code locked on that object.
            synchronized (AutomationReceiver.throttle.target) {
                if (!preferences.edit().clear().commit())
                    throw new IllegalStateException("Automation state could not be cleared");
            }
        } catch (RuntimeException error) {
            throw new VaultException(1, "Automation state could not be cleared", error);
        }
    }

    private static void clearAndroidPermissionRequestHistory(Context context) throws VaultException {
        try {
            if (!context.getSharedPreferences("android-permission-requests",
                    Context.MODE_PRIVATE).edit().clear().commit())
                throw new VaultException("Android permission request history could not be cleared");
        } catch (VaultException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new VaultException(1, "Android permission request history could not be cleared",
                    error);
        }
    }
}
