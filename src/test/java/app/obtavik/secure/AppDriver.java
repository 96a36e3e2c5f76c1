/*
 * Robolectric test helper that plays both the user and the system. It resolves activities from
 * intents, builds them, and follows the starts each activity asks for. It also finds, types into
 * and taps views by their visible text or hint. Built controllers collect in started and intents
 * that leave the app collect in external; both live as long as the driver. Each step that can post
 * work ends by idling the main looper, and waitFor keeps idling while background threads finish,
 * so callers see the screen after posted callbacks ran.
 */
package app.obtavik.secure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app the way a user and Android do: starts activities that the app starts, finds views by text, taps. */
public final class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of each activity built by start, in the order they were started.
     */
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * Intents that follow found aimed at another package or at no component, in the order they
     * were requested.
     */
    public final List<Intent> external = new ArrayList<>();

    public AppDriver() {
        // Android grants the manifest's normal permissions at install; Robolectric leaves that to the host.
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.HIDE_OVERLAY_WINDOWS);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        // An implicit launcher intent limited to this package is resolved the way the home screen
        // finds the entry point; if no launcher activity is declared, info is null and the next
        // line throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // start loads the class from the component name, so the resolved name is set on the intent
        // to make it explicit.
        main.setClassName(app.getPackageName(), info.activityInfo.name);
        return start(main);
    }

    public Activity start(Intent intent) {
        try {
            // The intent must be explicit: a null component throws NullPointerException, and a
            // class that is not an Activity fails asSubclass with ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, resume and visible, so the returned activity is already
            // resumed.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            // Work posted during the lifecycle runs before the caller looks at the screen.
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A missing class becomes a test failure instead of a checked exception for callers.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts, in turn, each of the app's activities that the given one asked Android to start, and
     * returns the last; intents for other apps or the system are kept in {@link #external}.
     */
    public Activity follow(Activity from) {
        Activity current = from;
        Intent next;
        // getNextStartedActivity removes each intent it returns, so each start is handled once;
        // starts made while an activity is being set up join the same queue and are followed in
        // turn.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent with no component, such as an implicit system action, is kept as external.
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                current = start(next);
            } else {
                external.add(next);
            }
        }
        return current;
    }

    /** Creates the vault through the setup screen and answers its "Vault created" offer with the given button. */
    public Activity createVault(String passphrase, int offerButton) {
        // follow(launch()) lands on whatever the launcher activity forwards to; the cast below
        // expects that to be SetupActivity.
        Activity setup = follow(launch());
        type(setup, "Vault passphrase", passphrase);
        type(setup, "Confirm vault passphrase", passphrase);
        tap(setup, "Create vault");
        // Vault creation finishes off the main thread, so the status text is polled instead of
        // read right after the tap.
        waitFor(() -> "Vault created.".contentEquals(((SetupActivity) setup).statusView.getText()));
        // The latest dialog is the offer shown once the vault exists; offerButton picks the
        // answer, for example BUTTON_NEGATIVE for Not now.
        press(dialog(), offerButton);
        return setup;
    }

    /** Creates the vault, answers the biometric offer with "Not now", and returns the main screen that follows. */
    public Activity createVault(String passphrase) {
        // createVault returns the setup screen, and follow then starts what that screen launched
        // after the offer was answered.
        return follow(createVault(passphrase, DialogInterface.BUTTON_NEGATIVE));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // Limit of 60 seconds of wall-clock time; until then the looper is idled and the condition
        // checked about every 20 ms.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Editable fields are left out, so typed values such as passphrases never show in the
        // list; empty texts are skipped too.
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static List<String> screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // A view matches when it has the requested type, is a TextView, and either no text was
        // asked for or its text or hint equals it; String.valueOf turns a null hint into the word
        // null.
        if (type.isInstance(root) && root instanceof TextView
                && (text == null || text.contentEquals(((TextView) root).getText())
                    || text.contentEquals(String.valueOf(((TextView) root).getHint())))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T view = find(activity.getWindow().getDecorView(), type, text);
        // The failure message lists the visible texts, showing what the screen held instead.
        if (view == null) throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" in " + screenTexts(activity));
        return view;
    }

    public static void tap(Activity activity, String text) {
        // Any TextView can match, buttons included, since Button extends TextView.
        find(activity, TextView.class, text).performClick();
        idle();
    }

    public static void type(Activity activity, String hint, String value) {
        EditText field = find(activity, EditText.class, hint);
        // The field is matched by its hint, and the value is set directly, without key events.
        field.setText(value);
    }

    public static AlertDialog dialog() {
        // Robolectric's most recently shown dialog; the cast fails if it is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static List<String> dialogTexts() {
        AlertDialog dialog = dialog();
        // Gives an empty list before any dialog is shown, so waitFor conditions can poll before
        // one appears.
        return dialog == null ? List.of() : texts(dialog.getWindow().getDecorView());
    }

    public static void press(AlertDialog dialog, int which) {
        // The click's posted work runs in the idle that follows.
        dialog.getButton(which).performClick();
        idle();
    }
}
