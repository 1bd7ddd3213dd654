/*
 * Renders each color in the array as a tinted copy of the ic_change drawable. A mark appears on
 * the color whose index equals the selected position that EasyTouchApplication holds. Cells reuse
 * a holder that looks up its two image views once when it is built.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.branonia.easytouch.EasyTouchApplication;
import com.branonia.easytouch.R;

/**
 *
 * Color Adapter
 */
public class ColorAdapter extends ArrayAdapter {

    Context context;
    Integer[] colors;
    /**
     * The cast needs the application context to be an EasyTouchApplication; otherwise the
     * constructor throws.
     */
    EasyTouchApplication app;

	public ColorAdapter(Context context, int resource, Integer[] colors) {
        super(context, resource, colors);

        this.colors = colors;
        this.context = context;

        app = (EasyTouchApplication) context.getApplicationContext();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ColorViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.color_item, null);
            holder = new ColorViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ColorViewHolder) convertView.getTag();
        }

        // Set color for background
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_change).mutate();
        // SRC_IN keeps the drawable's shape and alpha but replaces its color; for example, an
        // opaque red entry paints the shape solid red.
        drawable.setColorFilter(new PorterDuffColorFilter(colors[position], PorterDuff.Mode.SRC_IN));

        holder.background.setBackground(drawable);

        // Display selected mark
        if (position == app.getSelectedColorPosition()) {
            // The selection is read from the application on each bind, so the mark moves only when
            // the views are bound again.
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so selected and unselected cells
            // keep the same layout.
            holder.selectedMark.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class ColorViewHolder {

        ImageView background;
        ImageView selectedMark;

        private ColorViewHolder(View view) {
            background = (ImageView) view.findViewById(R.id.img_Item);
            selectedMark = (ImageView) view.findViewById(R.id.img_SelectedMark);
        }
    }

}
