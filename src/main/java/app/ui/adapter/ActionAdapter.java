/*
 * Builds grid cells for a list of ActionItem entries, reusing each inflated cell through a holder
 * kept in the view's tag. Items with action 2000 get their icon from an ActionIconTask, which asks
 * the PackageManager for the app's icon off the main thread. Every other item resolves its icon
 * string to a drawable resource of this package. The icon view's tag ties a cell to its pending
 * task, so a late result only paints a cell that still shows the same item. A null entry collapses
 * its cell.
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
 * An ArrayAdapter to group menu items
 *
 */
public class ActionAdapter  extends ArrayAdapter {

	/**
	 * This is the list handed to the superclass; getView reads it and ActionIconTask writes
	 * replacement entries into it.
	 */
	ArrayList items;
	Context context;
	/**
	 * Fetched once in the constructor so that every icon task uses it from doInBackground.
	 */
	PackageManager packageManager;
	private final String tag = "ActionAdapter---";

	public ActionAdapter(Context context, int textViewResourceId, ArrayList objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
		packageManager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActionViewHolder holder;
		ActionItem item;

		// A cell is inflated only when none is recycled, and its holder is stored in the view tag
		// so recycled cells skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.action_layout_grid, null);
			holder = new ActionViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.img_Action);
			holder.label = (TextView) convertView.findViewById(R.id.txt_Action);
			convertView.setTag(holder);
		} else {
			holder = (ActionViewHolder) convertView.getTag();
		}

		// Each non-null entry must be an ActionItem; a null entry leads to the collapsed branch
		// below.
		item = (ActionItem) items.get(position);
		// The icon's tag is the icon load for the item shown now, so a recycled cell drops older ones
		holder.icon.setTag(null);

		if (item != null) {

			convertView.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(item.getName());

			// The task goes into the icon's tag before execute, so onPostExecute can tell whether
			// the cell still shows this item.
			if(item.getAction() == 2000){
				ActionIconTask action = new ActionIconTask(holder, position);
				holder.icon.setTag(action);
				action.execute(item.getPackageName());
			} else{
				try {
					String ic = item.getIconString();
					// getIdentifier returns 0 when no drawable has that name; any exception is
					// printed, and the label is still set.
					int id = context.getResources().getIdentifier(ic, "drawable", context.getPackageName());
					holder.icon.setImageResource(id);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The label is hidden for a null or empty name, so an icon-only cell has no blank text
			// line.
			if (item.getName() == null || item.getName().equals("")) {
				holder.label.setVisibility(View.GONE);
			} else {
				holder.label.setVisibility(View.VISIBLE);
			}

			// This runs after the icon and label are set, so the levels and texts below override
			// them.
			switch (item.getAction()) {
				// The icon level shows the item's current value
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1010:
				case 1029:
				case 1030:
					holder.icon.setImageLevel(item.getValue());
					break;
				// Worked example: value 0 gives Default, 1 gives Auto, and any other value such as
				// 5 gives Custom; the level is set to the value in each case.
				case 1012:
					holder.icon.setImageLevel(item.getValue());
					if (item.getValue() == 0) {
						holder.label.setText(context.getResources().getString(R.string.Default));
					} else if (item.getValue() == 1) {
						holder.label.setText(context.getResources().getString(R.string.Auto));
					} else {
						holder.label.setText(context.getResources().getString(R.string.Custom));
					}
					break;
				// Value 1 picks CellNetwork, and any other value, including 0, picks CELL3G.
				case 1008:
					holder.icon.setImageLevel(item.getValue());
					if (item.getValue() == 1) {
						holder.label.setText(context.getResources().getString(R.string.CellNetwork));
					} else {
						holder.label.setText(context.getResources().getString(R.string.CELL3G));
					}
					break;
			}

		} else {
			// The recycled view stays in the adapter but is hidden, so its old content is not
			// shown.
			convertView.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
			holder.label.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ActionViewHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * Applies an app icon to the holder captured when the task was created. On failure it shows a
	 * help icon, hides the label and swaps the list entry for ActionCatalog.fallbackItem. A cell
	 * that shows another item by then keeps its icon and label.
	 */
	class ActionIconTask extends AsyncTask {

		/**
		 * This is captured at creation; the tag check in showIcon decides whether these views may
		 * still be changed.
		 */
		private ActionViewHolder holder;
		/**
		 * This is the index into items that is replaced when the icon load fails.
		 */
		private int position;

		public ActionIconTask(ActionViewHolder holder, int position) {
			super();
			this.holder = holder;
			this.position = position;
		}

		protected void showIcon(Drawable icon) {
			// This is read before any change, so a stale task never repaints a cell that was
			// rebound to another item.
			boolean shown = holder.icon.getTag() == this;
			if (icon != null && holder.icon != null) {
				if (shown) {
					holder.icon.setImageDrawable(icon);
					holder.label.setVisibility(View.VISIBLE);
				}
			} else {
				if (shown) {
					holder.icon.setImageResource(R.drawable.ic_help_white_24dp);
					holder.label.setVisibility(View.GONE);
				}

				// Replace the item whose app icon could not be loaded
				items.remove(position);
				// Adding at the same index keeps every later entry at its position; the fallback
				// shows the next time getView binds this position.
				items.add(position, ActionCatalog.fallbackItem);
			}
		}

		/**
		 * This runs off the main thread. params[0] is the package name passed to execute, and any
		 * failure, such as an unknown package, returns null, which showIcon treats as a failed
		 * load.
		 */
		protected Object doInBackground(Object[] params) {
			try {
				return packageManager.getApplicationIcon(params[0].toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		/**
		 * This runs on the main thread, so showIcon can touch views and the shared list.
		 */
		protected void onPostExecute(Object result) {
			showIcon((Drawable) result);
		}
	}


}
