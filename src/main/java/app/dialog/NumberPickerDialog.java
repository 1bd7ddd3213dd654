/*
 * Lets the user choose the screen-recorder countdown length and stores it under
 * SCREEN_RECORDER_COUNTDOWN_TIMER, the key CountdownDialog reads. The picker starts at the stored
 * value, which defaults to 3. Confirming writes the picked value, then dismisses and notifies the
 * optional DialogListener. Cancelling only dismisses and notifies.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.branonia.util.dpreference.AppSettings;
import app.util.AppUtils;
import app.util.PrefsHelper;

import com.branonia.easytouch.R;
import com.branonia.widget.numberpicker.NumberPicker;

public class NumberPickerDialog extends Dialog {

    private NumberPicker picker;

    private Button cancelButton;

    private Button confirmButton;

    private DialogListener listener;

    private Context context;

    private AppSettings settings;

    public NumberPickerDialog(Context context) {
        super(context, R.style.kl_appssettings_dialog);
        this.context = context;

        settings = AppUtils.getPrefs(context);

        // The layout must be set before initViews, because its findViewById calls would otherwise
        // find nothing.
        setContentView(R.layout.kl_number_picker);
        initViews();
    }

    private void initViews() {
        picker = this.findViewById(R.id.picker);
        cancelButton = this.findViewById(R.id.cancelButton);
        confirmButton = this.findViewById(R.id.confirmButton);
        picker.setValue(PrefsHelper.getInt(settings, "SCREEN_RECORDER_COUNTDOWN_TIMER", 3));
        cancelButton.setOnClickListener(this::onCancel);
        confirmButton.setOnClickListener(this::onConfirm);
    }

    private void onCancel(View view) {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onConfirm(View view) {
        // The value is saved before dismiss, so it is stored even when no listener is set.
        PrefsHelper.putInt(settings, "SCREEN_RECORDER_COUNTDOWN_TIMER", picker.getValue());
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
