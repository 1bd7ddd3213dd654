/*
 * Builds a titled message dialog with an optional icon, extra content views and one or two
 * buttons, configured through setters after construction. initViews binds the views once and
 * installs click handlers that only dismiss. setListener later swaps them for handlers that
 * dismiss and then call the DialogListener. The other setters only change the text or visibility
 * of views that are already inflated.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branonia.easytouch.R;

public class ButtonDialog extends Dialog {

    private ImageView iconView;

    private LinearLayout contentContainer;

    private TextView messageView;

    private Button cancelButton;

    private Button confirmButton;

    private TextView titleView;

    public enum ButtonMode {
        ONE_BUTTON,
        TWO_BUTTON
    }

    public ButtonDialog(Context context) {
        super(context, R.style.kl_appssettings_dialog);
        initViews();
    }

    private void initViews() {

        setContentView(R.layout.kl_buttondialog_layout);
        titleView = findViewById(R.id.title);
        messageView = this.findViewById(R.id.message);
        iconView = this.findViewById(R.id.icon);
        contentContainer = this.findViewById(R.id.contains_container);
        cancelButton = this.findViewById(R.id.cancelButton);
        confirmButton = this.findViewById(R.id.confirmButton);

        // Until setListener runs, both buttons just close the dialog without reporting anything.
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onConfirmClick(View view) {
        dismiss();
    }

    /**
     * Dismisses first, then reports. The listener is captured by the lambdas in setListener, so a
     * later setListener call replaces it.
     */
    private void onCancelWithListener(DialogListener listener, View view) {
        dismiss();
        listener.onCancel();
    }

    private void onConfirmWithListener(DialogListener listener, View view) {
        dismiss();
        listener.onConfirm();
    }

    /**
     * Each call appends another view, so repeated calls stack content rather than replace it.
     */
    public void addContent(View view) {
        contentContainer.setVisibility(View.VISIBLE);
        contentContainer.addView(view);
    }

    /**
     * The icon is only made visible here, so without setIconRes it keeps whatever visibility the
     * layout gives it.
     */
    public void setIconRes(int resId) {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(resId);
    }

    /**
     * A null message hides the text view. A non-null message sets the text but does not make a
     * previously hidden view visible again.
     */
    public void setMessage(String message) {
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
    }

    public void setButtonMode(ButtonMode buttonMode) {
        // ONE_BUTTON hides the cancel button; TWO_BUTTON changes nothing, so it cannot re-show a
        // hidden button.
        if (buttonMode == ButtonMode.ONE_BUTTON) {
            if (this.cancelButton != null) {
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleRes(int resId) {
        if (this.titleView != null) {
            titleView.setText(resId);
        }
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    public void setListener(DialogListener listener) {
        cancelButton.setOnClickListener(view -> onCancelWithListener(listener, view));
        confirmButton.setOnClickListener(view -> onConfirmWithListener(listener, view));
    }

    public void setConfirmText(int resId) {
        confirmButton.setText(resId);
    }
}
