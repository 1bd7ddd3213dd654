/*
 * Shows the application's color list as a grid in a titleless dialog that closes on an outside
 * touch, and hands the tapped index to a ValueListener. Building, showing and wiring all happen in
 * the constructor, so a caller constructs it and then calls setListener before the user taps.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import app.ui.adapter.ColorAdapter;

import com.branonia.datamodel.ValueListener;
import com.branonia.easytouch.EasyTouchApplication;
import com.branonia.easytouch.R;

public class AppPickerDialog extends Dialog {

    private EasyTouchApplication app;

    private ValueListener listener;

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public AppPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
        // window animation style
        getWindow().getAttributes().windowAnimations = R.style.PickerWindowAnimation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        show();

        app = (EasyTouchApplication) context.getApplicationContext();

        // The grid only exists after this layout is set, so the findViewById call has to come
        // after it.
        setContentView(R.layout.kl_appspicker_dialog);
        GridView gridView = findViewById(R.id.appsGrid);
        gridView.setAdapter(new ColorAdapter(context, 0, app.getColorList()));
        gridView.setOnItemClickListener((parent,view, position, id) -> {
            onItemClick(parent, view, position, id);
        });
    }

    /**
     * The position indexes app.getColorList(), the list the adapter was built from.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        listener.onValueSelected(position);
        dismiss();
    }
}
