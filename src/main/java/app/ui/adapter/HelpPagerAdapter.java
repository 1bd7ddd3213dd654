/*
 * Serves a fixed count of help pages, each a new HelpPageFragment that receives its index as an
 * argument.
 */
package app.ui.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Adapter settings for help
 */
public class HelpPagerAdapter extends FragmentPagerAdapter {

    public HelpPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed when the data set changes, so the pager
        // re-adds the pages.
        return POSITION_NONE;
    }

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new HelpPageFragment();
		Bundle args = new Bundle();
		// The page index, 0 or 1, travels in the fragment's arguments under the key "page".
		args.putInt("page", position);
		fragment.setArguments(args);
		return fragment;
	}
}
