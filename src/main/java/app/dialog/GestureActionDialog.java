/*
 * Lets the user pick one action from ActionCatalog in a grid and reports its index to an
 * ActionSelectListener. The ActionSet passed to the constructor chooses between all actions and
 * the gesture subset. The constructor then builds the adapter and shows the dialog, so setListener
 * is called afterwards and before any tap.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import actions.ActionCatalog;
import app.ui.adapter.ActionListAdapter;

import com.branonia.easytouch.R;

import java.util.ArrayList;

public class GestureActionDialog extends Dialog {

    private ActionSelectListener listener;

    public enum ActionSet {
        GESTURE_ACTION,
        ALL_ACTION
    }

    public GestureActionDialog(Context context, int themeResId, ActionSet actionSet) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kl_recentapps_dialog);

        GridView gridView = this.findViewById(R.id.actionGrid);

        ArrayList actions = actionSet == ActionSet.ALL_ACTION ? ActionCatalog.getAllActions() : ActionCatalog.getGestureActions();

        gridView.setAdapter(new ActionListAdapter(context, 0, actions));

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, view, position, id);
        });

        show();
    }

    /**
     * The position indexes whichever list was chosen, so the receiver must look it up in the same
     * ActionSet.
     */
    private void onItemClick(AdapterView adapterView, View view, int position, long id) {
        listener.onActionSelected(position);
        dismiss();
    }

    public void setListener(ActionSelectListener listener) {
        this.listener = listener;
    }

    public interface ActionSelectListener {
        void onActionSelected(int position);
    }
}
