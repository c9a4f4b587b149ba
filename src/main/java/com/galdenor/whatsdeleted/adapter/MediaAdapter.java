/*
 * Lists media files as rows with a thumbnail decoded from the file and scaled to a quarter of its
 * size, plus the last segment of its canonical path as the name. Binding skips files that no
 * longer exist. Checked exceptions thrown while binding, such as IOException from
 * getCanonicalPath, are passed on unchanged through sneakyThrow instead of being wrapped.
 */
package com.galdenor.whatsdeleted.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.whatsdeleted.R;

import java.io.File;
import java.util.ArrayList;

public final class MediaAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<File> mediaFiles;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindViewHolder((MediaAdapter.MediaViewHolder)holder, position);
    }

    public MediaAdapter.MediaViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media, parent, false);
        return new MediaAdapter.MediaViewHolder(itemView);
    }

    public void bindViewHolder(MediaAdapter.MediaViewHolder holder, int position) {
        try {
            File rowItem = this.mediaFiles.get(position);
            // A file that does not exist leaves the row's views as they are.
            if(rowItem.exists()) {
                try {
                    if(rowItem.getCanonicalPath() != null) {
                        String s = rowItem.getCanonicalPath();
                        Bitmap myBitmap = BitmapFactory.decodeFile(s);
                        if(myBitmap != null) {
                            // Integer division by 4: a 1600 by 1200 image becomes 400 by 300,
                            // while one under 4 pixels on a side gives a zero size, which
                            // createScaledBitmap rejects.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth() / 4, myBitmap.getHeight() / 4, true);
                            holder.getImageView().setImageBitmap(scaledBitmap);
                            // The full-size bitmap is released once scaled; the view holds only
                            // the scaled copy.
                            myBitmap.recycle();
                        } else {
                            // A file that does not decode, such as a video, shows no picture.
                            holder.getImageView().setImageDrawable(null);
                        }

                        s = rowItem.getCanonicalPath();
                        // For example, "/storage/emulated/0/Media/photo.jpg" splits to a last part
                        // of "photo.jpg".
                        String[] pathParts = s.split("/");
                        holder.getNameView().setText(pathParts[pathParts.length - 1]);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // path ends here.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int getItemCount() {
        return this.mediaFiles.size();
    }

    public MediaAdapter(Context context, ArrayList<File> mediaList) {
        super();
        this.context = context;
        this.mediaFiles = mediaList;
    }

    // Rethrows checked exceptions (e.g. IOException from getCanonicalPath) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed; the
        // cast is erased at run time and the original throwable is thrown as it is.
        throw (T) thrown;
    }

    /**
     * Caches the thumbnail and the file name view for one row.
     */
    public static final class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mediaImage;
        private final TextView nameText;

        public final ImageView getImageView() {
            return this.mediaImage;
        }

        public final TextView getNameView() {
            return this.nameText;
        }

        public MediaViewHolder(View rootView) {
            super(rootView);
            View view = rootView.findViewById(R.id.imageView_media);
            this.mediaImage = (ImageView)view;
            // The file name goes into the view whose id is txt_media_time.
            view = rootView.findViewById(R.id.txt_media_time);
            this.nameText = (TextView)view;
        }
    }

}
