/*
 * Row pairing a masked passphrase EditText with a 48 dp button whose icon and description follow
 * the visible flag. setPasswordVisible changes the mask, keeps the text selection and updates the
 * icon. The row masks the text again when it is detached or its window loses focus.
 */
package unnamed;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.androidlabs.obtavik.R;

public final class PassphraseField extends LinearLayout {
    public final EditText passphraseInput;
    public final ImageButton toggleButton;
    /**
     * Starts false, matching the password mask set in the constructor.
     */
    public boolean visible;

    public PassphraseField(SelectionBaseActivity activity, String hint) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row is left out of instance-state saving, and it and its children are left out of
        // autofill and content capture.
        setSaveEnabled(false);
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        passphraseInput = UiStyles.createInputField(activity, hint, true);
        // The keyboard is asked not to use a full-screen extract editor and not to learn from what
        // is typed.
        passphraseInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        passphraseInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        addView(passphraseInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        toggleButton = new ImageButton(activity);
        toggleButton.setBackgroundColor(UiStyles.COLOR_BACKGROUND);
        final TypedValue selectable = new TypedValue();
        // The plain background color stays unless the theme supplies a borderless selectable
        // background with a nonzero resource id.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectable, true) && selectable.resourceId != 0) {
            toggleButton.setBackgroundResource(selectable.resourceId);
        }
        toggleButton.setColorFilter(UiStyles.COLOR_TEXT_MUTED);
        final int padding = UiStyles.dp(activity, 12);
        toggleButton.setPadding(padding, padding, padding, padding);
        toggleButton.setSaveEnabled(false);
        // The button never takes focus, so tapping it leaves focus on the input.
        toggleButton.setFocusable(false);
        toggleButton.setFocusableInTouchMode(false);
        // Touches are dropped while another window covers the button.
        toggleButton.setFilterTouchesWhenObscured(true);
        toggleButton.setOnClickListener(new ViewClickDispatcher(this, 3));
        addView(toggleButton, new LayoutParams(UiStyles.dp(activity, 48), UiStyles.dp(activity, 48)));
        updateToggleIcon();
    }

    public final void setPasswordVisible(boolean shown) {
        // Changing the transformation method can move the cursor, so the selection is saved first
        // and restored after it; -1 from either end means there is nothing to restore.
        final int start = passphraseInput.getSelectionStart();
        final int end = passphraseInput.getSelectionEnd();
        visible = shown;
        passphraseInput.setTransformationMethod(shown ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        if (start >= 0 && end >= 0) {
            passphraseInput.setSelection(start, end);
        }
        updateToggleIcon();
    }

    private void updateToggleIcon() {
        final int iconRes = visible ? R.drawable.ic_visibility_off : R.drawable.ic_visibility;
        final String description = visible ? "Hide passphrase" : "Show passphrase";
        toggleButton.setImageResource(iconRes);
        toggleButton.setContentDescription(description);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The text is masked again before detaching, so a reattached field does not show the
        // passphrase in plain text.
        if (visible) {
            setPasswordVisible(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && visible) {
            setPasswordVisible(false);
        }
    }
}
