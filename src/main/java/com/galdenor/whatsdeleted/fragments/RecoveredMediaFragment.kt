/*
 * Lists image files from two folders in two horizontal lists and opens a tapped image in
 * ImageViewActivity along with its whole folder's path list. The first folder is RecoveredImages
 * inside the app's internal files directory. The second is a WhatsStatusDownloader/WhatsRecovered
 * folder on external storage. initView builds both adapters over the fragment's file lists before
 * anything loads. loadMedia clears and refills those lists in place and then notifies the
 * adapters. It runs once from initView when permission is already held and again on every onResume
 * while permission is held.
 */
package com.galdenor.whatsdeleted.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.activity.ImageViewActivity
import com.galdenor.whatsdeleted.adapter.MediaAdapter
import com.galdenor.whatsdeleted.utils.OnItemClickListener
import com.galdenor.whatsdeleted.utils.PermissionUtils
import com.galdenor.whatsdeleted.utils.RecyclerItemTouchListener
import java.io.File
import java.io.Serializable
import java.util.Collections

class RecoveredMediaFragment : Fragment() {

    /**
     * The adapter is built once over mediaFiles, so loadMedia changes that list's contents instead
     * of assigning a new list.
     */
    private var mediaAdapter: MediaAdapter? = null
    private var mediaFiles = ArrayList<File>()
    /**
     * After loadMedia, mediaPaths[i] is the absolute path of mediaFiles[i], and both lists are in
     * the same newest-first order.
     */
    private var mediaPaths = ArrayList<String>()

    private var downloadAdapter: MediaAdapter? = null
    private var downloadFiles = ArrayList<File>()
    /**
     * Same pairing as mediaFiles and mediaPaths, but for the external downloads folder.
     */
    private var downloadPaths = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_media_reco, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        mediaAdapter = MediaAdapter(context!!, mediaFiles)
        var recyclerMedia = view.findViewById<RecyclerView>(R.id.recycler_media)
        recyclerMedia.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerMedia.adapter = mediaAdapter

        downloadAdapter = MediaAdapter(context!!, downloadFiles)
        var recyclerDownloads = view.findViewById<RecyclerView>(R.id.recycler_downloads_media)
        recyclerDownloads.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerDownloads.adapter = downloadAdapter

        // Without permission the panel stays visible. The first tap requests permission, and a tap
        // after it has been granted hides the panel and loads the lists.
        if (!PermissionUtils.checker.hasPermission(context!!)) {
            val layout: LinearLayout = view.findViewById(R.id.layout_permission)
            layout.visibility = View.VISIBLE
            val allowPermission: Button = view.findViewById(R.id.btn_allow_permission)
            allowPermission.setOnClickListener {
                if (!PermissionUtils.checker.hasPermission(context!!)) {
                    PermissionUtils.checker.requestPermission(context!!)
                } else {
                    val layout: LinearLayout = view.findViewById(R.id.layout_permission)
                    layout.visibility = View.GONE
                    loadMedia(view)
                }
            }
        } else {
            val layout: LinearLayout = view.findViewById(R.id.layout_permission)
            layout.visibility = View.GONE
            loadMedia(view)
        }

        // Option 0 selects the image help text in showInfoDialog.
        view.findViewById<ImageView>(R.id.bn_info_image).setOnClickListener { showInfoDialog(0) }

