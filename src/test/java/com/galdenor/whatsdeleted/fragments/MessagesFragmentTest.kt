/*
 * Feeds WhatsApp notifications directly into a NotificationListenerExampleService built under
 * Robolectric, with each post stamped one time unit after the last. It then checks what the
 * Messages tab of MainActivity shows. One test follows a conversation row into ViewActivity, where
 * a kept message shows its text and a deleted one shows only the deleted marker. The other
 * long-presses a row to select it, then taps it to delete that conversation.
 */
package com.galdenor.whatsdeleted.fragments

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.activity.MainActivity
import com.galdenor.whatsdeleted.activity.ViewActivity
import com.galdenor.whatsdeleted.database.MessageDatabase
import com.galdenor.whatsdeleted.notification.NotificationListenerExampleService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesFragmentTest {

    /**
     * Built lazily, so a test can start MainActivity before the service exists.
     */
    private val service by lazy { Robolectric.buildService(NotificationListenerExampleService::class.java).create().get() }
    /**
     * Every post gets its own time, starting at 1000, because messages that share a time are
     * dropped.
     */
    private var time = 1000L

    private fun post(title: String, text: String) =
        service.onNotificationPosted(AppHost.notification("com.whatsapp", title, text, time++))

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recycler_messages)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun aKeptMessageShowsAsAConversationThatOpensItsMessages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_messages).visibility)
        // Posted while the activity is already up, so the list is read only after idle.
        post("Ann", "hello")
        post("Ann", "This message was deleted")
        AppHost.idle()
        val row = list(main).getChildAt(0)
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_messages).visibility)
        assertEquals("Ann", text(row, R.id.textViewName))
        // The letter view shows the name's first letter, and the count text is exactly "2 messages
        // - ".
        assertEquals("A", text(row, R.id.letterText))
        assertEquals("2 messages - ", text(row, R.id.textNumberOfmsgs))

        AppHost.tap(row, false)
        val opened = AppHost.nextStarted()!!
        assertEquals(ViewActivity::class.java.name, opened.component!!.className)
        assertEquals("Ann", opened.getStringExtra("NAME"))
        val conversation = Robolectric.buildActivity(ViewActivity::class.java, opened).setup().get()
        assertEquals("Ann", conversation.supportActionBar!!.title)
        val messages = conversation.findViewById<RecyclerView>(R.id.recycler_chats)
        assertEquals(2, messages.childCount)
        assertEquals("hello", text(messages.getChildAt(0), R.id.message_text))
        // The kept message hides the deleted marker, while the deleted one hides its bubble and
        // shows only the marker.
        assertEquals(View.GONE, messages.getChildAt(0).findViewById<View>(R.id.text_deleted).visibility)
        assertEquals(View.GONE, messages.getChildAt(1).findViewById<View>(R.id.bubble_layout).visibility)
        assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById<View>(R.id.text_deleted).visibility)
    }

    @Test
    fun aLongPressSelectsAConversationAndATapDeletesIt() {
        post("Ann", "hi")
        post("Bob", "yo")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.idle()
        // true gives the long press: Ann's row, which is first, is coloured with select_multi_bg,
        // shows its delete button and starts no screen.
        AppHost.tap(list(main).getChildAt(0), true)
        val selected = list(main).getChildAt(0)
        assertEquals(View.VISIBLE, selected.findViewById<View>(R.id.delete_button).visibility)
        assertEquals(main.getColor(R.color.select_multi_bg), (selected.findViewById<View>(R.id.homeChatsLayout).background as ColorDrawable).color)
        assertEquals(null, AppHost.nextStarted())

        // A plain tap on the selected row deletes Ann instead of opening her conversation, and the
        // checks follow idling 1000.
        AppHost.tap(selected, false)
        AppHost.idle(1000)
        assertEquals(listOf("Bob"), MessageDatabase(main).open().users.map { it.name })
        assertEquals(1, list(main).adapter!!.itemCount)
        assertEquals("Bob", text(list(main).getChildAt(0), R.id.textViewName))
        assertEquals(null, AppHost.nextStarted())
    }
}
