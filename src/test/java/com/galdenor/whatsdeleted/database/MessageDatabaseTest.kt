/*
 * Feeds MessageDatabase.saveUser seven rows and checks what is kept. Bob's row shares time "1"
 * with Ann's and is dropped. HI at time 2 is dropped as a repeat of hi, while hi at time 4 is kept
 * after ok. The backup and missed-call senders never appear. deleteUser then removes one user and
 * all of her messages.
 */
package com.galdenor.whatsdeleted.database

import com.galdenor.whatsdeleted.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDatabaseTest {

    @Test
    fun keepsOneMessageATimeDropsRepeatsAndHidesBackupAndMissedCallSenders() {
        val database = MessageDatabase(AppHost.app).open()
        database.saveUser("Ann", "1", "hi")
        database.saveUser("Bob", "1", "same time as Ann's")
        database.saveUser("Ann", "2", "HI")
        database.saveUser("Ann", "3", "ok")
        database.saveUser("Ann", "4", "hi")
        database.saveUser("Backup in progress", "5", "50%")
        database.saveUser("Missed voice call", "6", "from Ann")
        val ann = database.users.single()
        assertEquals("Ann", ann.name)
        // count is the string "4" here, the time value of her last kept message.
        assertEquals("4", ann.count)
        assertEquals(listOf("hi", "ok", "hi"), database.getMessagesByName(ann.id).map { it.message })
        assertEquals(ann.id.toInt(), database.getUserIdByName("Ann"))
        assertEquals(1, database.deleteUser(ann.id))
        assertEquals(0, database.countMessages(ann.id))
    }
}
