/*
 * Builds a fresh NotificationListenerExampleService before each test and posts notifications to it
 * through AppHost.notification, using WhatsApp's package by default and an increasing time. The
 * tests check how sender titles are cleaned up before storage, and which texts and packages are
 * skipped. They check the galdenor.com.whatsdelete broadcast sent for each WhatsApp notification,
 * and the alert with id 0 raised for a deleted message along with the intents its content intent
 * carries. They also check the copying and recovery of photos, and the foreground and sticky
 * restart behaviour.
 */
package com.galdenor.whatsdeleted.notification

import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.activity.MainActivity
import com.galdenor.whatsdeleted.activity.ViewActivity
import com.galdenor.whatsdeleted.database.MessageDatabase
import com.galdenor.whatsdeleted.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationListenerExampleServiceTest {

    private lateinit var service: NotificationListenerExampleService
    private var time = 1000L

    @Before
    fun create() {
        service = Robolectric.buildService(NotificationListenerExampleService::class.java).create().get()
    }

    private fun post(title: String?, text: String?, pkg: String = "com.whatsapp") =
        service.onNotificationPosted(AppHost.notification(pkg, title, text, time++))

    private fun database() = MessageDatabase(AppHost.app).open()

    /**
     * Counts only broadcasts with this action, so other broadcasts from the app do not change the
     * count.
     */
    private fun broadcasts() = shadowOf(AppHost.app).broadcastIntents.count { it.action == "galdenor.com.whatsdelete" }

    /**
     * The notification posted with id 0, or null when none has been posted.
     */
    private fun alert(): Notification? =
        shadowOf(AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(0)

    /**
     * The intents saved in the alert's PendingIntent, in the order they were given.
     */
    private fun alertIntents(): Array<Intent> = shadowOf(alert()!!.contentIntent).savedIntents

    @Test
    fun storesEachWhatsAppMessageUnderItsCleanedUpSenderName() {
        // Titles are cleaned up as follows: "A @ B" becomes B, "Ann (3) Lee" becomes Ann Lee,
        // "Bob: hi" becomes Bob, and "Don't?" becomes Dont.
        post("A @ B", "one")
        post("Ann (3) Lee", "two")
        post("Bob: hi", "three")
        post("Don't?", "four")
        val users = database().users
        assertEquals(listOf("B", "Ann Lee", "Bob", "Dont"), users.map { it.name })
        assertEquals("two", database().getMessagesByName(users[1].id).single().message)
        assertEquals(4, broadcasts())
    }

    @Test
    fun skipsSummariesWhatsAppTitlesAndEmptyTextsButBroadcastsForEachWhatsAppNotification() {
        // None of these five is stored; the four from com.whatsapp broadcast anyway, and the
        // org.telegram.messenger post does not.
        post("Ann", "3 new messages")
        post("Ann", "5 messages from 2 chats")
        post("WhatsApp", "Checking for new messages")
        post("Ann", "")
        post("Ann", "hi", "org.telegram.messenger")
        assertTrue(database().users.isEmpty())
        assertEquals(4, broadcasts())
    }

    @Test
    fun aDeletedMessageRaisesAnAlertThatOpensThatConversation() {
        post("Ann", "hi")
        post("Ann", "This message was deleted")
        assertEquals("Deleted message detected from Ann", alert()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Two saved intents: MainActivity first, then ViewActivity with the user's id as KEYID and
        // the name as NAME.
        val (back, result) = alertIntents()
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals(ViewActivity::class.java.name, result.component!!.className)
        assertEquals(database().users.single().id, result.getStringExtra("KEYID"))
        assertEquals("Ann", result.getStringExtra("NAME"))
    }

    @Test
    fun noAlertWhenAppNotificationsAreOff() {
        PrefsHelper(AppHost.app).putBoolean("app_not", false)
        // With app_not false, the deleted message is still stored but no alert is posted.
        post("Ann", "This message was deleted")
        assertNull(alert())
        assertEquals(1, database().users.size)
    }

    @Test
    fun aPhotoIsCopiedAndRecoveredOnceItsOriginalIsDeleted() {
        AppHost.grantStorage()
        val images = AppHost.storage("WhatsApp/Media/WhatsApp Images")
        // Both images are written with the current time, and the photo post copies both into the
        // service's Images folder; list is null because RecoveredImages does not exist yet.
        val first = AppHost.writeMedia(File(images, "IMG-1.jpg"), System.currentTimeMillis())
        AppHost.writeMedia(File(images, "IMG-2.jpg"), System.currentTimeMillis())
        post("Ann", "\uD83D\uDCF7 Photo")
        assertEquals(setOf("IMG-1.jpg", "IMG-2.jpg"), File(service.filesDir, "Images").list()!!.toSet())
        assertNull(File(service.filesDir, "RecoveredImages").list())

        // After IMG-1.jpg is deleted from the WhatsApp folder, the deletion notice moves only that
        // copy into RecoveredImages. Its alert opens MainActivity on page 1, the recovered media
        // tab.
        first.delete()
        post("Ann", "This message was deleted")
        assertEquals(listOf("IMG-1.jpg"), File(service.filesDir, "RecoveredImages").list()!!.toList())
        assertEquals("Deleted \uD83D\uDCF7 Photo detected from Ann", alert()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val result = alertIntents()[1]
        assertEquals(MainActivity::class.java.name, result.component!!.className)
        assertEquals(1, result.getIntExtra("page", 0))
    }

    @Test
    fun runsInTheForegroundAndIsStartedAgainAfterItsTaskIsRemoved() {
        // startCommand puts the service in the foreground with a WhatsDelete Running notification.
        val running = Robolectric.buildService(NotificationListenerExampleService::class.java, Intent()).create().startCommand(0, 1).get()
        val foreground = shadowOf(running).lastForegroundNotification
        assertEquals("WhatsDelete Running", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The system starts a sticky service again with no intent.
        assertEquals(Service.START_STICKY, running.onStartCommand(null, 0, 2))
        // Removing the task starts the service again, which appears after idle.
        running.onTaskRemoved(null)
        AppHost.idle()
        assertEquals(NotificationListenerExampleService::class.java.name, shadowOf(AppHost.app).nextStartedService.component!!.className)
    }
}
