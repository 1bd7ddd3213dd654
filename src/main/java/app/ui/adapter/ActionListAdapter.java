/*
 * Builds list rows for ActionItem entries, using the same recycled views and view-tag holders, and
 * handles three cases. A real item shows its name and icon. The ActionCatalog.emptyItem
 * placeholder collapses its row. A null entry shows an unknown label with the fallback item's
 * icon. App icons for action 2000 load in a ListIconTask bound to the row's ImageView through its
 * tag; other icons come from drawable resources named by the item.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonia.datamodel.ActionItem;
import com.branonia.easytouch.R;

import java.util.ArrayList;

import actions.ActionCatalog;

/**
 * An ArrayAdapter to create the list view of the Item List Item row.
 *
 */
public class ActionListAdapter  extends ArrayAdapter {

    /**
     * The backing list that getView reads; nothing in this adapter changes it.
     */
    ArrayList items;
    Context context;
    PackageManager packageManager;

	/**
	 * An ArrayAdapter to create the list view of the Item List Item row.
	 */
	public ActionListAdapter(Context context, int textViewResourceId, ArrayList objects) {
		super(context, textViewResourceId, objects);
        items = objects;
        this.context = context;
        packageManager = context.getPackageManager();
    }

    private static class ListViewHolder {
        ImageView icon;
        TextView label;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        ActionItem item;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.action_layout_list, null);
            holder = new ListViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_Action);
            holder.label = (TextView) convertView.findViewById(R.id.txt_Action);
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        item = (ActionItem) items.get(position);
        // The icon's tag is the icon load for the item shown now, so a recycled cell drops older ones
        holder.icon.setTag(null);
		// The null check runs first so equals is never called on a null entry.
		if(item != null && !item.equals(ActionCatalog.emptyItem)) {

			convertView.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(item.getName());
		
			if(item.getAction() == 2000){
				// The task holds only the ImageView, so a failed load can change the icon but
				// never the label or the list.
				ListIconTask action = new ListIconTask(holder.icon);
				holder.icon.setTag(action);
				action.execute(item.getPackageName());
			} else{
				try
				{
					String ic = item.getIconString();
					int id = context.getResources().getIdentifier(ic, "drawable", context.getPackageName());
					holder.icon.setImageResource(id);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}


			// getName is called here with no null check, so a real item must carry a non-null
			// name.
			if (item.getName().equals("")) {
				holder.label.setVisibility(View.GONE);
			} else {
				holder.label.setVisibility(View.VISIBLE);
			}

			// Worked example: actions 1004 to 1010 always get level 1 whatever their value, while
			// 1012 and 1008 take their value as the level under a fixed label.
			switch (item.getAction()) {
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1010:
					holder.icon.setImageLevel(1);
					break;
				case 1012:
					holder.icon.setImageLevel(item.getValue());
					holder.label.setText(context.getResources().getString(R.string.Brightness));
					break;
				case 1008:
					holder.icon.setImageLevel(item.getValue());
					holder.label.setText(context.getResources().getString(R.string.CellNetwork));
					break;
			}

			return convertView;
		} else if(item != null && item.equals(ActionCatalog.emptyItem)){
			convertView.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
			holder.label.setVisibility(View.GONE);
			return convertView;
		} else {
			// A null entry is shown as unknown rather than hidden, using the fallback item's icon.
			convertView.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(context.getResources().getString(R.string.unknown));
			try {
				String ic = ActionCatalog.fallbackItem.getIconString();
				int id = context.getResources().getIdentifier(ic,"drawable", context.getPackageName());
				holder.icon.setImageResource(id);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
    }

    /**
     * Unlike ActionIconTask, this only sets a help icon on failure and leaves the list untouched.
     * A row that shows another item by then is left alone.
     */
    class ListIconTask extends AsyncTask {

		/**
		 * The row's ImageView; its tag says whether this task is still the current one.
		 */
		private ImageView icon;

		public ListIconTask(ImageView icon) {
			super();
			this.icon = icon;
        }

		/**
		 * Any lookup failure leaves i null, which onPostExecute turns into the help icon.
		 */
		protected Object doInBackground(Object[] params) {
			Drawable i = null;
			try {
				i = packageManager.getApplicationIcon(params[0].toString());
			} catch (Exception ex) {
				// No icon for this package
			}
			return i;
        }

		protected void onPostExecute(Object result) {
			// The row was rebound, or its tag cleared, after this task started, so the result is
			// dropped.
			if (icon.getTag() != this) {
				return;
			}
			if (result != null && icon != null) {
				icon.setImageDrawable((Drawable) result);
			} else {
				icon.setImageResource(R.drawable.ic_help_white_24dp);
			}
        }
    }
}
