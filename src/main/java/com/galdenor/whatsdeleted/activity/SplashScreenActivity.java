package com.galdenor.whatsdeleted.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

/**
 * On each resume, two gates are checked in order: the stored consent to run in the background,
 * then background permission. The app moves on to MainActivity only when both pass.
 */
public final class SplashScreenActivity extends AppCompatActivity {
    private AlertDialog dialog;
    /**
     * Opens the system screen for granting notification listener access.
     */
    private final String notificationSettingsAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    public PrefsHelper prefs;
    private boolean isPro;
    private final int splashDelay = 600;
    /**
     * 172800000 ms = 48 hours.
     */
    private final int reminderInterval = 172800000;

    public final PrefsHelper getPrefs() {
        PrefsHelper result = this.prefs;

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 1 is MODE_NIGHT_NO, which forces the light theme before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(1);
        Context context = (Context)this;
        this.prefs = new PrefsHelper(context);
        PrefsHelper prefsHelper = this.prefs;

        this.isPro = prefsHelper.getBoolean("isPRo", false);
        // Pro users skip ad SDK setup, and the SDK is told a purchase was made instead.
        if (!this.isPro) {
            StartAppSDK.init((Activity)this, "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();
        }else {
            StartAppSDK.inAppPurchaseMade(context);
        }

        this.setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        // Running on every resume means that coming back from the settings screen re-checks both
        // gates.
        this.checkForeground();
        super.onResume();
    }

    public final void checkForeground() {
        PrefsHelper prefsHelper = this.prefs;

        if (prefsHelper.getBoolean("isForeground", false)) {
            if (PermissionUtils.Companion.isNotificationListenerEnabled((Context)this)) {
                prefsHelper = this.prefs;

                // The open count rises once per resume that passes both gates.
                int initCount = prefsHelper.getInt("app_open_count");
                prefsHelper = this.prefs;

                ++initCount;
                prefsHelper.putInt("app_open_count", initCount);
                (new Handler()).postDelayed((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        SplashScreenActivity.this.startActivity(new Intent((Context)SplashScreenActivity.this, MainActivity.class));
                        SplashScreenActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        // Finishing after the start keeps Back from returning to the splash
                        // screen.
                        SplashScreenActivity.this.finish();
                    }
                }), (long)this.splashDelay);
            } else {
                this.dialog = this.buildNotificationDialog();
                AlertDialog notificationDialog = this.dialog;

                notificationDialog.show();
            }
        } else {
            this.showBackgroundDialog();
        }

    }

    private final void showBackgroundDialog() {
        final AlertDialog foregroundDialog = (new AlertDialog.Builder((Context)this)).create();
        foregroundDialog.setTitle((CharSequence)"Let App Always Run in Background");
        foregroundDialog.setMessage((CharSequence)"Allowing WhatsDelete to always run in the background may reduce battery life. To work the app properly it is mandatory. \n\nYou can change this later from Settings > Apps & Notifications");
        // Not cancelable, so only Allow or Exit closes this dialog.
        foregroundDialog.setCancelable(false);
        foregroundDialog.setButton(-1, (CharSequence)"Allow", (android.content.DialogInterface.OnClickListener)(new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SplashScreenActivity.this.getPrefs().putBoolean("isForeground", true);
                // If access is already granted, the checks run again now and lead on to the main
                // screen.
                if (!PermissionUtils.Companion.isNotificationListenerEnabled((Context)SplashScreenActivity.this)) {
                    SplashScreenActivity.this.dialog = SplashScreenActivity.this.buildNotificationDialog();
                    AlertDialog notificationDialog = SplashScreenActivity.this.dialog;

                    notificationDialog.show();
                } else {
                    SplashScreenActivity.this.checkForeground();
                }

            }
        }));
        foregroundDialog.setButton(-2, (CharSequence)"Exit", (android.content.DialogInterface.OnClickListener)(new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SplashScreenActivity.this.getPrefs().putBoolean("isForeground", false);
                // Exit stores the refusal and closes every activity in the task.
                SplashScreenActivity.this.finishAffinity();
            }
        }));
        foregroundDialog.show();
    }

    private final AlertDialog buildNotificationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((Context)this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.notification_listener_service_explanation);
        alertDialogBuilder.setPositiveButton(R.string.yes, (android.content.DialogInterface.OnClickListener)(new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Coming back from settings triggers onResume, which runs the checks again.
                SplashScreenActivity.this.startActivityForResult(new Intent(SplashScreenActivity.this.notificationSettingsAction), 0);
                SplashScreenActivity.this.buildNotificationDialog().dismiss();
            }
        }));
        alertDialogBuilder.setNegativeButton((CharSequence)"Exit", (android.content.DialogInterface.OnClickListener)(new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SplashScreenActivity.this.finishAffinity();
            }
        }));
        AlertDialog notificationDialog = alertDialogBuilder.create();
        return notificationDialog;
    }
}
