package com.galdenor.whatsdeleted.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galdenor.whatsdeleted.fragments.DownloadsFragment;
import com.galdenor.whatsdeleted.fragments.MessagesFragment;
import com.galdenor.whatsdeleted.fragments.RecoveredMediaFragment;
import com.galdenor.whatsdeleted.fragments.StatusListFragment;

/**
 * Five fixed tabs. Positions 0 to 4 must stay in the same order in getItem and getPageTitle, so that each tab's
 * fragment matches its title.
 */
public final class TabPagerAdapter extends FragmentPagerAdapter {
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Positions 2 and 3 both use StatusListFragment, with true for images and false for
        // videos. Any other position falls back to the messages fragment.
        switch(position) {
            case 0:
                fragment = MessagesFragment.Companion.newInstance();
                break;
            case 1:
                fragment = new RecoveredMediaFragment();
                break;
            case 2:
                fragment = StatusListFragment.Factory.newInstance(true);
                break;
            case 3:
                fragment = StatusListFragment.Factory.newInstance(false);
                break;
            case 4:
                fragment = DownloadsFragment.Companion.newInstance();
                break;
            default:
                fragment = MessagesFragment.Companion.newInstance();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem and getPageTitle.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        switch(position) {
            case 0:
                title = "Messages";
                break;
            case 1:
                title = "Recovered Media";
                break;
            case 2:
                title = "Status-Image";
                break;
            case 3:
                title = "Status-Video";
                break;
            case 4:
                title = "Downloads";
                break;
            default:
                // An unknown position gets a null title, whereas getItem falls back to the messages
                // fragment.
                title = null;
        }

        return title;
    }

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
