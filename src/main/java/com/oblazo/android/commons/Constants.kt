/*
 * Compile-time values shared across the code: permission and service request codes, base endpoints
 * for device, inbox and in-app calls, geofence timing and radius, property keys and platform
 * names.
 */
package com.oblazo.android.commons

object Constants {
    const val REQUEST_PERMISSION_CODE = 50001
    const val REQUEST_PUSH_PERMISSION_CODE = 50002

    const val DEVICE_API = "https://device-api.pushvendor.example/v1"
    const val DEVICE_API_V2 = "https://device-api.pushvendor.example/v2"
    const val INBOX_API = "https://inbox-api.pushvendor.example/v1"
    const val INAPP_API = "https://inapp-api.pushvendor.example/v1"

    const val SERVICE_STATISTIC_CODE = 50010
    const val SERVICE_NIGHT_CODE = 50011
    const val SERVICE_LOCATION_CODE = 50012

    /**
     * 86400000 ms is 24 hours. It is declared Long, while the two-minute and ten-minute geofence
     * delays below are Int.
     */
    const val GEOFENCE_EXPIRATION_IN_MILLISECONDS: Long = 86400000
    const val GEOFENCE_RADIUS_IN_METERS = 150f
    const val GEOFENCE_RESPONSIVE_IN_MILISECONDS = 2 * 60 * 1000
    const val GEOFENCE_DWELL_IN_MILLISECONDS = 10 * 60 * 1000

    const val PROPERTY_ICON = "oblazo.icon"
    const val PROPERTY_COLOR = "oblazo.color"
    const val PROPERTY_ACTIVITY = "oblazo.activity"

    const val TOKEN = "token"
    const val SHARED_PREFERENCES_GOOGLE = "com.google.android.gms.appid"

    const val PLATFORM_ANDROID = "android"
    const val PLATFORM_HARMONY = "harmony"
    /**
     * Resolves to PLATFORM_ANDROID.
     */
    const val PLATFORM_DEFAULT = PLATFORM_ANDROID
}
