/*
 * Drives ImageViewActivity under Robolectric with native graphics. Each test starts it through
 * viewer, with an intent that carries the list of absolute paths, position 0 and any boolean
 * flags, and then presses its floating buttons through tap. The tests check that download writes a
 * byte-identical copy into a storage folder under a name of eight digits, an underscore, six
 * digits and the ending. They check that the flags is_image, is_media and from_download change
 * which view or button shows and where the copy goes. They also check that delete removes the file
 * and closes the screen, and that share and send carry the stream of the page on screen.
 */
package com.galdenor.whatsdeleted.activity

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.VideoView
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.utils.CustomViewPager
import com.galdenor.whatsdeleted.utils.PrefsHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageViewActivityTest {

    /**
     * A getter rather than a stored value, so AppHost looks the folder up each time a test uses
     * it.
     */
    private val statuses get() = AppHost.storage("WhatsApp/Media/.Statuses")

    /**
     * Each flag is a pair of an extra name and a boolean, for example "is_image" to false, and is
     * put on the intent after the array and position extras.
     */
    private fun viewer(files: List<File>, vararg flags: Pair<String, Boolean>): ImageViewActivity {
        val intent = Intent(AppHost.app, ImageViewActivity::class.java)
            .putExtra("array", ArrayList(files.map { it.absolutePath }))
            .putExtra("position", 0)
        flags.forEach { intent.putExtra(it.first, it.second) }
        // setup takes the activity through create, start and resume before idle runs, so the views
        // the tests read already exist.
        val activity = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
        AppHost.idle()
        return activity
    }

    private fun ImageViewActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        AppHost.idle()
    }

    // The only file in the folder with that ending, named by the sdf pattern.
    private fun savedIn(folder: String, ending: String): File {
        // listFiles is null when the folder is missing and !! fails then, while single fails on
        // zero or several matches, so each folder and ending must hold exactly one saved copy.
        val saved = AppHost.storage(folder).listFiles { file -> file.name.endsWith(ending) }!!.single()
        // In the Kotlin string, \\$ending becomes a backslash followed by the ending, so the dot
        // in .jpeg is escaped in the regex; the file name is the assertion message, so a failure
        // shows it.
        assertTrue(saved.name, saved.name.matches(Regex("\\d{8}_\\d{6}\\$ending")))
        return saved
    }

    @Test
    fun downloadSavesADatedCopyOfAnImageOrAVideo() {
        AppHost.grantStorage()
        val image = AppHost.writeMedia(File(statuses, "a.jpg"))
        viewer(listOf(image)).tap(R.id.fab_download)
        // A .jpg source is saved with the .jpeg ending, while the video keeps .mp4.
        assertArrayEquals(image.readBytes(), savedIn("WhatsStatusDownloader", ".jpeg").readBytes())

        val video = AppHost.writeMedia(File(statuses, "b.mp4"))
        // With is_image set to false the screen shows its video view, and this is checked before
        // the download.
        val videoViewer = viewer(listOf(video), "is_image" to false)
        assertEquals(View.VISIBLE, videoViewer.findViewById<VideoView>(R.id.video_media).visibility)
        videoViewer.tap(R.id.fab_download)
        assertArrayEquals(video.readBytes(), savedIn("WhatsStatusDownloader", ".mp4").readBytes())
    }

    @Test
    fun downloadOfRecoveredMediaGoesIntoWhatsRecovered() {
        AppHost.grantStorage()
        val image = AppHost.writeMedia(File(AppHost.app.filesDir, "RecoveredImages/IMG-1.jpg"))
        val activity = viewer(listOf(image), "is_media" to true)
        // With is_media the share button is hidden, and the copy lands in the WhatsRecovered
        // subfolder.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fab_share).visibility)
        activity.tap(R.id.fab_download)
        savedIn("WhatsStatusDownloader/WhatsRecovered", ".jpeg")
    }

    @Test
    fun downloadWithoutStoragePermissionAsksForItAndWritesNothing() {
        val activity = viewer(listOf(AppHost.writeMedia(File(statuses, "a.jpg"))))
        activity.tap(R.id.fab_download)
        // Without grantStorage the tap only records a permission request, and the download folder
        // is never created.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertFalse(AppHost.storage("WhatsStatusDownloader").exists())
    }

    @Test
    fun deleteRemovesTheFileShownAndClosesTheScreen() {
        AppHost.grantStorage()
        val image = AppHost.writeMedia(File(statuses, "a.jpg"))
        val activity = viewer(listOf(image))
        activity.tap(R.id.fab_delete)
        assertFalse(image.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareAndSendToWhatsAppActOnThePageShown() {
        val first = AppHost.writeMedia(File(statuses, "a.jpg"))
        val second = AppHost.writeMedia(File(statuses, "b.mp4"))
        // from_download hides the download button.
        val activity = viewer(listOf(first, second), "from_download" to true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fab_download).visibility)
        // Page 1 is selected without smooth scrolling, then its fragment is found by its path
        // argument and must show its video view.
        activity.findViewById<CustomViewPager>(R.id.vpager_image).setCurrentItem(1, false)
        AppHost.idle()
        val page = activity.supportFragmentManager.fragments.single { it.arguments!!.getString("path") == second.absolutePath }
        assertEquals(View.VISIBLE, page.view!!.findViewById<View>(R.id.video_media).visibility)

        // The stream URI is taken before the taps so it can be compared with what share and send
        // put in their intents, and its content reads back as the bytes of b.mp4.
        val stream = AppHost.shared("WhatsApp/Media/.Statuses/b.mp4")
        activity.tap(R.id.fab_share)
        val shared = AppHost.chosen(AppHost.nextStarted()!!)
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(stream, shared.getParcelableExtra(Intent.EXTRA_STREAM))
        assertArrayEquals(second.readBytes(), AppHost.app.contentResolver.openInputStream(stream)!!.readBytes())
        // Send carries the same stream as share but is addressed to the com.whatsapp package.
        activity.tap(R.id.fab_set_status)
        val sent = AppHost.chosen(AppHost.nextStarted()!!)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals(stream, sent.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun theBannerShowsUnlessTheProFlagIsSet() {
        val image = AppHost.writeMedia(File(statuses, "a.jpg"))
        assertEquals(View.VISIBLE, viewer(listOf(image)).findViewById<View>(R.id.banner_img_view).visibility)
        // Only the viewer built after isPRo is stored, spelled exactly like this, hides the
        // banner.
        PrefsHelper(AppHost.app).putBoolean("isPRo", true)
        assertEquals(View.GONE, viewer(listOf(image)).findViewById<View>(R.id.banner_img_view).visibility)
    }
}
