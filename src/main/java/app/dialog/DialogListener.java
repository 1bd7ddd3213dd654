/*
 * Callbacks a dialog calls after dismissing itself on confirm or cancel.
 */
package app.dialog;

public interface DialogListener {

    void onConfirm();

    void onCancel();
}
