/*
 * Recycler adapter that shows saved status files as image or video thumbnails and lets each row be
 * opened, shared, sent to WhatsApp or deleted. fileArrayList and pathArrayList are parallel: one
 * index refers to one item, the view activity gets the path list with a position, and a delete
 * removes that index from both. Each bind sets click listeners that capture the bound position,
 * and a delete calls notifyDataSetChanged so every row is bound again with current positions. When
 * the last file is deleted, NoItemListener.onEmpty lets the host react to the empty list.
 */
package com.galdenor.whatsdeleted.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.activity.ImageViewActivity
import com.galdenor.whatsdeleted.utils.PermissionUtils
import java.io.File

class DownloadsAdapter (private val mContext: Context, private val fileArrayList: ArrayList<File>, private val pathArrayList: ArrayList<String>, val noItemCallBack: NoItemListener) : RecyclerView.Adapter<DownloadsAdapter.ViewHolder>() {



    /**
     * Looks up the row's views once when the holder is created, so later binds reuse them.
     */
    class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val whatsAppButton : ImageView = rootView.findViewById(R.id.sher_whsts_saved)
        val statusImage : ImageView = rootView.findViewById(R.id.imageView_status)
        val playButton : ImageButton = rootView.findViewById(R.id.imageButtonPlay)
        val deleteButton : ImageButton = rootView.findViewById(R.id.deleted_saved)
        val shareButton : ImageButton = rootView.findViewById(R.id.share_saved)
    }

    /**
     * Called only from the delete handler, once fileArrayList is empty and before the list is
     * redrawn.
     */
    interface NoItemListener {
        fun onEmpty()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_items_downlods,parent, false)
        return ViewHolder(itemView)
    }

    /**
     * The count comes from fileArrayList; pathArrayList is expected to keep the same size.
     */
    override fun getItemCount() = fileArrayList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = fileArrayList[position]
        if (file.name.contains(".")) {
            // The extension runs from the first dot, so clip.final.MP4 gives .final.MP4, which
            // still counts as video because endsWith ignores case. Names without a dot, and files
            // that no longer exist, get no thumbnail set.
            val endResult = file.name.substring(file.name.indexOf("."))
            if (file.exists()) {
                if (!endResult.endsWith(".mp4", true)) {
                        val filePath = file.absolutePath
                        val statusDrawable =
                            BitmapDrawable(mContext.resources, PermissionUtils.loadScaledBitmap(filePath, 200, 200))
                        holder.statusImage.setImageDrawable(statusDrawable)
                        holder.playButton.visibility = View.GONE

                } else {
                    // Videos get a MINI_KIND frame as the background, no image in front of it, and a
                    // visible play button.
                    val statusDrawable = BitmapDrawable(mContext.resources, ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND))
                    holder.statusImage.setImageDrawable(null)
                    holder.statusImage.setBackgroundDrawable(statusDrawable)
                    holder.playButton.visibility = View.VISIBLE
                }
            }

        }

        // Opening an item casts mContext to Activity, so the adapter must be built with an
        // Activity context. from_download, the full path list and the row's position go as extras.
        holder.statusImage.setOnClickListener {


                val intent = Intent(mContext, ImageViewActivity::class.java)
                intent . putExtra ("from_download", true)
                intent . putExtra ("array", pathArrayList)
                intent . putExtra ("position", position)
                (mContext as Activity) . startActivity (intent)
                (mContext as Activity) . overridePendingTransition (R.anim.slide_in, R.anim.slide_out)

        }
        // Sends the same extras as the image click, but starts without the slide transition.
        holder.playButton.setOnClickListener {

            val intent = Intent(mContext, ImageViewActivity::class.java)
            intent . putExtra ("from_download", true)
            intent . putExtra ("array", pathArrayList)
            intent.putExtra ("position",position)
            mContext . startActivity (intent)

        }

        // The file goes out as a content Uri that the app's FileProvider serves, and is sent as
        // JPEG, whatever the file actually is.
        holder.shareButton.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpeg"
            shareIntent . putExtra (Intent.EXTRA_SUBJECT, "Subject/Title")
            // The authority, packageName plus .provider, must match a FileProvider declared for
            // the app, and the file must lie under one of its paths, or getUriForFile throws
            // IllegalArgumentException.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.packageName + ".provider", fileArrayList[position]))
            mContext . startActivity (Intent.createChooser(shareIntent, "Share Using"))
        }

        holder.whatsAppButton.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpeg"
            shareIntent . putExtra (Intent.EXTRA_SUBJECT, "Subject/Title")
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.packageName + ".provider", fileArrayList[position]))
            // Setting the package limits the share target to the com.whatsapp package.
            shareIntent.setPackage("com.whatsapp")
            mContext . startActivity (Intent.createChooser(shareIntent, "Share Using"))
        }

        holder.deleteButton.setOnClickListener {
            // Deletes the file on disk first, then removes the same index from both lists to keep
            // them aligned. For example, deleting position 1 of three items moves the former
            // position 2 to 1.
            fileArrayList[position] . delete ()
            fileArrayList.removeAt(position)
            pathArrayList.removeAt (position)
            if (fileArrayList.size == 0) {
                noItemCallBack.onEmpty()
            }
            Toast.makeText (mContext, "Story deleted", Toast.LENGTH_SHORT).show()
            // A full refresh rebinds every row, so the positions captured by the listeners match
            // the shortened lists.
            notifyDataSetChanged()
        }
    }


}
