/*
 * Shows each AppInfo entry as a row with its name and icon, inflated from list_apps. Rows are
 * reused through a holder kept in the view tag. No icon is loaded in the background: the drawable
 * comes straight from AppInfo.getIcon.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonia.datamodel.AppInfo;
import com.branonia.easytouch.R;

import java.util.ArrayList;

/**
 *
 * App Info Adapter
 */
public class AppInfoAdapter extends ArrayAdapter {
    ArrayList items;
    Context context;

    public AppInfoAdapter(Context context, int resource, ArrayList itms) {
        super(context, resource, itms);
        this.items = itms;
        this.context = context;
	}

	private static class AppInfoViewHolder {
		TextView label;
        ImageView icon;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppInfoViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_apps, null);
            holder = new AppInfoViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.txt_Action);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_Action);
            convertView.setTag(holder);
        } else {
            holder = (AppInfoViewHolder) convertView.getTag();
        }

        // Every entry must be a non-null AppInfo; a null entry throws on getName, and any other
        // type fails the cast.
        AppInfo ai = (AppInfo) items.get(position);
        holder.label.setText(ai.getName());
        // A recycled row is fully overwritten here, since both its label and its icon are set on
        // each bind.
        holder.icon.setImageDrawable(ai.getIcon());
    	return convertView;
    }
}
