/*
 * Pager adapter that makes one MediaViewFragment per media path in the items list. It passes the
 * shared isImage flag through unchanged. As a FragmentStatePagerAdapter, it lets the pager discard
 * fragments that are off screen and rebuild them later through getItem. The page count follows the
 * current size of the caller's list.
 */
package com.galdenor.whatsdeleted.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galdenor.whatsdeleted.fragments.MediaViewFragment;

import java.util.ArrayList;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter {
    private int position;
    private Boolean isImage;
    private ArrayList<String> items;

    @Override
    public int getCount() {
        int count;
        try {
            count = this.items.size();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            this.notifyDataSetChanged();
            count = this.items.size();
        }

        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment, since the pager may discard and request the same page
        // again.
        MediaViewFragment mediaView = MediaViewFragment.Factory.newInstance();
        String item = this.items.get(position);
        // A null flag is passed to the fragment as null instead of being turned into true or
        // false.
        if(this.isImage == null) {
            mediaView.setMedia(item, null);
        } else {
            mediaView.setMedia(item, this.isImage);
        }

        return mediaView;
    }

    public PreviewPagerAdapter(FragmentManager fragmentManager, ArrayList<String> items, Boolean isImage) {
        super(fragmentManager);
        this.position = 0;
        this.items = items;
        this.isImage = isImage;
    }
}
