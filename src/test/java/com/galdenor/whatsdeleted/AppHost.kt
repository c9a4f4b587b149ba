package com.galdenor.whatsdeleted

import android.Manifest
import android.app.Dialog
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import com.galdenor.whatsdeleted.notification.NotificationListenerExampleService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The host's part in the tests and the start command: what Android or the user does around the app. */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // The user turns on notification access for the app in the system settings.
    @JvmStatic
    fun grantAccess() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListenerExampleService::class.java).flattenToString())
    }

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun storage(path: String) = File(Environment.getExternalStorageDirectory(), path)

    // The content Uri that the app's FileProvider gives a file of the shared storage. The provider
    // keeps the storage folder it first saw, and each test has a folder of its own.
    fun shared(path: String): Uri {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        return Uri.parse("content://com.galdenor.whatsdeleted.provider/external/$path")
    }

    // A small real image (or, for .mp4, a few bytes) with the given modification time.
    fun writeMedia(file: File, modified: Long = 1000): File {
        file.parentFile!!.mkdirs()
        if (file.name.endsWith(".mp4")) file.writeBytes(byteArrayOf(0, 0, 0, 24))
        else file.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.setLastModified(modified)
        return file
    }

    fun notification(pkg: String, title: String?, text: String?, time: Long): StatusBarNotification {
        val notification = Notification()
        notification.extras.putString(Notification.EXTRA_TITLE, title)
        notification.extras.putString(Notification.EXTRA_TEXT, text)
        return StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, time)
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    // The intent that a chooser offers, or the intent itself.
    fun chosen(intent: Intent): Intent = intent.getParcelableExtra(Intent.EXTRA_INTENT) ?: intent

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun <T : View> dialogView(id: Int): T = dialog().window!!.decorView.findViewById(id)

    // A finger on the view's centre, lifted at once or after a second (a long press).
    @JvmStatic
    fun tap(view: View, longPress: Boolean) {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        touch(view.rootView, location[0] + view.width / 2f, location[1] + view.height / 2f, longPress)
    }

    // A finger on the point x, y of the window whose root view is given.
    @JvmStatic
    fun touch(root: View, x: Float, y: Float, longPress: Boolean) {
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(if (longPress) 1000 else 50)
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }
}
