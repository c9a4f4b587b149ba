/*
 * Shows a two-column grid of files from the WhatsApp statuses folder on external storage: either
 * the files whose extension part lacks ".mp4" or those that have it, chosen by a flag passed in
 * the arguments. newInstance puts that flag in the bundle, and onCreateView reads it, builds the
 * adapter over statusFiles, wires taps to ImageViewActivity and starts loadStatuses. The listing
 * and sorting run on a background thread, then statusFiles and paths are refilled together on the
 * UI thread and the empty-state icon is toggled.
 */
package com.galdenor.whatsdeleted.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.activity.ImageViewActivity
import com.galdenor.whatsdeleted.activity.MainActivity
import com.galdenor.whatsdeleted.adapter.StatusAdapter
import com.galdenor.whatsdeleted.utils.OnItemClickListener
import com.galdenor.whatsdeleted.utils.PermissionUtils
import com.galdenor.whatsdeleted.utils.RecyclerItemTouchListener
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import kotlin.concurrent.thread

class StatusListFragment : Fragment() {

    private var adapter: StatusAdapter? = null
    private var statusNames = ArrayList<String>()
    /**
     * Holds the absolute paths of statusFiles in the same order, so one tapped position indexes
     * both lists.
     */
    private var paths = ArrayList<String>()
    private var statusFiles = ArrayList<File>()

    companion object Factory {
        // Lives in the companion, so every instance shares it; each onCreateView overwrites it
        // from its own arguments.
        private var isImage: Boolean? = false
        fun newInstance(showImages : Boolean) : StatusListFragment {
           val fragment =
               StatusListFragment()
            val bundle = Bundle()
            bundle.putBoolean("isImage", showImages)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_status_list, container, false)
        isImage = arguments!!.getBoolean("isImage")

        adapter = StatusAdapter(context!!, statusFiles, isImage!!)
        val recyclerStatus = view.findViewById<RecyclerView>(R.id.recycler_status)
        recyclerStatus.layoutManager = GridLayoutManager(context, 2)
        recyclerStatus.adapter = adapter
        recyclerStatus.addOnItemTouchListener(
            RecyclerItemTouchListener(context!!,recyclerStatus, object :
                OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val intent = Intent(context,
                        ImageViewActivity::class.java)
                    intent.putExtra("path", statusFiles[position].absolutePath)
                    intent.putExtra("position", position)
                    // Sends the tapped file's path, its index and the full ordered path list that
                    // the index points into.
                    intent.putExtra("array", paths as Serializable)
                    intent.putExtra("is_image",arguments!!.getBoolean("isImage"))
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }

                override fun onItemLongClick(view: View, position: Int) {
                }
            })
        )
        // Returns at once; the grid starts empty and fills when the background listing posts its
        // results back.
        loadStatuses(isImage)
        return view
    }

    private fun loadStatuses(showImages: Boolean?) {
        // Listing goes ahead whether or not permission is granted; if listFiles returns null, the
        // lists keep their old contents.
        if (!PermissionUtils.checker.hasPermission(context!!))
            PermissionUtils.checker.requestPermission(context!!)
        val mPath = Environment.getExternalStorageDirectory().toString()+"/WhatsApp/Media/.Statuses"
        val f = File(mPath)
        // Listing runs off the main thread into a list of its own; the adapter's lists change
        // only on the main thread, through runOnUiThread.
        thread {
            val files = f.listFiles()
            val listed = ArrayList<File>()
            if(files!=null){
                statusNames = ArrayList()
                for (file in files) {
                    if (file.name.length > 3) {
                        // The extension is taken from the first dot, so "a.b.mp4" gives ".b.mp4",
                        // which still counts as video.
                        val fileExtn = file.name.substring(file.name.indexOf("."))
                        if (showImages!!) {
                            // The ".mp4" check ignores case, so "clip.MP4" is left out in image
                            // mode and kept in video mode.
                            if (!fileExtn.contains(".mp4", true) && file.exists())
                                listed.add(file)
                        } else {
                            if (fileExtn.contains(".mp4", true) && file.exists())
                                listed.add(file)
                        }
                    }
                }
                // Newest first
                listed.sortWith(Comparator { o1, o2 ->
                    when {
                        // Sorts by descending lastModified, so a file stamped 200 comes before one
                        // stamped 100.
                        o2.lastModified() < o1.lastModified() -> {
                            -1
                        }
                        o2.lastModified() == o1.lastModified() -> {
                            0
                        }
                        else -> {
                            1
                        }
                    }
                })
            }

            // A fragment already detached has no context, and nothing to show the listing in.
            (context as MainActivity?)?.runOnUiThread {
                // The lists are replaced only when a listing came back, but the adapter is
                // notified either way.
                if(files!=null){
                    statusFiles.clear()
                    statusFiles.addAll(listed)
                    paths.clear()
                    for(statuses in listed){
                        paths.add(statuses.absolutePath)
                    }
                }
                adapter!!.notifyDataSetChanged()
                // The view is null once the fragment's view is destroyed, and the ?. calls then
                // skip the icon update.
                if(statusFiles.size==0)
                    view?.findViewById<View>(R.id.sorry_icon_status)?.visibility = View.VISIBLE
                else
                    view?.findViewById<View>(R.id.sorry_icon_status)?.visibility = View.GONE
            }
        }
    }
}
