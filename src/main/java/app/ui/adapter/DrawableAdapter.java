/*
 * Shows a preview image for each drawable resource id in the list, one ImageView per cell, with
 * the holder kept in the view tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.branonia.easytouch.R;

import java.util.ArrayList;

/**
 * Adapter settings for drawable.
 *
 */
public class DrawableAdapter extends ArrayAdapter {

    ArrayList items;
    Context context;

    public DrawableAdapter(Context context, int resource, ArrayList itms) {
        super(context, resource, itms);
        this.items = itms;
        this.context = context;
	}

	private static class DrawableViewHolder {
        ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawableViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_preview, null);
            holder = new DrawableViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_ImagePreview);
            convertView.setTag(holder);
        } else {
            holder = (DrawableViewHolder) convertView.getTag();
        }

        try {
        	// Each entry is cast to int, so the list must hold Integer resource ids. A missing
        	// resource or a wrong type throws before setImageDrawable, the error is printed, and a
        	// recycled cell keeps its previous image.
        	holder.icon.setImageDrawable(context.getResources().getDrawable((int) items.get(position)));
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
    	return convertView;
    }

    

}
