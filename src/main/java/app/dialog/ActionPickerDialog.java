/*
 * Shows the application's drawable list as a grid in a titleless dialog and hands the tapped index
 * to a ValueListener. The constructor inflates the layout, shows the dialog and wires the grid
 * itself, so a caller only constructs it and then calls setListener before any tap. A tap passes
 * the position on and then dismisses the dialog.
 */
package app.dialog;

import app.ui.adapter.DrawableAdapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.branonia.datamodel.ValueListener;
import com.branonia.easytouch.EasyTouchApplication;
import com.branonia.easytouch.R;

public class ActionPickerDialog extends Dialog {

    private EasyTouchApplication app;

    private ValueListener listener;

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public ActionPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
        // window animation style
        getWindow().getAttributes().windowAnimations = R.style.PickerWindowAnimation;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kl_actionpicker_dialog);
        setCanceledOnTouchOutside(true);
        show();

        app = (EasyTouchApplication) context.getApplicationContext();
        GridView gridView = findViewById(R.id.appsGrid);
        gridView.setAdapter(new DrawableAdapter(context, 0, app.getDrawableList()));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, view, position, id);
        });
    }

    /**
     * The position indexes app.getDrawableList(), the same list the adapter was built from.
     */
    private void onItemClick(AdapterView adapterView, View view, int position, long id) {
        listener.onValueSelected(position);
        dismiss();
    }
}
