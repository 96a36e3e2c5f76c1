/*
 * Builds the views and dialogs for the vault screens in one dark colour scheme, converting sizes
 * with dp. Input fields are excluded from autofill and state saving, and secure ones use
 * SecureEditText with a password input type. Dialogs shown through showDialog or showMessageDialog
 * are built by createSecureDialog. It sets FLAG_SECURE, filters obscured touches, hides overlay
 * windows on Android 12 and later, and wraps the window callback when the context resolves to a
 * SelectionBaseActivity. getSensitiveChars and clearSensitiveText read and wipe field text through
 * char arrays instead of Strings.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.CharBuffer;
import java.util.Arrays;

import org.androidlabs.obtavik.R;

public abstract class UiStyles {

    public static final int COLOR_BACKGROUND = Color.rgb(16, 20, 24);
public static final int COLOR_SURFACE = Color.rgb(26, 34, 41);
public static final int COLOR_TEXT = Color.rgb(242, 247, 247);
public static final int COLOR_TEXT_MUTED = Color.rgb(168, 183, 184);
public static final int COLOR_ACCENT = Color.rgb(86, 214, 201);
public static final int COLOR_ERROR = Color.rgb(255, 113, 113);

public static LinearLayout createFormLayout(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 18));
    layout.setBackgroundColor(COLOR_BACKGROUND);
    // Excluding descendants keeps autofill away from every field later added to the form.
    layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    return layout;
}

public static LinearLayout.LayoutParams matchWidthLayoutParams() {
    return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );
}

public static void addSpacer(LinearLayout layout, int heightDp) {
    View spacer = new View(layout.getContext());
    // Width is 1 pixel because only the height matters in a vertical layout.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, dp(layout.getContext(), heightDp));
    layout.addView(spacer, params);
}

public static TextView createTitleView(SelectionBaseActivity activity, String title) {
    TextView view = createTextView(activity, title, 26, COLOR_TEXT);
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setAccessibilityHeading(true);
    view.setPadding(0, 0, 0, dp(activity, 10));
    return view;
}

public static TextView createHeadingView(SelectionBaseActivity activity, String text, int sizeSp, int color) {
    TextView view = createTextView(activity, text, sizeSp, color);
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setAccessibilityHeading(true);
    return view;
}

public static TextView createTextView(Context context, String text, int sizeSp, int color) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    // Empty views become polite live regions, so text set later is announced by screen readers.
    if (text.isEmpty()) view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    return view;
}

public static EditText createInputField(Context context, String hint, boolean secure) {
    EditText field;
    if (secure) field = new SecureEditText(context, 2);
    else field = new EditText(context);
    setHintText(field, hint);
    field.setHintTextColor(COLOR_TEXT_MUTED);
    field.setTextColor(COLOR_TEXT);
    field.setSingleLine(true);
    field.setSelectAllOnFocus(false);
    // With saving disabled, the field's text is not written into saved instance state.
    field.setSaveEnabled(false);
    field.setLongClickable(true);
    // Secure fields do not allow text selection, while plain fields do.
    field.setTextIsSelectable(!secure);
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    // The keyboard is asked not to show a fullscreen extract view and not to learn from what is
    // typed.
    field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    if (secure) {
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    return field;
}

public static AlertDialog createSecureDialog(AlertDialog.Builder builder) {
    AlertDialog dialog = builder.create();
    Window dialogWindow = dialog.getWindow();
    if (dialogWindow != null) {
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialogWindow.getDecorView().setFilterTouchesWhenObscured(true);
        // hideOverlayWindowsCompat is reached only on API 31 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LayoutHelper.hideOverlayWindowsCompat(dialogWindow);
        }
        SelectionBaseActivity selectionActivity = SelectionBaseActivity.from(dialog.getContext());
        if (selectionActivity != null) {
            Window.Callback existingCallback = dialogWindow.getCallback();
            // A callback that is already a SelectionWindowCallback is left alone, so repeated
            // calls do not nest wrappers.
            if (existingCallback != null && !(existingCallback instanceof SelectionWindowCallback)) {
                dialogWindow.setCallback(new SelectionWindowCallback(
                        selectionActivity, dialogWindow, existingCallback));
            }
        }
    }
    return dialog;
}

public static void setHintText(EditText field, String hint) {
    SpannableString smallHint = new SpannableString(hint);
    // The hint is drawn at 82% of the text size; with 18sp text, for example, it appears at about
    // 14.8sp.
    smallHint.setSpan(new RelativeSizeSpan(0.82f), 0, smallHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    field.setHint(smallHint);
}

public static void showMessageDialog(Activity context, String message) {
    // Returns early for a finishing or destroyed activity, so no dialog window is added to it.
    if (context.isFinishing() || context.isDestroyed()) return;
    showDialog(new AlertDialog.Builder(context)
            .setTitle("Termux Vault")
            .setMessage(message)
            .setPositiveButton("OK", null));
}

public static void showDialog(AlertDialog.Builder builder) {
    createSecureDialog(builder).show();
}

public static Button createButton(Context context, String text) {
    Button button = new Button(context);
    button.setText(text);
    button.setTextSize(14);
    button.setTextColor(COLOR_TEXT);
    button.setAllCaps(false);
    button.setBackgroundResource(R.drawable.button_background);
    // A 48dp minimum keeps the button at a common touch-target size.
    button.setMinWidth(dp(context, 48));
    button.setMinHeight(dp(context, 48));
    button.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
    button.setFilterTouchesWhenObscured(true);
    return button;
}

public static int dp(Context context, int value) {
    // Rounds to the nearest pixel; for example, 20dp at density 2.75 gives 55px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
}

public static char[] getSensitiveChars(EditText field) {
    Editable editable = field.getText();
    // The copy goes into a char[] that the caller can zero, and no String of the text is created.
    char[] chars = new char[editable.length()];
    editable.getChars(0, editable.length(), chars, 0);
    return chars;
}

public static void clearSensitiveText(EditText field) {
    Editable editable = field.getText();
    if (editable != null) {
        // Overwrite the current text with zero chars before clearing it.
        char[] nulls = new char[editable.length()];
        if (nulls.length > 0) editable.replace(0, editable.length(), CharBuffer.wrap(nulls));
        Arrays.fill(nulls, '\0');
        editable.clear();
        ViewParent parent = field.getParent();
        // After the text is cleared, a PassphraseField parent that was showing its text is
        // switched back to hidden.
        if (parent instanceof PassphraseField && ((PassphraseField) parent).visible) ((PassphraseField) parent).setPasswordVisible(false);
    }
}
}
