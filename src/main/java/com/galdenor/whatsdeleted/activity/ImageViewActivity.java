/*
 * Full-screen pager over a list of media file paths passed in the launching Intent, with floating
 * buttons to save, delete, share or send the item on screen. onCreate wires the buttons, then
 * reads the extras ("array", "position", "is_image" and three flags that pick which buttons show),
 * builds a PreviewPagerAdapter and opens the pager at the given index. A page-change listener
 * keeps the position field in step with the visible page, and every button indexes paths with that
 * field, so the two must stay in sync. Saving goes through saveMedia, which picks a folder and
 * file name and hands the copy to copyFile.
 */
package com.galdenor.whatsdeleted.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.galdenor.whatsdeleted.R;
import com.galdenor.whatsdeleted.adapter.PreviewPagerAdapter;
import com.galdenor.whatsdeleted.utils.CustomViewPager;
import com.galdenor.whatsdeleted.utils.MediaScanner;
import com.galdenor.whatsdeleted.utils.PermissionUtils;
import com.galdenor.whatsdeleted.utils.PrefsHelper;
import com.startapp.android.publish.ads.banner.Banner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kotlin.jvm.internal.Ref;

public final class ImageViewActivity extends AppCompatActivity {
    /**
     * Views found by findViewCached, keyed by resource id; the map is created on the first lookup.
     */
    private HashMap<Integer, View> viewCache;
    private PrefsHelper prefs;
    private boolean isPro;
    /**
     * Replaced in onCreate by the "array" extra; the adapter and each button handler share this
     * list and index it with position.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Index of the visible page: first taken from the "position" extra, then updated by
     * onPageSelected.
     */
    private int position;
    private int pageChanges;
    /**
     * Passed to the adapter unless the screen was opened from downloads, and decides whether
     * saveMedia names the copy ".jpeg" or ".mp4".
     */
    private Boolean isImage = true;
    private PreviewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_image_view);
        this.prefs = new PrefsHelper(this);

        // Pro users get the banner hidden; everyone else keeps it.
        this.isPro = this.prefs.getBoolean("isPRo", false);
        if(this.isPro) {
            ((Banner)this.findViewCached(R.id.banner_img_view)).hideBanner();
        }

        this.findViewCached(R.id.fab_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Context context = ImageViewActivity.this;
                // Without storage permission the tap only asks for it, so the user has to tap
                // again once it is granted.
                if (!PermissionUtils.checker.hasPermission(context)) {
                    PermissionUtils.checker.requestPermission(ImageViewActivity.this);
                } else {
                    // The "is_media" extra doubles as the flag that sends the copy into the
                    // WhatsRecovered subfolder.
                    ImageViewActivity.this.saveMedia(ImageViewActivity.this.getIntent().getBooleanExtra("is_media", false));
                }
            }
        });
        this.findViewCached(R.id.fab_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Context context = ImageViewActivity.this;
                if (!PermissionUtils.checker.hasPermission(context)) {
                    PermissionUtils.checker.requestPermission(ImageViewActivity.this);
                } else {
                    (new File(ImageViewActivity.this.paths.get(ImageViewActivity.this.getPosition()))).delete();
                    // The file is deleted first, then its path is dropped and the adapter
                    // refreshed so the list matches storage; the activity then finishes.
                    ImageViewActivity.this.paths.remove(ImageViewActivity.this.getPosition());
                    ImageViewActivity.this.adapter.notifyDataSetChanged();
                    Toast.makeText(ImageViewActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                    ImageViewActivity.this.finish();
                }
            }
        });
        this.findViewCached(R.id.fab_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Sends the current file through a chooser of apps that accept the declared type
                // and stream.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra("android.intent.extra.SUBJECT", "Subject/Title");
                // The stream is a content Uri that the app's FileProvider serves; sending it grants
                // the receiving app read access.
                Uri uri = FileProvider.getUriForFile(ImageViewActivity.this, ImageViewActivity.this.getPackageName() + ".provider", new File(ImageViewActivity.this.paths.get(ImageViewActivity.this.getPosition())));
                shareIntent.putExtra("android.intent.extra.STREAM", uri);
                ImageViewActivity.this.startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });
        this.findViewCached(R.id.fab_set_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra("android.intent.extra.SUBJECT", "Subject/Title");
                Uri uri = FileProvider.getUriForFile(ImageViewActivity.this, ImageViewActivity.this.getPackageName() + ".provider", new File(ImageViewActivity.this.paths.get(ImageViewActivity.this.getPosition())));
                Log.e("URIII", "==" + ImageViewActivity.this.paths.get(ImageViewActivity.this.getPosition()) + "]");
                shareIntent.putExtra("android.intent.extra.STREAM", uri);
                // Same intent as share, but setPackage limits the chooser to one fixed app
                // package.
                shareIntent.setPackage("com.whatsapp");
                ImageViewActivity.this.startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });

        try {
            // Any NullPointerException raised during this setup is caught and only logged, so the
            // activity still opens.
            ArrayList<String> pathsExtra = this.getIntent().getStringArrayListExtra("array");
            this.paths = pathsExtra;
            this.position = this.getIntent().getIntExtra("position", 0);
            this.isImage = this.getIntent().getBooleanExtra("is_image", true);
            // "is_media" and "is_media_download" are checked independently, so both can apply.
            if (this.getIntent().getBooleanExtra("is_media", false)) {
                this.findViewCached(R.id.fab_set_status).setVisibility(View.GONE);
                this.findViewCached(R.id.fab_share).setVisibility(View.GONE);
                this.findViewCached(R.id.fab_delete).setVisibility(View.VISIBLE);
            }

            if (this.getIntent().getBooleanExtra("is_media_download", false)) {
                this.findViewCached(R.id.fab_download).setVisibility(View.GONE);
                this.findViewCached(R.id.fab_delete).setVisibility(View.VISIBLE);
            }

            if (this.getIntent().getBooleanExtra("from_download", false)) {
                // Files opened from the download list pass null instead of the image flag and hide
                // the save button.
                this.adapter = new PreviewPagerAdapter(this.getSupportFragmentManager(), this.paths, null);
                this.findViewCached(R.id.fab_download).setVisibility(View.GONE);
            } else {
                this.adapter = new PreviewPagerAdapter(this.getSupportFragmentManager(), this.paths, this.isImage);
            }

            this.adapter.getItem(this.position);
            CustomViewPager pager = (CustomViewPager)this.findViewCached(R.id.vpager_image);
            pager.setAdapter(this.adapter);
            // Opens at the tapped item; without this the pager would show page 0 while position
            // still held the index from the extra.
            pager.setCurrentItem(this.position);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ((CustomViewPager)this.findViewCached(R.id.vpager_image)).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                ++ImageViewActivity.this.pageChanges;
                // Keeps position equal to the visible page so each button acts on the file being
                // shown.
                ImageViewActivity.this.setPosition(position);
            }
        });
    }

    // Looks a view up once and caches it by id.
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        // A null result is stored too, but this check sends such ids back to findViewById on every
        // call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return this.position;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // Closes with a right-slide transition instead of the default one.
        this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Copies a file, or a directory tree by recursing into each child, to targetLocation. A single
     * file is streamed in 1024-byte chunks through ReadChunk, then handed to MediaScanner and
     * confirmed with a toast, so copying a directory shows one toast per file.
     */
    public final void copyFile(File sourceLocation, File targetLocation) throws IOException {
        int i;
        if(sourceLocation.isDirectory()) {
            if(!targetLocation.exists()) {
                // mkdir creates only the last level, so the parent of targetLocation must already
                // exist.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            File[] files = sourceLocation.listFiles();

            int length = files.length;

            for(i = 0; i < length; ++i) {
                this.copyFile(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            FileInputStream in = new FileInputStream(sourceLocation);
            FileOutputStream out = new FileOutputStream(targetLocation);
            byte[] readBuffer = new byte[1024];
            // ReadChunk writes each read count into this shared holder so the loop knows how many
            // bytes to write.
            final Ref.IntRef readChunk = new Ref.IntRef();
            readChunk.element = 0;

            try {
                // Example: a 2500-byte file reads 1024, 1024 and 452 bytes, writing each count,
                // then the fourth read returns -1 and the loop ends. Writing readChunk.element
                // rather than the buffer length keeps the short last chunk from copying stale
                // bytes.
                while((new ReadChunk(readChunk, in, readBuffer)).read() != -1) {
                    out.write(readBuffer, 0, readChunk.element);
                }
            } finally {
                // Both streams close even when a read or write throws; the exception then reaches
                // the caller.
                in.close();
                out.close();
            }
            // Runs after the streams close, so the scanner sees the finished file.
            new MediaScanner(this, targetLocation);
            Toast.makeText(this, "Downloaded Success", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Copies the current file into a folder on external storage: WhatsRecovered inside the app
     * folder when recoveredImage is true, else the app folder itself. The file name is the current
     * time formatted with the R.string.sdf pattern plus an extension chosen by isImage.
     */
    @SuppressLint({"SimpleDateFormat"})
    private final void saveMedia(boolean recoveredImage) {
        String filePath;
        if (recoveredImage) {
            filePath = Environment.getExternalStorageDirectory().toString();
            filePath = filePath + "/WhatsStatusDownloader/WhatsRecovered";
        } else {
            filePath = Environment.getExternalStorageDirectory().toString();
            filePath = filePath + "/WhatsStatusDownloader";
        }

        File sourceLocation;
        File targetLocation;

        if(this.isImage.booleanValue()) {
            sourceLocation = new File(this.paths.get(this.position));
            targetLocation = new File(filePath);
            // mkdirs creates every missing level, so copyFile only has to create the file itself.
            targetLocation.mkdirs();

            try {
                this.copyFile(sourceLocation, new File(targetLocation, (new SimpleDateFormat(this.getString(R.string.sdf))).format(new Date()) + ".jpeg"));
            } catch (IOException e) {
                // A failed copy is logged and reported with a toast rather than passed on.
                e.printStackTrace();
                Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            sourceLocation = new File(this.paths.get(this.position));
            targetLocation = new File(filePath);
            targetLocation.mkdirs();

            try {
                this.copyFile(sourceLocation, new File(targetLocation, (new SimpleDateFormat(this.getString(R.string.sdf))).format(new Date()) + ".mp4"));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
