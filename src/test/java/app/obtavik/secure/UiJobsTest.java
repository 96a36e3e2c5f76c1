/*
 * Exercises FAQ navigation, the auto-lock run when the app is left, and the hardened text fields,
 * driving activities through AppDriver and their Robolectric ActivityControllers. leaveApp pauses
 * and stops every started screen and destroys the finishing ones, then lets 150 ms of main-looper
 * time pass; the lock checks rely on that period. quickReturnDoesNotLockButLeavingDoes shows that
 * a 50 ms stop counts as moving between screens. Touch tests build MotionEvents carrying obscured
 * flags and send them through the window root, and menu tests give a full RoboMenu to a field's
 * action-mode callback to see which items stay visible.
 */
package app.obtavik.secure;

import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.find;
import static app.obtavik.secure.AppDriver.idle;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.screenTexts;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.assist.AssistStructure;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import unnamed.PassphraseField;
import unnamed.SecureEditText;
import unnamed.UiStyles;

/** Jobs 22 (FAQ), 23 (auto-lock) and 24 (secure fields). */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    private static final String PASS = "Correct-Horse-9!";
    private final AppDriver driver = new AppDriver();

    /** Creates the vault through the setup screen and returns the main screen that follows. */
    private Activity createVault() {
        return driver.createVault(PASS);
    }

    private ClipData clip() {
        return driver.app.getSystemService(ClipboardManager.class).getPrimaryClip();
    }

    private String clipText() {
        ClipData clip = clip();
        // Null when the clipboard is empty, which the tests use to assert that a copy was refused.
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    /** The user leaves the app: Android stops every started screen and destroys finished ones. */
    private void leaveApp() {
        for (ActivityController<? extends Activity> c : driver.started) {
            // Screens already destroyed, such as the launcher in
            // quickReturnDoesNotLockButLeavingDoes, are left alone.
            if (c.get().isDestroyed()) continue;
            c.pause().stop();
            // Only finishing screens are destroyed; the others stay stopped, as main does in
            // leavingTheAppWipesAndClosesEveryVaultScreen.
            if (c.get().isFinishing()) c.destroy();
        }
        // Assertions after leaveApp expect the wipe and finish to have happened within this 150
        // ms.
        idleFor(150);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View focused(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    private static boolean masked(PassphraseField field) {
        // Masked means the input shows dots through PasswordTransformationMethod; revealing
        // changes that transformation.
        return field.passphraseInput.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    /** Sends a tap at the centre of the view through its window, the DOWN carrying the given obscured flags. */
    private static void tapWith(View view, int flags) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        // getLocationInWindow gives the top-left corner in window coordinates, so half the size is
        // added to reach the centre, e.g. a 100×40 view at (20, 300) is tapped at (70, 320).
        c.x = at[0] + view.getWidth() / 2f;
        c.y = at[1] + view.getHeight() / 2f;
        c.pressure = 1;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sent from the root view so window-level touch handling sees the event; only
            // ACTION_DOWN carries the flags, and idle() after each event runs pending main-looper
            // work such as click handling.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {p},
                    new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN,
                    action == MotionEvent.ACTION_DOWN ? flags : 0));
            idle();
        }
    }

    private static KeyEvent ctrl(int key) {
        // A Ctrl-held key-down for onKeyShortcut, e.g. ctrl(KEYCODE_C) acts as Ctrl+C.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON);
    }

    /** Names of the menu items left visible after the field's action-mode callback filtered a full menu. */
    private static String visibleItems(EditText field) {
        Menu menu = new RoboMenu();
        // The final id, 1, is an ordinary item given an ACTION_PROCESS_TEXT intent below, so it
        // acts as a text-processing entry.
        int[] ids = {android.R.id.copy, android.R.id.cut, android.R.id.paste, android.R.id.selectAll,
            android.R.id.shareText, android.R.id.textAssist, 1};
        String[] names = {"copy", "cut", "paste", "selectAll", "share", "assist", "processText"};
        for (int id : ids) menu.add(0, id, 0, "item");
        menu.findItem(1).setIntent(new Intent(Intent.ACTION_PROCESS_TEXT));
        // The callback hides items in the given menu; the result joins the visible names in ids
        // order, e.g. "paste,selectAll".
        field.getCustomSelectionActionModeCallback().onCreateActionMode(null, menu);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < ids.length; i++) if (menu.findItem(ids[i]).isVisible()) shown.append(shown.length() > 0 ? "," : "").append(names[i]);
        return shown.toString();
    }

    // Job 22.

    @Test
    public void faqOpensFromSetupGuideOfferAndSettingsScrollsCopiesAndCloses() {
        // With notification permission granted, the dialog after creation is the Prepare Termux
        // offer.
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity main = createVault();
        assertTrue(dialogTexts().contains("Prepare Termux"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AboutActivity guide = (AboutActivity) driver.follow(main);
        View prepare = (View) guide.sectionViews.get("How do I prepare Termux?");
        // The guide opens focused on the prepare section, scrolled so its top sits 8 dp below the
        // scroll position.
        assertSame(prepare, focused(guide));
        assertEquals(UiStyles.dp(guide, 8), prepare.getTop() - guide.scrollView.getScrollY());
        tap(guide, "Close");
        assertTrue(guide.isFinishing());

        tap(main, "Settings");
        Activity settings = driver.follow(main);
        tap(settings, "FAQ");
        AboutActivity faq = (AboutActivity) driver.follow(settings);
        for (String section : new String[] {"Contents", "Getting started", "Vault security", "Backups and recovery",
                "Secure handoff", "Running commands", "Privacy and integrations"}) {
            assertTrue(section, screenTexts(faq).contains(section));
        }
        // Opened from Settings with no section, the FAQ starts at the top.
        assertEquals(0, faq.scrollView.getScrollY());
        tap(faq, "What is encrypted at rest?");
        // Tapping a contents entry moves focus to its section.
        assertSame(faq.sectionViews.get("What is encrypted at rest?"), focused(faq));

        tap(faq, "Copy entire FAQ");
        String text = clipText();
        assertTrue(text.startsWith("Termux Vault FAQ\n\nThis FAQ starts"));
        assertTrue(text.contains("allow-external-apps = true\n\nSave the file"));
        // The copy runs from the title to the last answer and leaves out button labels.
        assertTrue(text.endsWith("Neither widgets nor Tasker can decrypt or run a command unattended."));
        assertFalse(text.contains("Copy entire FAQ"));
    }

    @Test
    public void unknownFaqSectionStaysAtTheTop() {
        Intent intent = new Intent(driver.app, AboutActivity.class).putExtra("app.obtavik.secure.extra.FAQ_SECTION", "prepare");
        // An unknown section name leaves the FAQ at the top with no text view focused.
        AboutActivity faq = (AboutActivity) driver.start(intent);
        assertEquals(0, faq.scrollView.getScrollY());
        assertFalse(focused(faq) instanceof TextView);
    }

    /** Rules every vault screen and its dialogs apply to touches: obscured gestures are dropped, a touch elsewhere collapses a selection. */
    @Test
    public void obscuredTouchesAreDroppedAndATouchElsewhereCollapsesASelection() {
        AboutActivity faq = (AboutActivity) driver.start(new Intent(driver.app, AboutActivity.class));
        TextView link = find(faq, TextView.class, "What does Termux Vault do?");
        View question = (View) faq.sectionViews.get("What does Termux Vault do?");
        // Both fully and partially obscured taps on the contents link are dropped, so the section
        // gains no focus.
        tapWith(link, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        tapWith(link, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED);
        assertFalse(question.isFocused());

        TextView body = find(faq, TextView.class, "This FAQ starts with the basic workflow and then explains the security details. Tap any question below to jump to it.");
        // Selects the first eight characters of the body; a clean tap on the link then focuses the
        // section and clears the selection, whose start reads -1.
        Selection.setSelection((Spannable) body.getText(), 0, 8);
        tapWith(link, 0);
        assertTrue(question.isFocused());
        assertEquals(-1, body.getSelectionStart());

        // A dialog's window applies the same rule.
        SetupActivity setup = (SetupActivity) driver.follow(driver.launch());
        type(setup, "Vault passphrase", "short");
        type(setup, "Confirm vault passphrase", "short");
        tap(setup, "Create vault");
        // The weak-passphrase prompt's positive button: an obscured tap leaves the prompt showing,
        // and a clean one chooses a stronger passphrase.
        View stronger = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        tapWith(stronger, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED);
        assertTrue(dialog().isShowing());
        tapWith(stronger, 0);
        assertEquals("Choose a stronger vault passphrase.", setup.statusView.getText().toString());
    }

    // Job 23.

    @Test
    public void leavingTheAppWipesAndClosesEveryVaultScreen() {
        Activity main = createVault();
        tap(main, "+");
        EntryActivity entry = (EntryActivity) driver.follow(main);
        AlertDialog unlock = dialog();
        find(unlock.getWindow().getDecorView(), EditText.class, "Vault passphrase").setText(PASS);
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        // Unlocking runs in the background, and the command field exists only once it completes.
        waitFor(() -> entry.commandField != null);
        entry.commandField.setText("echo secret");
        // Keeps the array itself, so the test can check that its bytes were overwritten and not
        // only that the field was cleared.
        byte[] key = entry.vaultKey;
        assertNotNull(key);

        leaveApp();
        assertNull(entry.vaultKey);
        // ORing the bytes at indexes 0, 7 and 31 of the 32-byte key gives 0 only if all three are
        // zero.
        assertEquals(0, key[0] | key[7] | key[31]);
        assertNull(entry.vaultDigest);
        assertEquals("", entry.commandField.getText().toString());
        assertTrue(entry.isFinishing());
        // The entry screen finishes; the main screen is stopped but not finished.
        assertFalse(main.isFinishing());
    }

    /** Moving between screens (a screen starts again within the grace period) does not lock. */
    @Test
    public void quickReturnDoesNotLockButLeavingDoes() {
        SetupActivity setup = (SetupActivity) driver.follow(driver.launch());
        // started holds the launcher at index 0 and the Setup screen at index 1.
        ActivityController<? extends Activity> c = driver.started.get(1);
        ActivityController<? extends Activity> launcher = driver.started.get(0);
        launcher.pause().stop().destroy();
        type(setup, "Vault passphrase", PASS);
        // A stop of 50 ms followed by a restart keeps the typed passphrase, and the further 150 ms
        // shows no lock fires later.
        c.pause().stop();
        idleFor(50);
        c.restart().resume();
        idleFor(150);
        assertEquals(PASS, setup.passphraseInput.getText().toString());
        assertFalse(setup.isFinishing());

        leaveApp();
        // Leaving for good clears the field and finishes the screen.
        assertEquals("", setup.passphraseInput.getText().toString());
        assertTrue(setup.isFinishing());
    }

    // Job 24.

    @Test
    public void secretFieldsToggleCopyCutSensitivelyAndHideFromAutofill() {
        Activity main = createVault();
        tap(main, "+");
        EntryActivity entry = (EntryActivity) driver.follow(main);
        AlertDialog unlock = dialog();
        EditText pass = find(unlock.getWindow().getDecorView(), EditText.class, "Vault passphrase");
        PassphraseField field = (PassphraseField) pass.getParent();
        pass.setText(PASS);
        // Revealing keeps the text, and a second click masks it again.
        field.toggleButton.performClick();
        assertFalse(masked(field));
        assertEquals(PASS, pass.getText().toString());
        field.toggleButton.performClick();
        assertTrue(masked(field));
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> entry.commandField != null);

        SecureEditText command = entry.commandField;
        command.setText("export TOKEN=abc");
        // A collapsed selection at 4 copies nothing.
        command.setSelection(4);
        command.onTextContextMenuItem(android.R.id.copy);
        assertNull(clip());
        // A reversed selection from 16 to 7 still copies characters 7 to 16, "TOKEN=abc", and the
        // clip is marked IS_SENSITIVE.
        command.setSelection(16, 7);
        command.onTextContextMenuItem(android.R.id.copy);
        assertEquals("TOKEN=abc", clipText());
        assertTrue(clip().getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        command.setSelection(0, 7);
        // Ctrl+X cuts characters 0 to 7, "export ", leaving "TOKEN=abc".
        command.onKeyShortcut(KeyEvent.KEYCODE_X, ctrl(KeyEvent.KEYCODE_X));
        assertEquals("export ", clipText());
        assertEquals("TOKEN=abc", command.getText().toString());

        // An autofill pass over the whole editor, not-important views included, reaches the title but no command text.
        entry.titleField.setText("Deploy");
        AssistStructure.ViewNodeBuilder node = new AssistStructure.ViewNodeBuilder();
        entry.getWindow().getDecorView().dispatchProvideAutofillStructure(node, View.AUTOFILL_FLAG_INCLUDE_NOT_IMPORTANT_VIEWS);
        assertTrue(hasText(node.getViewNode(), "Deploy"));
        assertFalse(hasText(node.getViewNode(), "TOKEN"));
    }

    private static boolean hasText(AssistStructure.ViewNode node, String text) {
        // Depth-first search of the autofill tree for any node whose text contains the string.
        if (node == null) return false;
        if (node.getText() != null && node.getText().toString().contains(text)) return true;
        for (int i = 0; i < node.getChildCount(); i++) if (hasText(node.getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void passphraseFieldsRemaskAndNeverReachTheClipboard() {
        SetupActivity setup = (SetupActivity) driver.follow(driver.launch());
        PassphraseField field = (PassphraseField) setup.passphraseInput.getParent();
        EditText input = field.passphraseInput;
        type(setup, "Vault passphrase", PASS);
        input.setSelection(2, 5);
        // Revealing keeps the selection from 2 to 5.
        field.toggleButton.performClick();
        assertFalse(masked(field));
        assertEquals("Hide passphrase", field.toggleButton.getContentDescription());
        assertEquals(2, input.getSelectionStart());
        assertEquals(5, input.getSelectionEnd());
        // Losing window focus masks the field again and restores the "Show passphrase"
        // description.
        setup.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        assertTrue(masked(field));
        assertEquals("Show passphrase", field.toggleButton.getContentDescription());

        // Copy, cut and their shortcuts and accessibility actions do nothing in a passphrase field.
        input.onTextContextMenuItem(android.R.id.cut);
        input.onKeyShortcut(KeyEvent.KEYCODE_C, ctrl(KeyEvent.KEYCODE_C));
        input.performAccessibilityAction(AccessibilityNodeInfo.ACTION_COPY, null);
        assertNull(clip());
        assertEquals(PASS, input.getText().toString());
        // Copy and cut are hidden in a passphrase field, while a plain SecureEditText keeps all
        // four editing items; share, assist and process-text are hidden in both.
        assertEquals("paste,selectAll", visibleItems(input));
        assertEquals("copy,cut,paste,selectAll", visibleItems(new SecureEditText(setup)));

        // A refused entry clears both fields and masks a revealed one again.
        field.toggleButton.performClick();
        // The confirm field is still empty, so this attempt is refused.
        tap(setup, "Create vault");
        assertEquals("", input.getText().toString());
        assertTrue(masked(field));
    }
}
