/*
 * Asks the user for a star rating and routes them by score: four stars or more opens the store
 * page, and fewer opens an email chooser for a report. The rating bar listener records that a
 * rating was given and relabels the rate button. The rate button uses both that flag and the
 * current rating, and stores which path was taken in preferences. The close button dismisses and,
 * in MODE_BACK, also finishes the hosting Activity.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.branonia.util.dpreference.AppSettings;
import app.util.AppUtils;
import app.util.PrefsHelper;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.branonia.easytouch.R;

public class RatingDialog extends Dialog {
    private Context context;

    private SimpleRatingBar ratingBar;

    private Button rateButton;

    private TextView closeButton;

    private AppSettings settings;

    /**
     * Stays false until the rating bar reports a change, and only then does the rate button act
     * instead of shaking the bar.
     */
    private boolean hasRated;

    /**
     * Left null unless a caller sets it, in which case closing only dismisses.
     */
    public ExitMode exitMode;

    public enum ExitMode {
        MODE_BACK,
        MODE_NAVIGATION_MENU
    }

    public RatingDialog(Context context) {
        super(context, R.style.kl_appssettings_dialog);

        this.context = context;

        setContentView(R.layout.kl_rating_dialog);
        initViews();
    }

    private void initViews() {
        settings = AppUtils.getPrefs(context);

        ratingBar = findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                hasRated = true;
                // The label chosen here matches the branch the rate button takes for the same
                // rating, since both test rating >= 4.
                if (rating >= 4) {
                    rateButton.setText(R.string.rate_us_google_play);
                } else {
                    rateButton.setText(R.string.rate_us_send_report);
                }
            }
        });

        rateButton = findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasRated) {
                    shakeRatingBar();
                } else {
                    if (ratingBar.getRating() >= 4) {
                        AppUtils.openPlayStore(context, "com.example.easytouch");
                        PrefsHelper.putBoolean(settings, "is_user_rate_app_five_star", true);
                    } else {
                        //send error report
                        Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@mail.example", null));
                        // FLAG_ACTIVITY_NEW_TASK on both intents lets the chooser start from a
                        // context that may not be an Activity.
                        emailIntent.putExtra("android.intent.extra.SUBJECT", context.getResources().getString(R.string.rate_us_send_report));
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            Intent shareIntent = Intent.createChooser(emailIntent, context.getResources().getString(R.string.rate_us_chooser_title));
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the intent, a toast is shown instead, and the
                            // bad-rating flag below is still stored.
                            Toast.makeText(context, context.getResources().getString(R.string.without_email_app), Toast.LENGTH_SHORT).show();
                        }

                        PrefsHelper.putBoolean(settings, "is_user_rate_app_bad", true);
                    }
                    dismiss();
                }
            }
        });

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // In this mode the context must be an Activity, since it is cast to one and
                // finished.
                if (exitMode == ExitMode.MODE_BACK) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    private void shakeRatingBar() {
        // Keyframes for translationX in pixels swing 25 either side, then 15, then 6, before
        // returning to 0, spread over 1.5 seconds.
        float[] values = {0.0f, 25.0f, -25.0f, 25.0f, -25.0f, 15.0f, -15.0f, 6.0f, -6.0f, 0.0f};
        ObjectAnimator animator = ObjectAnimator.ofFloat(ratingBar, "translationX", values);
        animator.setDuration(1500L);
        animator.start();
    }
}
