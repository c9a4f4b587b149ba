/*
 * Settings screen that syncs its checkboxes with the notification listener status and stored
 * preferences, and turns row clicks into intents, dialogs and ad consent calls. onCreate opens a
 * MessageDatabase that stays open until onDestroy closes it, and the clear dialog's clearAll
 * relies on that order. All preferences go through one PrefsHelper: the pro flag hides ad banners,
 * the app_not checkbox writes its value on every change, and the consent dialog stores
 * user_consent before passing it on to StartAppSDK. The companion object keeps a process-wide flag
 * that is raised after messages are cleared.
 */
package com.galdenor.whatsdeleted.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galdenor.whatsdeleted.R
import com.galdenor.whatsdeleted.database.MessageDatabase
import com.galdenor.whatsdeleted.utils.FontSpan
import com.galdenor.whatsdeleted.utils.PermissionUtils
import com.galdenor.whatsdeleted.utils.PrefsHelper
import com.startapp.android.publish.ads.banner.Mrec
import com.startapp.android.publish.adsCommon.StartAppSDK

class SettingsActivity : AppCompatActivity() {

    private lateinit var sharedPreference: PrefsHelper
    private lateinit var database: MessageDatabase
    private var isPro: Boolean = false
    /**
     * Action string for the system screen where notification listener access is granted; the
     * checkbox opens that screen instead of changing the permission itself.
     */
    private val settingsAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sharedPreference = PrefsHelper(this)
        database = MessageDatabase(this)
        // Opened here and closed in onDestroy, so the database stays open for the clearAll call in
        // the clear dialog.
        database.open()
        // Defaults to false, so banners stay unless the stored flag is true; showClearDialog reads
        // this same field.
        isPro = sharedPreference.getBoolean("isPRo", false)

        if (isPro) {
            findViewById<Mrec>(R.id.adViewSettingsStart).hideBanner()
        }


        val s = SpannableString("Settings")
        // The font span covers the whole title, from 0 to 8, which is the length of the text.
        s.setSpan(FontSpan(this, "LobsterTwo-Bold.otf"), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar!!.setTitle(s)


        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setupListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the up arrow is handled, but every item, matched or not, is reported as consumed by
        // returning true.
        when (item.itemId) {

            android.R.id.home
            -> {
                finish()
                // Called after finish so the right_in and right_out animations replace the default
                // close transition.
                overridePendingTransition(R.anim.right_in, R.anim.right_out)
                return true
            }
        }

        return true
    }


    override fun onResume() {
        // Re-reads the listener status on every return, since the user may have changed access in
        // the system settings opened from this checkbox.
        val checkNoti = findViewById<CheckBox>(R.id.check_box_noti)
        checkNoti.isChecked = PermissionUtils.isNotificationListenerEnabled(this)

        super.onResume()
    }


    private fun setupListeners() {

        val checkNoti = findViewById<CheckBox>(R.id.check_box_noti)
        checkNoti.isChecked = PermissionUtils.isNotificationListenerEnabled(this)

        // A click still flips the box locally, but the state shown is reset from the real status
        // in onResume.
        findViewById<CheckBox>(R.id.check_box_noti).setOnClickListener {
            val intent = Intent(settingsAction)
            startActivity(intent);
        }

        val checkBoxApp = findViewById<CheckBox>(R.id.check_box_app_not)
        // Defaults to true when nothing is stored; the listener below writes each change at once.
        checkBoxApp.isChecked = sharedPreference.getBoolean("app_not", true)

        findViewById<CheckBox>(R.id.check_box_app_not).setOnCheckedChangeListener { buttonView, isChecked ->

            sharedPreference.putBoolean("app_not", isChecked)
        }

        findViewById<LinearLayout>(R.id.clearmsgs_layout).setOnClickListener { showClearDialog() }

        findViewById<LinearLayout>(R.id.layout_rate).setOnClickListener {

            // The toast is shown before either store intent starts.
            Toast.makeText(this, "THANK YOU.", Toast.LENGTH_SHORT).show()
            try {

                // Tries the market scheme first; if no installed app handles it, the
                // ActivityNotFoundException leads to the web page for the same package.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
            }

        }

        findViewById<LinearLayout>(R.id.layout_invite).setOnClickListener {

            val shareIntent = Intent(android.content.Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // The package name is appended right after the share_msg string, with no separator
            // added here.
            val shareBody = getString(R.string.share_msg) +
                    packageName
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title")
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(shareIntent, "Choose sharing method"))

        }

        findViewById<LinearLayout>(R.id.layout_privacy_policy).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
        findViewById<LinearLayout>(R.id.layout_advert_policy).setOnClickListener {
            showConsentDialog()
        }
    }

