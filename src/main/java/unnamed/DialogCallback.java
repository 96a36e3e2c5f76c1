/*
 * Receives the confirm or cancel outcome of a dialog button press.
 */
package unnamed;

public interface DialogCallback {
    void onCancel();

    void onConfirm();
}
