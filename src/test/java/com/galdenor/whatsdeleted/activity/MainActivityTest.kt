/*
 * Starts MainActivity with the page extra set to 1 and checks, in one pass, several things. The
 * five tab titles appear in order. The pager opens on that page with a resumed
 * RecoveredMediaFragment. NotificationListenerExampleService has been started. Menu item 0 opens
 * SettingsActivity.
 */
package com.galdenor.whatsdeleted.activity

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.fragments.RecoveredMediaFragment
import com.galdenor.whatsdeleted.notification.NotificationListenerExampleService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsFiveTabsOpensThePageAskedForStartsTheServiceAndReachesSettings() {
        val intent = Intent(AppHost.app, MainActivity::class.java).putExtra("page", 1)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(listOf("Messages", "Recovered Media", "Status-Image", "Status-Video", "Downloads"),
            (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        // The page extra of 1 selects the second tab, Recovered Media, and its fragment must also
        // have reached the resumed state.
        assertEquals(1, pager.currentItem)
        assertTrue(main.supportFragmentManager.fragments.any { it is RecoveredMediaFragment && it.isResumed })
        // nextStartedService takes the next service start that Robolectric recorded for the app,
        // so the activity must start this service during setup.
        assertEquals(NotificationListenerExampleService::class.java.name, shadowOf(AppHost.app).nextStartedService.component!!.className)

        // Menu item 0 is the settings entry, and AppHost reports the screen it started.
        shadowOf(main).clickMenuItem(0)
        assertEquals(SettingsActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }
}
