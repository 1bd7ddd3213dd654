package language;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.AppUtils;
import app.util.PrefsHelper;

import com.branonia.easytouch.EasyTouchApplication;

import java.util.Locale;

/**
 * Lists EasyTouchApplication.locales by name. A choice stores its name under LOCAL_VALUE_LANGUAGE
 * and then reports its position to the select listener.
 */
public class LanguageDialog extends DialogFragment {
    private DialogInterface.OnClickListener onSelectListener;

    public LanguageDialog() {
    }

    public void setOnSelectListener(DialogInterface.OnClickListener listener) {
        this.onSelectListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] names = new String[EasyTouchApplication.locales.size()];
        for (int i = 0; i < names.length; i++) {
            Locale locale = EasyTouchApplication.locales.get(i);
            // Each language is named in itself, so the list reads the same in every app language.
            names[i] = locale.getDisplayName(locale);
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(names, (dialog, which) -> {
                    PrefsHelper.putString(AppUtils.getPrefs(getActivity()), "LOCAL_VALUE_LANGUAGE", names[which]);
                    if (onSelectListener != null) {
                        onSelectListener.onClick(dialog, which);
                    }
                })
                .create();
    }
}