    override fun onBackPressed() {
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
        super.onBackPressed()
    }

    override fun onDestroy() {
        database.close()
        super.onDestroy()
    }




    /**
     * Both dialog builders call show before replacing the window content, so the inflated layout
     * replaces the one AlertDialog installs when shown. The transparent background and
     * wrap_content size let the custom layout draw its own frame.
     */
    private fun showClearDialog() {
        val popupDialog = AlertDialog.Builder(this).create()
        popupDialog.show()
        val popupView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.alert_clear, null)
        popupDialog.window!!.setContentView(popupView)
        popupDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation_2
        popupDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupDialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Clearing these flags lets views inside the custom layout take focus and bring up the
        // input method.
        popupDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        if (isPro) {
            popupView.findViewById<Mrec>(R.id.adViewSettingsStart).hideBanner()
        }

        val btnNo = popupView.findViewById<View>(R.id.btn_no) as TextView
        // The No button only dismisses the dialog, through DialogDismissListener.
        btnNo.setOnClickListener(DialogDismissListener(popupDialog))
        val btnYes = popupView.findViewById<View>(R.id.btn_yes) as TextView
        // Yes wipes all stored messages, then raises the companion flag that isConsentGiven
        // reports.
        btnYes.setOnClickListener {
            database.clearAll()
            Toast.makeText(this@SettingsActivity, "Messages cleared", Toast.LENGTH_SHORT).show()
            popupDialog.dismiss()
            setConsentFlag(true)
        }
    }

    private fun showConsentDialog() {
        val popupDialog = AlertDialog.Builder(this).create()
        popupDialog.show()
        val popupView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.alert_concent, null)
        popupDialog.window!!.setContentView(popupView)
        popupDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation_2
        popupDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupDialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        val btnNo = popupView.findViewById<View>(R.id.btn_no_conc) as ImageView
        // No dismisses first and then stores false; Yes stores true and dismisses last. Both pass
        // on the value read back from the preferences, which is the one just written.
        btnNo.setOnClickListener {
            popupDialog.dismiss()
            sharedPreference.putBoolean("user_consent", false)
            setAdsConsent(sharedPreference.getBoolean("user_consent", false))
        }
        val btnYes = popupView.findViewById<View>(R.id.btn_yes_conc) as TextView
        btnYes.setOnClickListener {
            sharedPreference.putBoolean("user_consent", true)
            setAdsConsent(sharedPreference.getBoolean("user_consent", false))
            popupDialog.dismiss()
        }
    }

    private fun setAdsConsent(hasConsent: Boolean) {
        // The unit id is a fixed string, and the consent time is the moment of the call in
        // milliseconds since the epoch.
        val MY_UNIT_ID = "pas"
        val CONSENT_DATE: Long = System.currentTimeMillis()
        StartAppSDK.setUserConsent(
            this,
            MY_UNIT_ID,
            CONSENT_DATE,
            hasConsent
        )
    }


    /**
     * Companion state is shared by every instance in the process and is not persisted, so it
     * starts as false again after the process restarts.
     */
    companion object {

        // Raised once the stored messages have been cleared
        private var consentFlag: Boolean = false

        val isConsentGiven: Boolean
            get() = consentFlag

        fun setConsentFlag(flag: Boolean) {
            consentFlag = flag
        }
    }


}
