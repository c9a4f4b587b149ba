package com.galdenor.whatsdeleted.utils

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Storage permission, notification access, bitmap loading and time text.
 */
class PermissionUtils {

    object PermissionChecker {
        private val storagePermissions =
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Both storage permissions are granted.
        fun hasPermission(context: Context) = storagePermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        // The activity asks the user for both storage permissions.
        fun requestPermission(context: Context) {
            ActivityCompat.requestPermissions(context as Activity, storagePermissions, 1)
        }

        fun formatTime(time: Long): String = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date(time))
    }

    companion object {
        @JvmField
        val checker = PermissionChecker

        // The system's enabled notification listeners include this app. Read afresh each time, as
        // the user may have changed it in the system settings.
        fun isNotificationListenerEnabled(context: Context) =
            (Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: "").split(":")
                .any { ComponentName.unflattenFromString(it)?.packageName == context.packageName }

        // The file decoded at the largest power-of-two sample that still keeps about width x height.
        fun loadScaledBitmap(path: String, width: Int, height: Int): Bitmap? {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            var sampleSize = 1
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            return BitmapFactory.decodeFile(path, options)
        }
    }
}
