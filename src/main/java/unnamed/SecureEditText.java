/*
 * An EditText for sensitive text that hands autofill, content capture and structure requests a
 * cleared structure. The mode sets how copying works. Mode 0 swallows every context-menu item, the
 * copy, cut, paste and set-text accessibility actions, and the copy and cut shortcuts. Mode 1
 * routes copy and cut through VaultBiometrics.copySelectionSecurely and blocks other sensitive
 * menu items. Other modes block copy and cut and any items that isCopyBlocked flags.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

/**
 * EditText that keeps its content out of autofill and content capture and
 * restricts clipboard access; the mode selects how copy requests are handled.
 */
public final class SecureEditText extends EditText {
    /**
     * The mode is set to 1 by the activity constructor and is taken from the caller in the other
     * constructor.
     */
    public final int mode;

    public SecureEditText(SelectionBaseActivity activity) {
        super(activity);
        mode = 1;
        // Selection and insertion share one callback, built with variant 0 here and variant 1 for
        // mode 2.
        SelectionActionCallback callback = new SelectionActionCallback(this, 0);
        VaultBiometrics.hardenSensitiveField(this);
        setCustomSelectionActionModeCallback(callback);
        setCustomInsertionActionModeCallback(callback);
    }

    /**
     * Only mode 2 gets hardening and action-mode callbacks here; any other value relies on the
     * overrides below alone.
     */
    public SecureEditText(Context context, int mode) {
        super(context);
        this.mode = mode;
        if (mode == 2) {
            SelectionActionCallback callback = new SelectionActionCallback(this, 1);
            VaultBiometrics.hardenSensitiveField(this);
            setCustomSelectionActionModeCallback(callback);
            setCustomInsertionActionModeCallback(callback);
        }
    }

    public static void hideShortcutMenuItems(Menu menu) {
        // Each item that isSensitiveMenuAction flags is disabled and hidden, judged by its ID and
        // its intent action, or null when it has no intent.
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            Intent intent = item.getIntent();
            if (VaultBiometrics.isSensitiveMenuAction(item.getItemId(),
                    intent == null ? null : intent.getAction())) {
                item.setEnabled(false).setVisible(false);
            }
        }
    }

    /**
     * This matches the method above except that it uses the isCopyBlocked test.
     */
    public static void hideAutofillMenuItems(Menu menu) {
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            Intent intent = item.getIntent();
            if (VaultBiometrics.isCopyBlocked(item.getItemId(),
                    intent == null ? null : intent.getAction())) {
                item.setEnabled(false).setVisible(false);
            }
        }
    }

    @Override
    public void onProvideStructure(ViewStructure structure) {
        // All three structure hooks use the same clearing, so the field's text is not passed on
        // through any of them.
        VaultBiometrics.clearAutofillStructure(structure);
    }

    @Override
    public void onProvideAutofillStructure(ViewStructure structure, int flags) {
        VaultBiometrics.clearAutofillStructure(structure);
    }

    @Override
    public void onProvideContentCaptureStructure(ViewStructure structure, int flags) {
        VaultBiometrics.clearAutofillStructure(structure);
    }

    @Override
    public boolean onTextContextMenuItem(int itemId) {
        switch (mode) {
            case 0:
                // Mode 0 reports every item as handled, so none of them, paste included, reaches
                // the default editor.
                return true;
            case 1:
                if (itemId == android.R.id.copy || itemId == android.R.id.cut) {
                    // The boolean is true only for cut.
                    VaultBiometrics.copySelectionSecurely(this, itemId == android.R.id.cut);
                    return true;
                }
                // With no intent available here, the action is checked as null.
                if (VaultBiometrics.isSensitiveMenuAction(itemId, null)) {
                    return true;
                }
                return super.onTextContextMenuItem(itemId);
            default:
                // This default branch blocks only what isCopyBlocked flags and lets other items
                // through.
                if (VaultBiometrics.isCopyBlocked(itemId, null)) {
                    return true;
                }
                return super.onTextContextMenuItem(itemId);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        switch (mode) {
            case 0:
                // Returning true marks these actions as handled without doing anything.
                switch (action) {
                    case AccessibilityNodeInfo.ACTION_COPY:
                    case AccessibilityNodeInfo.ACTION_CUT:
                    case AccessibilityNodeInfo.ACTION_PASTE:
                    case AccessibilityNodeInfo.ACTION_SET_TEXT:
                        return true;
                    default:
                        return super.performAccessibilityAction(action, arguments);
                }
            case 1:
                if (action == AccessibilityNodeInfo.ACTION_COPY
                        || action == AccessibilityNodeInfo.ACTION_CUT) {
                    VaultBiometrics.copySelectionSecurely(this,
                            action == AccessibilityNodeInfo.ACTION_CUT);
                    return true;
                }
                return super.performAccessibilityAction(action, arguments);
            default:
                if (action == AccessibilityNodeInfo.ACTION_COPY
                        || action == AccessibilityNodeInfo.ACTION_CUT) {
                    return true;
                }
                return super.performAccessibilityAction(action, arguments);
        }
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Ctrl or Meta with C or X is consumed in every mode, and only mode 1 actually copies.
        // Other shortcuts reach the default handling.
        if ((event.isCtrlPressed() || event.isMetaPressed())
                && (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X)) {
            if (mode == 1) {
                VaultBiometrics.copySelectionSecurely(this, keyCode == KeyEvent.KEYCODE_X);
            }
            return true;
        }
        return super.onKeyShortcut(keyCode, event);
    }
}
