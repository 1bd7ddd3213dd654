/*
 * Displays a full-width message dialog with a Lottie animation, text and a single button,
 * assembled by the nested Builder. The caller sets the message and button on the Builder and then
 * calls create() or show(). create inflates the layout, fills in whatever was set, caps the height
 * and sizes the window; show() also makes the dialog cancelable and displays it. The button
 * dismisses the dialog after calling its optional listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.branonia.easytouch.R;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context, R.style.kl_appssettings_dialog_full_screen_no_animation);
    }

    public static class Builder {
        private Context context;

        private LottieAnimationView animationView;

        private TextView messageView;

        private Button button;

        private DialogInterface.OnClickListener buttonListener;

        /**
         * Holds the dialog most recently built by create(), which onButtonClick reports and
         * dismisses.
         */
        private MessageDialog dialog;

        private CharSequence message;

        private CharSequence buttonText;

        /**
         * -999 marks that no animation resource was chosen, and in that case create() keeps the
         * layout's own animation.
         */
        private int animationRes = -999;

        public Builder(Context context) {
            this.context = context;
        }

        private void onButtonClick(View view) {
            if (buttonListener != null) {
                // The single button is reported to the listener as BUTTON_NEUTRAL.
                buttonListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
            }
            dialog.dismiss();
        }

        public MessageDialog create() {
            // The layout is inflated without a parent, so its root layout attributes are dropped
            // and the explicit params passed to setContentView below apply instead.
            View view = LayoutInflater.from(context).inflate(R.layout.kl_message_dialog, null);
            dialog = new MessageDialog(context);

            animationView = view.findViewById(R.id.animationView);
            button = view.findViewById(R.id.button);
            messageView = view.findViewById(R.id.messageText);

            if (animationRes != -999) {
                animationView.setAnimation(animationRes);
            }

            if (message != null) {
                messageView.setText(message);
            }

            if (buttonText != null) {
                button.setText(buttonText);
            }

            button.setOnClickListener(this::onButtonClick);

            // Measuring at the exact screen width with unbounded height gives the content's
            // natural height at that width.
            view.measure(View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int measuredHeight = view.getMeasuredHeight();
            // cap the dialog at 80% of the screen height
            int maxHeight = (int) ((context.getResources().getDisplayMetrics().heightPixels) * 0.8);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // For example, on a 2000 px tall screen maxHeight is 1600. Content measuring 1800 is
            // clamped to 1600, while content measuring 1200 keeps wrap_content.
            if (measuredHeight >= maxHeight) {
                layoutParams.height = maxHeight;
            }
            dialog.setContentView(view, layoutParams);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            return dialog;
        }

        public Builder setButton(CharSequence buttonText, DialogInterface.OnClickListener listener) {
            this.buttonText = buttonText;
            this.buttonListener = listener;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Each call builds a fresh dialog through create().
         */
        public MessageDialog show() {
            dialog = create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return dialog;
        }
    }
}
