/*
 * Classifies a runtime permission as GRANTED, or as DENIED when it is not granted and a rationale
 * should be shown.
 */
package com.zenmeto.onboarding.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Permission {

    val GRANTED = 0
    val DENIED = GRANTED + 1
    val BLOCKED_OR_NEVER_ASKED = DENIED + 1

    fun getPermissionStatus(activity: Activity, androidPermissionName: String): Int {
        if (ContextCompat.checkSelfPermission(activity, androidPermissionName) != PackageManager.PERMISSION_GRANTED) {
            // With no rationale expected, the first request and a permanent denial both fall into
            // this one state.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName)) {
                return BLOCKED_OR_NEVER_ASKED
            }
            return DENIED
        }
        return GRANTED
    }
}
