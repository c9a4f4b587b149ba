/*
 * Starts SplashScreenActivity and answers its AlertDialogs to follow each branch. Exit on the
 * background dialog closes the screen and stores isForeground false. Allow stores true and then
 * either asks for notification access, whose yes opens the system listener settings, or starts
 * MainActivity when access is already granted. With isForeground stored and access granted, no
 * dialog appears: MainActivity starts after a delay and app_open_count goes up by one.
 */
package com.galdenor.whatsdeleted.activity

import android.app.AlertDialog
import android.content.DialogInterface
import com.galdenor.whatsdeleted.AppHost
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    /**
     * The cast fails unless the latest dialog is a platform AlertDialog.
     */
    private fun latestDialog() = AppHost.dialog() as AlertDialog

    @Test
    fun firstStartAsksToRunInBackgroundAndExitClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals("Let App Always Run in Background", shadowOf(latestDialog()).title)
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        assertTrue(splash.isFinishing)
        // With a default of true, this passes only if false was actually written.
        assertFalse(PrefsHelper(splash).getBoolean("isForeground", true))
    }

    @Test
    fun allowWithoutAccessAsksForNotificationAccessWhoseYesOpensTheSystemScreen() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(PrefsHelper(splash).getBoolean("isForeground", false))
        val accessDialog = latestDialog()
        assertEquals(splash.getString(R.string.notification_listener_service_explanation), shadowOf(accessDialog).message)
        accessDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", AppHost.nextStarted()!!.action)
    }

    @Test
    fun allowWithAccessAlreadyOnGoesOnToMain() {
        AppHost.grantAccess()
        Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling 700 covers the delay measured in the last test, where nothing has started at 500
        // and MainActivity has started at 700.
        AppHost.idle(700)
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }

    @Test
    fun withConsentAndAccessMainOpensAfterTheDelayAndTheOpenIsCounted() {
        val prefs = PrefsHelper(AppHost.app)
        prefs.putBoolean("isForeground", true)
        prefs.putInt("app_open_count", 2)
        AppHost.grantAccess()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Idling 500 and then 200 brackets the delay on both sides.
        AppHost.idle(500)
        assertNull(AppHost.nextStarted())
        AppHost.idle(200)
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
        // A count stored as 2 reads 3 after one start.
        assertEquals(3, prefs.getInt("app_open_count"))
    }
}
