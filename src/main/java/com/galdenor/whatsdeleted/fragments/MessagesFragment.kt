/*
 * Lists the users that have stored messages and keeps that list in step with the database. The
 * users list and selectedIds are shared with ChatAdapter, so every change here is followed by a
 * notify call on the same lists. The database is opened in onCreateView and closed in
 * onDestroyView, and the receiver is registered in onResume and removed in onPause, so loadUsers
 * only runs while the database and view exist.
 */
package com.galdenor.whatsdeleted.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.activity.ViewActivity
import com.galdenor.whatsdeleted.adapter.ChatAdapter
import com.galdenor.whatsdeleted.database.MessageDatabase
import com.galdenor.whatsdeleted.model.DeletedItem
import com.galdenor.whatsdeleted.utils.OnItemClickListener
import com.galdenor.whatsdeleted.utils.RecyclerItemTouchListener

/**
 * The conversations. A tap opens one; a long press selects a row, and a tap on a selected row
 * deletes that conversation. The list reloads on resume and on the service's broadcast.
 */
class MessagesFragment : Fragment() {

    private val users = ArrayList<DeletedItem>()
    /**
     * Ids of rows picked by a long press. Each id is held at most once, and a tap on that row
     * removes it while deleting the user.
     */
    private val selectedIds = ArrayList<String>()
    private lateinit var database: MessageDatabase
    private var adapter: ChatAdapter? = null

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadUsers()
        }
    }

    companion object {
        fun newInstance() = MessagesFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)
        database = MessageDatabase(context!!).open()
        adapter = ChatAdapter(context!!, users, selectedIds)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_messages)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addOnItemTouchListener(RecyclerItemTouchListener(context!!, recyclerView, object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val user = users[position]
                // remove returns true only when the id was selected, so a tap on a selected row
                // deletes it and a tap on any other row opens it.
                if (selectedIds.remove(user.id)) {
                    database.deleteUser(user.id)
                    // The row leaves the shared list before notifyItemRemoved, so the adapter sees
                    // the new size. showNotice then shows the empty notice once the last row is
                    // gone.
                    users.removeAt(position)
                    adapter!!.notifyItemRemoved(position)
                    showNotice()
                } else {
                    val intent = Intent(context, ViewActivity::class.java)
                    intent.putExtra("KEYID", user.id)
                    intent.putExtra("NAME", user.name)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            }

            override fun onItemLongClick(view: View, position: Int) {
                if (!selectedIds.contains(users[position].id)) selectedIds.add(users[position].id)
                adapter!!.notifyItemChanged(position)
            }
        }))
        return view
    }

    override fun onResume() {
        super.onResume()
        loadUsers()
        // Only a broadcast with exactly this action reaches messageReceiver and reloads the list.
        context!!.registerReceiver(messageReceiver, IntentFilter("galdenor.com.whatsdelete"))
    }

    override fun onPause() {
        // Pairs with the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context!!.unregisterReceiver(messageReceiver)
        super.onPause()
    }

    override fun onDestroyView() {
        database.close()
        super.onDestroyView()
    }

    private fun loadUsers() {
        // A full reload: clearing first leaves no doubled rows. For example, 3 shown users and 4
        // from getUsers give 4 rows, not 7.
        users.clear()
        users.addAll(database.getUsers())
        adapter!!.notifyDataSetChanged()
        showNotice()
    }

    private fun showNotice() {
        // Needs the fragment's view, which exists from onCreateView until onDestroyView.
        view!!.findViewById<View>(R.id.no_messages).visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
    }
}
