package com.galdenor.whatsdeleted.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.adapter.TabPagerAdapter
import com.galdenor.whatsdeleted.notification.NotificationListenerExampleService

/**
 * The five tabs. The intent extra "page" picks the one shown first; the alert for a recovered
 * photo sends 1, Recovered Media.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewPager>(R.id.viewpager)
        pager.adapter = TabPagerAdapter(supportFragmentManager)
        pager.currentItem = intent.getIntExtra("page", 0)
        // onStartCommand puts the listener service in the foreground with its notification.
        startService(Intent(this, NotificationListenerExampleService::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        return true
    }
}
