/*
 * Exercises SettingsActivity through one lazily built controller per test. click presses a view in
 * the activity or, with inDialog, in the dialog that AppHost reports, and then calls idle. The
 * tests cover the notification-access checkbox and the app_not checkbox. They also cover clearing
 * the message database through a yes-or-no dialog, the rate, invite and privacy links, the ad
 * consent dialog that writes user_consent, and the ad views hidden under isPRo.
 */
package com.galdenor.whatsdeleted.activity

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.database.MessageDatabase
import com.galdenor.whatsdeleted.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * lazy builds the activity on first use, and JUnit creates a new test instance for each test,
     * so every test gets its own activity.
     */
    private val controller by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup() }
    private val settings get() = controller.get()
    private val prefs get() = PrefsHelper(AppHost.app)

    private fun click(id: Int, inDialog: Boolean = false) {
        (if (inDialog) AppHost.dialogView(id) else settings.findViewById<View>(id)).performClick()
        AppHost.idle()
    }

    @Test
    fun theNotificationCheckboxShowsAccessAndOpensTheSystemScreen() {
        val checkBox = settings.findViewById<CheckBox>(R.id.check_box_noti)
        assertFalse(checkBox.isChecked)
        click(R.id.check_box_noti)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", AppHost.nextStarted()!!.action)
        // Access granted after the first resume shows up only once the activity pauses and resumes
        // again, so the checkbox is not updated without a new resume.
        AppHost.grantAccess()
        controller.pause().resume()
        assertTrue(checkBox.isChecked)
    }

    @Test
    fun theAppNotificationsCheckboxStoresAppNot() {
        // app_not starts checked when nothing is stored, and one click stores false; the default
        // of true means the check passes only if false was written.
        assertTrue(settings.findViewById<CheckBox>(R.id.check_box_app_not).isChecked)
        click(R.id.check_box_app_not)
        assertFalse(prefs.getBoolean("app_not", true))
    }

    @Test
    fun clearMessagesEmptiesTheDatabaseOnYesOnly() {
        val database = MessageDatabase(AppHost.app).open()
        database.saveUser("Ann", "1", "hi")
        // No leaves the one saved user in place, while Yes empties the users and closes the
        // dialog.
        click(R.id.clearmsgs_layout)
        click(R.id.btn_no, inDialog = true)
        assertEquals(1, database.users.size)
        click(R.id.clearmsgs_layout)
        click(R.id.btn_yes, inDialog = true)
        assertTrue(database.users.isEmpty())
        assertFalse(AppHost.dialog().isShowing)
    }

    @Test
    fun rateInviteAndPrivacyOpenTheirScreens() {
        click(R.id.layout_rate)
        assertEquals("market://details?id=com.galdenor.whatsdeleted", AppHost.nextStarted()!!.dataString)
        click(R.id.layout_invite)
        // The invite text is the share_msg string followed directly by the package name, with no
        // separator.
        assertEquals(settings.getString(R.string.share_msg) + "com.galdenor.whatsdeleted",
            AppHost.chosen(AppHost.nextStarted()!!).getStringExtra(Intent.EXTRA_TEXT))
        click(R.id.layout_privacy_policy)
        assertEquals(PrivacyActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }

    @Test
    fun theAdsConsentDialogStoresTheAnswer() {
        click(R.id.layout_advert_policy)
        // The same dialog stores true for yes and false for no, and each check reads with the
        // opposite default so a missing write fails.
        click(R.id.btn_yes_conc, inDialog = true)
        assertTrue(prefs.getBoolean("user_consent", false))
        click(R.id.layout_advert_policy)
        click(R.id.btn_no_conc, inDialog = true)
        assertFalse(prefs.getBoolean("user_consent", true))
    }

    @Test
    fun theAdsShowUnlessTheProFlagIsSet() {
        click(R.id.clearmsgs_layout)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.adViewSettingsStart).visibility)
        // The clear-messages dialog has its own view with the id adViewSettingsStart, which is
        // checked alongside the activity's.
        assertEquals(View.VISIBLE, AppHost.dialogView<View>(R.id.adViewSettingsStart).visibility)
        prefs.putBoolean("isPRo", true)
        // A new activity is built after setting isPRo, because the lazily built one was created
        // before the flag existed.
        val pro = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        pro.findViewById<View>(R.id.clearmsgs_layout).performClick()
        assertEquals(View.GONE, pro.findViewById<View>(R.id.adViewSettingsStart).visibility)
        assertEquals(View.GONE, AppHost.dialogView<View>(R.id.adViewSettingsStart).visibility)
    }
}
