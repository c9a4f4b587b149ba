/*
 * Splash screen that lets the user into MainActivity only once two conditions hold: consent to
 * background running, kept in preferences as "isForeground", and notification-listener access
 * enabled in system settings. onCreate sets up the ad SDK from the "isPRo" flag and inflates the
 * layout. onResume runs checkForeground every time the screen returns, so coming back from the
 * settings screen re-runs the checks. When both conditions hold, an open counter is bumped and
 * MainActivity starts after 600 ms; otherwise a dialog asks for whichever is missing, and each
 * dialog's Exit closes the app's task.
 */
package com.galdenor.whatsdeleted.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.galdenor.whatsdeleted.R;
import com.galdenor.whatsdeleted.utils.PermissionUtils;
import com.galdenor.whatsdeleted.utils.PrefsHelper;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public final class SplashScreenActivity extends AppCompatActivity {
    private AlertDialog dialog;
    /**
     * Intent action that opens the system screen for granting notification-listener access.
     */
    private final String notificationSettingsAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    public PrefsHelper prefs;
    private boolean isPro;
    /**
     * Wait in milliseconds before moving on to MainActivity.
     */
    private final int splashDelay = 600;
    private final int reminderInterval = 172800000;

    public final PrefsHelper getPrefs() {
        return this.prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        this.prefs = new PrefsHelper(this);

        // Non-pro users get the ad SDK started with its splash ad turned off; pro users are
        // reported to the SDK as having made a purchase.
        this.isPro = this.prefs.getBoolean("isPRo", false);
        if (!this.isPro) {
            StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();
        }else {
            StartAppSDK.inAppPurchaseMade(this);
        }

        this.setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        this.checkForeground();
        super.onResume();
    }

    public final void checkForeground() {
        // Consent is checked first; the notification dialog appears only after background running
        // has been allowed.
        if (this.prefs.getBoolean("isForeground", false)) {
            if (PermissionUtils.Companion.isNotificationListenerEnabled(this)) {
                // Counts once for each resume that passes both checks.
                int initCount = this.prefs.getInt("app_open_count");
                ++initCount;
                this.prefs.putInt("app_open_count", initCount);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        SplashScreenActivity.this.startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                        SplashScreenActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        // Finishing after the start removes the splash from the back stack, so
                        // back from MainActivity does not return here.
                        SplashScreenActivity.this.finish();
                    }
                }, this.splashDelay);
            } else {
                this.dialog = this.buildNotificationDialog();
                this.dialog.show();
            }
        } else {
            this.showBackgroundDialog();
        }

    }

    private final void showBackgroundDialog() {
        final AlertDialog foregroundDialog = (new AlertDialog.Builder(this)).create();
        foregroundDialog.setTitle("Let App Always Run in Background");
        foregroundDialog.setMessage("Allowing WhatsDelete to always run in the background may reduce battery life. To work the app properly it is mandatory. \n\nYou can change this later from Settings > Apps & Notifications");
        // Not cancelable, so the user must pick Allow or Exit.
        foregroundDialog.setCancelable(false);
        foregroundDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Allow", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Stored before the listener check so later resumes skip this dialog.
                SplashScreenActivity.this.getPrefs().putBoolean("isForeground", true);
                // If access is already granted, the checks run again now and lead on to the main
                // screen.
                if (!PermissionUtils.Companion.isNotificationListenerEnabled(SplashScreenActivity.this)) {
                    SplashScreenActivity.this.dialog = SplashScreenActivity.this.buildNotificationDialog();
                    SplashScreenActivity.this.dialog.show();
                } else {
                    SplashScreenActivity.this.checkForeground();
                }

            }
        });
        foregroundDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SplashScreenActivity.this.getPrefs().putBoolean("isForeground", false);
                // finishAffinity closes every activity in this task, not only the splash.
                SplashScreenActivity.this.finishAffinity();
            }
        });
        foregroundDialog.show();
    }

    private final AlertDialog buildNotificationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.notification_listener_service_explanation);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Opens the settings screen; when the user comes back, onResume calls
                // checkForeground again to see whether access was granted.
                SplashScreenActivity.this.startActivityForResult(new Intent(SplashScreenActivity.this.notificationSettingsAction), 0);
                SplashScreenActivity.this.buildNotificationDialog().dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SplashScreenActivity.this.finishAffinity();
            }
        });
        return alertDialogBuilder.create();
    }
}
