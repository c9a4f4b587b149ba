/*
 * Opens MainActivity on a chosen tab and checks the media lists. These are recovered media from
 * the app's RecoveredImages folder and the WhatsRecovered download folder, the image and video
 * status tabs built from the .Statuses folder, and the downloads tab. Rows are tapped through
 * AppHost, and the ImageViewActivity intent that starts is checked for its array of paths,
 * position and flags. The status tabs list their folder on another thread, so their tests poll
 * with waitFor, and their grid changes only when idle runs work on the main thread. One test binds
 * DownloadsAdapter and MediaAdapter rows directly to check that reused rows are reset.
 */
package com.galdenor.whatsdeleted.fragments

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.activity.ImageViewActivity
import com.galdenor.whatsdeleted.activity.MainActivity
import com.galdenor.whatsdeleted.adapter.DownloadsAdapter
import com.galdenor.whatsdeleted.adapter.MediaAdapter
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTabsTest {

    @Before
    fun setUpPicasso() {
        // The Picasso provider is set up before every test, before any tab is opened.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    private fun open(page: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(AppHost.app, MainActivity::class.java).putExtra("page", page)).setup().get()
        AppHost.idle()
        return main
    }

    /**
     * Returns the view of the first fragment of type T that matches, and fails when none matches
     * or that fragment has no view yet.
     */
    private inline fun <reified T : Fragment> MainActivity.tab(match: (T) -> Boolean = { true }) =
        supportFragmentManager.fragments.filterIsInstance<T>().first(match).view!!

    private fun View.list(id: Int) = findViewById<RecyclerView>(id)

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Taps with false, where MessagesFragmentTest uses true for a long press, and fails unless the
     * started intent targets ImageViewActivity.
     */
    private fun viewerFor(row: View): Intent {
        AppHost.tap(row, false)
        val intent = AppHost.nextStarted()!!
        assertEquals(ImageViewActivity::class.java.name, intent.component!!.className)
        return intent
    }

    // The status tabs list their folder on a thread of their own.
    private fun waitFor(done: () -> Boolean) = repeat(50) {
        // Up to 50 rounds of 20 ms, about one second; once done holds, the remaining rounds do
        // nothing, and nothing fails if it never holds, so the assertions that follow must do the
        // checking.
        if (!done()) {
            Thread.sleep(20)
            AppHost.idle()
        }
    }

    private fun paths(vararg files: File) = files.map { it.absolutePath }

    @Test
    fun recoveredMediaListsBothFoldersNewestFirstAndATapOpensThatRowsFiles() {
        AppHost.grantStorage()
        val recovered = AppHost.writeMedia(File(AppHost.app.filesDir, "RecoveredImages/IMG-1.jpg"))
        val saved = AppHost.storage("WhatsStatusDownloader/WhatsRecovered")
        // Modification times of 1000 and 5000 fix the order, with new.jpeg first.
        val older = AppHost.writeMedia(File(saved, "old.jpeg"), 1000)
        val newer = AppHost.writeMedia(File(saved, "new.jpeg"), 5000)
        val tab = open(1).tab<RecoveredMediaFragment>()
        assertFalse(tab.shown(R.id.layout_permission))
        assertFalse(tab.shown(R.id.no_images_recovered))
        val downloads = tab.list(R.id.recycler_downloads_media)
        // In this list the row's time view shows the file name.
        assertEquals("new.jpeg", downloads.getChildAt(0).findViewById<TextView>(R.id.txt_media_time).text.toString())

        // The second downloads row opens all download paths newest first, with position 1 and
        // is_media_download set, while a recovered row carries only its own folder and is_media.
        val fromDownloads = viewerFor(downloads.getChildAt(1))
        assertEquals(paths(newer, older), fromDownloads.getStringArrayListExtra("array"))
        assertEquals(1, fromDownloads.getIntExtra("position", -1))
        assertTrue(fromDownloads.getBooleanExtra("is_media_download", false))

        val fromRecovered = viewerFor(tab.list(R.id.recycler_media).getChildAt(0))
        assertEquals(paths(recovered), fromRecovered.getStringArrayListExtra("array"))
        assertTrue(fromRecovered.getBooleanExtra("is_media", false))
    }

    @Test
    fun recoveredMediaAsksForStorageShowsItsNoticeAndItsInfo() {
        val tab = open(1).tab<RecoveredMediaFragment>()
        // Without storage the permission layout shows; after granting, the allow button hides it
        // and, with nothing recovered, the empty notice shows.
        assertTrue(tab.shown(R.id.layout_permission))
        AppHost.grantStorage()
        tab.findViewById<View>(R.id.btn_allow_permission).performClick()
        assertFalse(tab.shown(R.id.layout_permission))
        assertTrue(tab.shown(R.id.no_images_recovered))

        tab.findViewById<View>(R.id.bn_info_image).performClick()
        // The info dialog's text begins with the auto-download hint, and close_info dismisses it.
        assertTrue(AppHost.dialogView<TextView>(R.id.info_text).text.startsWith("Please turn on auto download images"))
        AppHost.dialogView<View>(R.id.close_info).performClick()
        assertFalse(AppHost.dialog().isShowing)
    }

    @Test
    fun statusTabsListOnlyTheirOwnKindNewestFirst() {
        AppHost.grantStorage()
        val statuses = AppHost.storage("WhatsApp/Media/.Statuses")
        val older = AppHost.writeMedia(File(statuses, "a.jpg"), 1000)
        val newer = AppHost.writeMedia(File(statuses, "b.jpg"), 3000)
        val video = AppHost.writeMedia(File(statuses, "c.mp4"), 2000)
        val main = open(2)
        // The two status fragments are told apart by their isImage argument.
        val images = main.tab<StatusListFragment> { it.arguments!!.getBoolean("isImage") }
        val videos = main.tab<StatusListFragment> { !it.arguments!!.getBoolean("isImage") }
        // c.mp4, at 2000, falls between the two images in time but is listed only by the video
        // tab.
        waitFor { images.list(R.id.recycler_status).childCount == 2 && videos.list(R.id.recycler_status).childCount == 1 }
        assertEquals(2, images.list(R.id.recycler_status).adapter!!.itemCount)
        assertFalse(images.shown(R.id.sorry_icon_status))
        val imageViewer = viewerFor(images.list(R.id.recycler_status).getChildAt(0))
        assertEquals(paths(newer, older), imageViewer.getStringArrayListExtra("array"))
        assertTrue(imageViewer.getBooleanExtra("is_image", false))

        // Page 3 is the video tab, and switching to it lays out its rows before the play button is
        // read.
        main.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(3, false)
        AppHost.idle()
        assertEquals(1, videos.list(R.id.recycler_status).adapter!!.itemCount)
        assertTrue(videos.list(R.id.recycler_status).getChildAt(0).findViewById<View>(R.id.imageButtonPlay).visibility == View.VISIBLE)
        val videoViewer = viewerFor(videos.list(R.id.recycler_status).getChildAt(0))
        assertEquals(paths(video), videoViewer.getStringArrayListExtra("array"))
        assertFalse(videoViewer.getBooleanExtra("is_image", true))
    }

    @Test
    fun aListingChangesTheGridOnlyOnTheMainThread() {
        AppHost.grantStorage()
        val statuses = AppHost.storage("WhatsApp/Media/.Statuses")
        AppHost.writeMedia(File(statuses, "a.jpg"))
        val tab = open(2).supportFragmentManager.fragments.filterIsInstance<StatusListFragment>().first { it.arguments!!.getBoolean("isImage") }
        // The first listing must finish before the second file is written.
        waitFor { tab.view!!.list(R.id.recycler_status).adapter!!.itemCount == 1 }
        AppHost.writeMedia(File(statuses, "b.jpg"))
        // Its view made again, the tab lists its folder again.
        tab.parentFragmentManager.beginTransaction().detach(tab).commitNow()
        tab.parentFragmentManager.beginTransaction().attach(tab).commitNow()
        // After a 300 ms sleep the background listing has had time to finish, yet the count stays
        // 1 until idle runs the main-thread work, and then it becomes 2.
        Thread.sleep(300)
        assertEquals(1, tab.view!!.list(R.id.recycler_status).adapter!!.itemCount)
        AppHost.idle()
        assertEquals(2, tab.view!!.list(R.id.recycler_status).adapter!!.itemCount)
    }

    @Test
    fun rowsBoundAgainShowOnlyTheirNewFile() {
        val folder = AppHost.storage("WhatsStatusDownloader")
        // A video, an image, and c.jpeg holding text that cannot decode as a picture.
        val files = arrayListOf(AppHost.writeMedia(File(folder, "a.mp4")), AppHost.writeMedia(File(folder, "b.jpeg")), File(folder, "c.jpeg").apply { writeText("no picture") })
        val downloads = DownloadsAdapter(AppHost.app, files, ArrayList(paths(*files.toTypedArray())), object : DownloadsAdapter.NoItemListener { override fun onEmpty() {} })
        val row = downloads.onCreateViewHolder(FrameLayout(AppHost.app), 0)
        // One holder is bound to positions 0, 1 and then 0 again. The image hides the play button,
        // and returning to the video must not keep the image's drawable.
        downloads.onBindViewHolder(row, 0)
        downloads.onBindViewHolder(row, 1)
        assertEquals(View.GONE, row.playButton.visibility)
        downloads.onBindViewHolder(row, 0)
        assertNull(row.statusImage.drawable)

        val recovered = MediaAdapter(AppHost.app, files)
        val media = recovered.createHolder(FrameLayout(AppHost.app), 0)
        // The MediaAdapter holder moves from b.jpeg to c.jpeg; the name updates, and the
        // undecodable file leaves no drawable behind.
        recovered.bindViewHolder(media, 1)
        recovered.bindViewHolder(media, 2)
        assertEquals("c.jpeg", media.nameView.text.toString())
        assertNull(media.imageView.drawable)
    }

    @Test
    fun anEmptyStatusTabShowsItsNotice() {
        AppHost.grantStorage()
        val tab = open(2).tab<StatusListFragment> { it.arguments!!.getBoolean("isImage") }
        // With storage granted but no statuses, the image tab ends up on its empty notice.
        waitFor { tab.shown(R.id.sorry_icon_status) }
        assertTrue(tab.shown(R.id.sorry_icon_status))
    }

    @Test
    fun downloadsListNewestFirstShareAndDeleteUntilTheNoticeShows() {
        AppHost.grantStorage()
        val folder = AppHost.storage("WhatsStatusDownloader")
        val older = AppHost.writeMedia(File(folder, "old.jpeg"), 1000)
        val newer = AppHost.writeMedia(File(folder, "new.mp4"), 2000)
        val tab = open(4).tab<DownloadsFragment>()
        val list = tab.list(R.id.recycler_downloads)
        assertFalse(tab.shown(R.id.sorry_icon))
        // The thumbnail in the first row opens the viewer with both paths, newest first.
        assertEquals(paths(newer, older), viewerFor(list.getChildAt(0).findViewById(R.id.imageView_status)).getStringArrayListExtra("array"))

        // Share and send in a row both carry the stream URI of new.mp4, and send is addressed to
        // com.whatsapp.
        val stream = AppHost.shared("WhatsStatusDownloader/new.mp4")
        list.getChildAt(0).findViewById<View>(R.id.share_saved).performClick()
        val shared = AppHost.chosen(AppHost.nextStarted()!!)
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(stream, shared.getParcelableExtra(Intent.EXTRA_STREAM))
        list.getChildAt(0).findViewById<View>(R.id.sher_whsts_saved).performClick()
        val sent = AppHost.chosen(AppHost.nextStarted()!!)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals(stream, sent.getParcelableExtra(Intent.EXTRA_STREAM))

        // Deleting the first row twice removes new.mp4 and then old.jpeg, and the notice shows
        // only once the list is empty.
        list.getChildAt(0).findViewById<View>(R.id.deleted_saved).performClick()
        AppHost.idle()
        assertFalse(newer.exists())
        assertEquals(1, list.adapter!!.itemCount)
        assertFalse(tab.shown(R.id.sorry_icon))
        list.getChildAt(0).findViewById<View>(R.id.deleted_saved).performClick()
        AppHost.idle()
        assertFalse(older.exists())
        assertTrue(tab.shown(R.id.sorry_icon))
    }
}
