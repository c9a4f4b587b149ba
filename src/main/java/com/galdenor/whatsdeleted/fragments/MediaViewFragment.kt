package com.galdenor.whatsdeleted.fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.galdenor.whatsdeleted.R

/**
 * One page of the viewer: an image, or a video that plays. A null isImage (the Downloads tab)
 * leaves it to the name: .mp4 is a video.
 */
class MediaViewFragment : Fragment() {

    companion object Factory {
        fun newInstance() = MediaViewFragment()
    }

    // Kept in the arguments, so the page survives re-creation.
    fun setMedia(path: String, isImage: Boolean?) {
        val bundle = Bundle()
        bundle.putString("path", path)
        bundle.putBoolean("isImage", isImage ?: !path.endsWith(".mp4", true))
        arguments = bundle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media_view, container, false)
        val path = arguments!!.getString("path")
        val imageView = view.findViewById<ImageView>(R.id.image_media)
        val videoView = view.findViewById<VideoView>(R.id.video_media)
        if (arguments!!.getBoolean("isImage")) {
            videoView.visibility = View.GONE
            imageView.setImageBitmap(BitmapFactory.decodeFile(path))
        } else {
            imageView.visibility = View.GONE
            videoView.setVideoPath(path)
            videoView.start()
        }
        return view
    }
}
