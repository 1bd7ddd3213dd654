package app.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branonia.easytouch.R;

/**
 * One page of the panel help pager; the "page" argument (0 or 1) picks the text it shows.
 */
public class HelpPageFragment extends Fragment {
    private static final int[] PAGE_TEXTS = {R.string.prefer_help_content, R.string.panel_help_text};

    public HelpPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int page = requireArguments().getInt("page", 0);
        TextView textView = new TextView(requireContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(getResources().getColor(R.color.clBlack));
        textView.setText(PAGE_TEXTS[page]);
        return textView;
    }
}
