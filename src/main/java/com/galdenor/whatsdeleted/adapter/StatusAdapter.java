/*
 * Lists status files as grid rows. Whether a row is treated as an image or a video is fixed for
 * the whole adapter by isImage. Images are decoded and scaled to a quarter of their size, and the
 * play button is hidden. Videos get a video thumbnail and a visible play button. Files that no
 * longer exist clear the row. Checked exceptions from binding are rethrown unchanged through
 * sneakyThrow.
 */
package com.galdenor.whatsdeleted.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.whatsdeleted.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public final class StatusAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<File> statusFiles;
    /**
     * Set once in the constructor, so one adapter never mixes image rows and video rows.
     */
    private final boolean isImage;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindViewHolder((StatusAdapter.StatusViewHolder)holder, position);
    }

    public StatusAdapter.StatusViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_status_image, parent, false);
        return new StatusAdapter.StatusViewHolder(itemView);
    }

    public void bindViewHolder(StatusAdapter.StatusViewHolder holder, int position) {
        try {
            // Position must lie in 0 to size minus 1, or ArrayList.get throws.
            File rowItem = this.statusFiles.get(position);
            String statusesPath = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses";
            // A file that no longer exists shows an empty row.
            if(rowItem.exists()) {
                if(this.isImage) {
                    try {
                        if(rowItem.getCanonicalPath() != null) {
                            String path = rowItem.getCanonicalPath();
                            Bitmap myBitmap = BitmapFactory.decodeFile(path);
                            if(myBitmap != null) {
                                // Integer division by 4: a 1080 by 1920 image becomes 270 by 480.
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth() / 4, myBitmap.getHeight() / 4, true);
                                holder.getStatusImage().setImageBitmap(scaledBitmap);
                                // The full-size bitmap is released once the scaled copy is in the
                                // view.
                                myBitmap.recycle();
                            } else {
                                holder.getStatusImage().setImageDrawable(null);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // The button is hidden for images and shown for videos on
                    // every bind of an existing file.
                    holder.getPlayButton().setVisibility(View.GONE);
                } else {
                    String videoPath = rowItem.getAbsolutePath();
                    // The result is null when the video cannot be read.
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    // Picasso loads the file into the view asynchronously, while the thumbnail
                    // below is set on the view at once.
                    Picasso.get().load(rowItem.getAbsoluteFile()).into(holder.getStatusImage());
                    // A null thumbnail clears the image view.
                    holder.getStatusImage().setImageBitmap(thumbnail);
                    holder.getPlayButton().setVisibility(View.VISIBLE);
                }
            } else {
                // Both views are reset so a recycled row shows nothing from its previous file.
                holder.getStatusImage().setImageDrawable(null);
                holder.getPlayButton().setVisibility(View.GONE);
            }

        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // path ends here.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int getItemCount() {
        return this.statusFiles.size();
    }

    public StatusAdapter(Context context, ArrayList<File> statusFile, boolean isImage) {
        super();
        this.context = context;
        this.statusFiles = statusFile;
        this.isImage = isImage;
    }

    // Rethrows checked exceptions (e.g. IOException from getCanonicalPath) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed; the
        // cast is erased and the original throwable is thrown as it is.
        throw (T) thrown;
    }

    public static final class StatusViewHolder extends RecyclerView.ViewHolder {
        private final ImageView statusImage;
        private final ImageButton playButton;

        public final ImageView getStatusImage() {
            return this.statusImage;
        }

        public final ImageButton getPlayButton() {
            return this.playButton;
        }

        /**
         * Looks up the image view and play button once per row; a missing id leaves its field
         * null.
         */
        public StatusViewHolder(View rootView) {
            super(rootView);
            View view = rootView.findViewById(R.id.imageView_status);
            this.statusImage = (ImageView)view;
            view = rootView.findViewById(R.id.imageButtonPlay);
            this.playButton = (ImageButton)view;
        }
    }
}
