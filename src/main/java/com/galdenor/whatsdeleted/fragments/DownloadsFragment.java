/*
 * Shows the files found in the WhatsStatusDownloader folder on external storage as a one-column
 * list. onCreateView builds the view and a DownloadsAdapter over the fragment's files and paths
 * lists, and loadFiles refills those lists whenever the view is created or the fragment resumes.
 * When files are found, paths gets the absolute path of each kept file in the same order. A notice
 * TextView appears when loading finds nothing or when the adapter calls onEmpty.
 */
package com.galdenor.whatsdeleted.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.whatsdeleted.adapter.DownloadsAdapter;
import com.galdenor.whatsdeleted.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class DownloadsFragment extends Fragment implements DownloadsAdapter.NoItemListener {
    public static final Companion Companion = new Companion();
    private ArrayList<String> paths = new ArrayList();
    private ArrayList<File> files = new ArrayList();
    private DownloadsAdapter adapter;
    /**
     * Created on first use by findCachedViewById to map a view id to its View, and emptied in
     * onDestroyView.
     */
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(com.galdenor.whatsdeleted.R.layout.fragment_downloads, viewGroup, false);
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        // The adapter is given the files and paths lists that loadFiles refills, plus this
        // fragment as the listener whose onEmpty it calls.
        this.adapter = new DownloadsAdapter(context, this.files, this.paths, this);
        Context context2 = getContext();
        // A span count of 1 makes the grid a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context2, 1);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(com.galdenor.whatsdeleted.R.id.recycler_downloads);
        recyclerView.setLayoutManager(gridLayoutManager);
        TextView textView = (TextView) inflate.findViewById(com.galdenor.whatsdeleted.R.id.sorry_icon);
        // The notice stays hidden unless loading finds no
        // files.
        textView.setVisibility(View.GONE);
        RecyclerView recyclerView2 = (RecyclerView) inflate.findViewById(com.galdenor.whatsdeleted.R.id.recycler_downloads);
        recyclerView2.setAdapter(this.adapter);
        // loadFiles gets the inflated view because getView() is still null here; without
        // permission it leaves files empty, so the notice is shown below.
        loadFiles(inflate);
        boolean isEmpty = this.files.size() == 0;
        if (isEmpty) {
            TextView textView2 = (TextView) inflate.findViewById(com.galdenor.whatsdeleted.R.id.sorry_icon);
            textView2.setVisibility(View.VISIBLE);
        }
        return inflate;
    }

    // Lists the downloaded files, newest first, or asks for storage permission first.
    private final void loadFiles(View view) {
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        boolean hasPermission = PermissionUtils.checker.hasPermission(context);
        if (hasPermission) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Environment.getExternalStorageDirectory().toString());
            stringBuilder.append("/WhatsStatusDownloader");
            String directoryPath = stringBuilder.toString();
            // listFiles returns null when the folder is missing or unreadable, which is handled
            // the same as an empty folder.
            File[] listFiles = new File(directoryPath).listFiles();
            this.files.clear();
            if (listFiles == null || listFiles.length == 0) {
                TextView textView = (TextView) view.findViewById(com.galdenor.whatsdeleted.R.id.sorry_icon);
                textView.setVisibility(View.VISIBLE);
            } else {
                this.files.addAll(Arrays.asList(listFiles));
                // Sorting happens before filtering, so the kept files and their paths stay newest
                // first.
                CollectionsKt.sortWith(this.files, LastModifiedComparator.instance);
                this.paths.clear();
                ArrayList<File> filtered = new ArrayList();
                for (File file : this.files) {
                    String name = file.getName();
                    // Keeps only names containing a dot: "clip.mp4" stays and "temp" is dropped.
                    // Entries are not checked for being directories.
                    if (StringsKt.contains(name, ".", false)) {
                        this.paths.add(file.getAbsolutePath());
                        filtered.add(file);
                    }
                }
                // files is replaced by the filtered list so that it lines up index by index with
                // paths.
                this.files.clear();
                this.files.addAll(filtered);
            }
            if (this.files.size() == 0) {
                TextView textView = (TextView) view.findViewById(com.galdenor.whatsdeleted.R.id.sorry_icon);
                textView.setVisibility(View.VISIBLE);
            } else {
                RecyclerView recyclerView = (RecyclerView) view.findViewById(com.galdenor.whatsdeleted.R.id.recycler_downloads);
                recyclerView.setAdapter(this.adapter);
                TextView textView2 = (TextView) view.findViewById(com.galdenor.whatsdeleted.R.id.sorry_icon);
                textView2.setVisibility(View.GONE);
            }
            DownloadsAdapter downloadsAdapter = this.adapter;
            if (downloadsAdapter == null) {
                throw new NullPointerException();
            }
            // The adapter is notified after every load, including one that found nothing.
            downloadsAdapter.notifyDataSetChanged();
            return;
        }
        Context context2 = getContext();
        if (context2 == null) {
            throw new NullPointerException();
        }
        // Without permission the lists stay as they were and permission is requested; the next
        // onResume runs loadFiles again.
        PermissionUtils.checker.requestPermission(context2);
    }

    @Override
    public void onResume() {
        // Reloads on every resume so files added or removed elsewhere show up; on first display
        // loadFiles therefore runs twice, once from onCreateView and once here.
        super.onResume();
        View view = getView();
        if (view == null) {
            throw new NullPointerException();
        }
        loadFiles(view);
    }

    @Override
    public void onEmpty() {
        TextView textView = (TextView) findCachedViewById(com.galdenor.whatsdeleted.R.id.sorry_icon);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks a view up under the fragment's root and caches it by id for later calls; it returns
     * null without caching when the fragment has no view.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public void clearFindViewByIdCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // The cached views belong to the hierarchy being destroyed, so the cache is cleared before
        // a new view is created.
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes no arguments, since everything the fragment shows is read from storage at load
         * time.
         */
        public final DownloadsFragment newInstance() {
            return new DownloadsFragment();
        }
    }
}
