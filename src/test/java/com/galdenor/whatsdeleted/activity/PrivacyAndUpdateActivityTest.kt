/*
 * Covers two small screens. PrivacyActivity loads policy.html from the app's assets into its
 * WebView under the title Privacy Policy, and it finishes on either the home button or back.
 * UpdateActivity opens the store page for this package; on remind me later it starts MainActivity,
 * finishes and stores a non-empty update_time.
 */
package com.galdenor.whatsdeleted.activity

import android.view.View
import android.webkit.WebView
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class PrivacyAndUpdateActivityTest {

    @Test
    fun privacyPolicyShowsThePolicyPageAndUpOrBackCloseIt() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertEquals("Privacy Policy", privacy.supportActionBar!!.title.toString())
        val page = privacy.findViewById<WebView>(R.id.privacy_web_view)
        assertEquals("file:///android_asset/policy.html", shadowOf(page).lastLoadedUrl)
        // The asset is read as well, so the test also fails if the bundled file loses its heading.
        assertTrue(privacy.assets.open("policy.html").reader().readText().contains("Privacy Policy"))
        privacy.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(privacy.isFinishing)

        // A second instance is built because the first one is already finishing.
        val other = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun updateOpensTheStoreAndRemindMeLaterGoesOnToMain() {
        val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        update.findViewById<View>(R.id.update_button).performClick()
        assertEquals("market://details?id=com.galdenor.whatsdeleted", AppHost.nextStarted()!!.dataString)
        update.findViewById<View>(R.id.remind_me_later).performClick()
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        assertTrue(update.isFinishing)
        AppHost.idle()
        // The preference is read after idle with an empty default, so a missing key fails just as
        // an empty value does.
        assertTrue(AppHost.app.getSharedPreferences("whatsdeleted_prefs", 0).getString("update_time", "")!!.isNotEmpty())
    }
}
