/*
 * Shows one sender's stored messages, read once from MessageDatabase when the screen is created,
 * in a vertical list, and leaves through the right_in/right_out animation pair from both the up
 * arrow and Back.
 */
package com.galdenor.whatsdeleted.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.adapter.MessageAdapter
import com.galdenor.whatsdeleted.database.MessageDatabase

/**
 * One sender's messages. "KEYID" is the sender's user id and "NAME" the title.
 */
class ViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        supportActionBar!!.title = intent.getStringExtra("NAME")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The database is open only for this one read, and the list is not reloaded while the
        // screen stays open.
        val database = MessageDatabase(this).open()
        val messages = database.getMessagesByName(intent.getStringExtra("KEYID"))
        database.close()
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_chats)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = MessageAdapter(this, messages)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            overridePendingTransition(R.anim.right_in, R.anim.right_out)
        }
        // True for every item, so no menu item is passed on to other handlers.
        return true
    }

    override fun onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so Back slides out the same way as
        // the up arrow.
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
        super.onBackPressed()
    }
}