        recyclerMedia.addOnItemTouchListener(
                RecyclerItemTouchListener(context!!, recyclerMedia, object : OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val intent = Intent(context, ImageViewActivity::class.java)
                        // The touch position indexes mediaFiles directly, which assumes the
                        // adapter shows the items of that same list in that same order.
                        val imagefile = mediaFiles[position]
                        intent.putExtra("path", imagefile.absolutePath)
                        intent.putExtra("position", position)
                        // The viewer gets the full ordered path list plus the start index, so it
                        // can page through the other files. The cast selects the Serializable
                        // overload of putExtra.
                        intent.putExtra("array", mediaPaths as Serializable)
                        intent.putExtra("is_image", true)
                        intent.putExtra("is_media", true)
                        startActivity(intent)
                        activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }

                    // Long presses are deliberately ignored.
                    override fun onItemLongClick(view: View, position: Int) {

                    }
                })
                )

        recyclerDownloads.addOnItemTouchListener(
                RecyclerItemTouchListener(context!!, recyclerDownloads, object : OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val intent = Intent(context, ImageViewActivity::class.java)
                        // The index refers to downloadFiles, not mediaFiles.
                        val imagefile = downloadFiles[position]
                        intent.putExtra("path", imagefile.absolutePath)
                        intent.putExtra("position", position)
                        intent.putExtra("array", downloadPaths as Serializable)
                        intent.putExtra("is_image", true)
                        intent.putExtra("is_media", false)
                        // These flags let the viewer tell this source apart from the recovered
                        // folder, where is_media was true.
                        intent.putExtra("is_media_download", true)
                        startActivity(intent)
                        activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }

                    override fun onItemLongClick(view: View, position: Int) {

                    }
                })
                )
    }

    /**
     * This picks up files added or removed while the fragment was hidden, and permission granted
     * from the panel's prompt. The view exists here because onCreateView has already run.
     */
    override fun onResume() {
        super.onResume()
        if (PermissionUtils.checker.hasPermission(context!!)) {
            loadMedia(view!!)
        }
    }

    /**
     * Both pairs of lists are cleared first, so repeated calls, such as from both initView and
     * onResume, rebuild them rather than append duplicates.
     */
    private fun loadMedia(view: View) {
        mediaPaths.clear()
        mediaFiles.clear()

        downloadPaths.clear()
        downloadFiles.clear()

        // The request does not stop loading. Without access, listFiles returns null and the null
        // checks below leave the lists empty.
        if (!PermissionUtils.checker.hasPermission(context!!)) {
            PermissionUtils.checker.requestPermission(context!!)
        }

        val dir = File(context!!.filesDir.canonicalPath + "/RecoveredImages")
        // listFiles returns null when the directory does not exist, so a missing folder yields an
        // empty list.
        val imageFiles = dir.listFiles()
        if (imageFiles != null && imageFiles.isNotEmpty()) {
            mediaFiles.addAll(dir.listFiles())
        }
        // Sorting is skipped for zero or one file, where order cannot change.
        if (mediaFiles.size > 1) {
            Collections.sort<File>(mediaFiles, RecoveredMediaFragment.NewestFirstComparator())
        }

        // Paths are built after sorting, so each path's index matches its file's index.
        for (imgFile in mediaFiles) {
            mediaPaths.add(imgFile.absolutePath)
        }

        // Only the recovered section has an empty-state message. An empty downloads list just
        // shows nothing.
        if (mediaFiles.size == 0) {
            view.findViewById<TextView>(R.id.no_images_recovered).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.no_images_recovered).visibility = View.GONE
        }

        val pathDownloads = Environment.getExternalStorageDirectory().toString() + "/WhatsStatusDownloader/WhatsRecovered"
        val imageFiles2 = File(pathDownloads).listFiles()
        if (imageFiles2 != null && imageFiles2.isNotEmpty()) {
            downloadFiles.addAll(File(pathDownloads).listFiles())
        }
        if (downloadFiles.size > 1) {
            Collections.sort<File>(downloadFiles, RecoveredMediaFragment.NewestFirstDownloadComparator())
        }

        for (imgFile in downloadFiles) {
            downloadPaths.add(imgFile.absolutePath)
        }

        // Both adapters are notified only after both lists are fully rebuilt.
        downloadAdapter!!.notifyDataSetChanged()
        mediaAdapter!!.notifyDataSetChanged()

    }

    /**
     * The arguments are swapped to give descending time. For example, f1 at 100 and f2 at 200
     * gives compare(200, 100) = 1, so f1 sorts after f2. A file whose lastModified reads 0 sorts
     * last.
     */
    internal class NewestFirstComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            return java.lang.Long.compare(f2.lastModified(), f1.lastModified())
        }
    }

    /**
     * Same newest-first ordering as NewestFirstComparator, used for the downloads list.
     */
    internal class NewestFirstDownloadComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            return java.lang.Long.compare(f2.lastModified(), f1.lastModified())
        }
    }

    /**
     * Only option 0 assigns help text. Any other value leaves info as its initial value.
     */
    private fun showInfoDialog(option: Int) {
        var info = ""

        if(option == 0){
            info = "Please turn on auto download images from Whatsaapp setting to recover deleted images \n " +
                    "\nThis function does not work if image is not downloaded by whatsapp before it is deleted \n " +
                    "\nPlease allow Read and Write External storage permission to work this function properly"
        }

        // The dialog is shown first, and its window content is then replaced with the custom
        // layout.
        val dialog = AlertDialog.Builder(context).create()
        dialog.show()
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = inflater.inflate(R.layout.alert_show_info_image, null)
        dialog.window!!.setContentView(dialogLayout)

        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation_2
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // The two flags are distinct bits, so adding them equals OR-ing them. Clearing both lets
        // the dialog's views take focus and input.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE + WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        val infoTV = dialogLayout.findViewById<TextView>(R.id.info_text)
        infoTV.text = info

        val btClose: Button = dialogLayout.findViewById(R.id.close_info)
        // Closing only dismisses the dialog. It is rebuilt on every call.
        btClose.setOnClickListener { dialog.dismiss() }
    }

}
