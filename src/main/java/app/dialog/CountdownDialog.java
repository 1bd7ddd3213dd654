/*
 * Shows a count of seconds that the user cannot dismiss, then closes itself and notifies an
 * optional CountdownListener. The constructor inflates the layout and starts the timer at once.
 * The count comes from the SCREEN_RECORDER_COUNTDOWN_TIMER preference, the same key
 * NumberPickerDialog writes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.branonia.util.dpreference.AppSettings;
import app.util.AppUtils;
import app.util.PrefsHelper;

import com.branonia.easytouch.R;

public class CountdownDialog extends Dialog {
    private Context context;

    private AppSettings settings;

    private TextView countdownText;

    private CountDownTimer timer;

    private String tag = "CountDownDialog---";

    private CountdownListener listener;

    public CountdownDialog(Context context) {
        super(context, R.style.kl_appssettings_dialog);
        this.context = context;
        // Neither back nor an outside touch closes it, so only onFinish ends the countdown.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        startCountdown();
    }

    private void startCountdown() {
        setContentView(R.layout.kl_record_screen_dialog);
        countdownText = this.findViewById(R.id.countdown);
        settings = AppUtils.getPrefs(context);
        int seconds = PrefsHelper.getInt(settings, "SCREEN_RECORDER_COUNTDOWN_TIMER", 3);
        // The timer runs one second longer than the count and ticks every second. With the default
        // of 3 it lasts 4000 ms; the first tick shows 3, and each later tick shows one less.
        timer = new CountDownTimer((seconds + 1) * 1000, 1000) {
            int time = seconds;

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(tag, "onTick: time " + time);
                countdownText.setText(time + "");
                time--;
            }

            @Override
            public void onFinish() {
                dismiss();
                // The listener is read only when the timer ends, so setting it after construction
                // still takes effect.
                if (listener != null) {
                    listener.onFinished();
                }
            }
        };

        timer.start();
    }

    public void setCountdownListener(CountdownListener listener) {
        this.listener = listener;
    }

    public interface CountdownListener {
        void onFinished();
    }
}
