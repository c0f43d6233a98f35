package com.oblazo.android.inapp.Utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppShowOnce
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * ONE_MONTH is 28 days, 2,419,200,000 ms; the 1000L keeps the product in Long, since it exceeds
 * Int.MAX_VALUE.
 */
object PopUpUtils {
    /**
     * Select time to show the In-App after it has been dismissed forever.    */
    const val ONE_MONTH: Long = 1000L * 60 * 60 * 24 * 28

    /**
     * Dismiss forever check.
     *
     * @param context
     * @param inApp
     * @return boolean That says if the In-App has been dismissed forever or not.
     */
    fun isInAppDismissForever(context: Context?, inApp: InApp): Boolean {
        val dismissForeverList = PreferenceUtils.getInAppDismissForever(context)
        var dismissForeverJSON = JSONArray()

        // With nothing stored the list is empty and the In-App is never reported as dismissed.
        if (dismissForeverList != null) {
            dismissForeverJSON = InAppUtils.convertToJSONArray(dismissForeverList)
        }

        val size = dismissForeverJSON.length()

        for (i in 0 until size) {
            val showOnceJSON = dismissForeverJSON.getString(i)
            val showOnce = InAppShowOnce(showOnceJSON)

            // Entries lacking either id never match.
            if (showOnce.inAppId != null && showOnce.lastVersionId != null) { //Check If the ids in the stored JSON are equal to the ids
                // of the In-App.
                if (showOnce.inAppId == inApp.inAppId.toString() && showOnce.lastVersionId == inApp.lastVersionId) {
                    // A match counts whatever its expiredDate; expiry is not checked here.
                    return true
                }
            }
        }

        return false
    }

    /**
     * Adds a new In-App to the arrayList of dismiss forever In-Apps or updates the date if it already exists.
     *
     * @param context
     * @param inApp
     */
    fun addNewInAppToDismissForever(context: Context?, inApp: InApp) {
        try {
            // Locale.US keeps the stored digits ASCII; no zone is written, so the default time
            // zone applies.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val dismissForeverList = PreferenceUtils.getInAppDismissForever(context)
            var finalArray = ""

            val finalArrayJSON = JSONArray()
            var dismissForeverJSON = JSONArray()

            if (dismissForeverList != null) {
                dismissForeverJSON = InAppUtils.convertToJSONArray(dismissForeverList)
            }

            val size = dismissForeverJSON.length()

            var isItIn = false

            for (i in 0 until size) {
                val showOnceJSON = dismissForeverJSON.getString(i)
                val showOnce = InAppShowOnce(showOnceJSON)
                finalArray = showOnceJSON

                if (showOnce.inAppId != null && showOnce.lastVersionId != null) { //Check If the ids in the stored JSON are equal to the ids
                    // of the In-App.
                    if (showOnce.inAppId == inApp.inAppId.toString() && showOnce.lastVersionId == inApp.lastVersionId) { //If the In-App has not expired, just update the createdDate and the expiredDate.
                        //Check expiredDate
                        finalArray = ""
                        val dateExpired = showOnce.expiredDate?.let { dateFormatter.parse(it) }
                        val now = Date()


                        // Only an unexpired entry is refreshed to now and now plus ONE_MONTH.
                        if (!now.after(dateExpired)) {
                            showOnce.createdDate = dateFormatter.format(System.currentTimeMillis())
                            showOnce.expiredDate = dateFormatter.format(System.currentTimeMillis() + ONE_MONTH)
                            finalArray = showOnce.toString()
                        }

                        // Set even for an expired match, so no new entry is added for it.
                        isItIn = true
                    }
                }

                if (finalArray != "") {
                    finalArrayJSON.put(finalArray)
                }
            }



            // A new entry is created now and expires ONE_MONTH later.
            if (!isItIn) {
                val showOnce = InAppShowOnce(inApp.inAppId.toString(), inApp.schema.code, dateFormatter.format(System.currentTimeMillis()), dateFormatter.format(System.currentTimeMillis() + ONE_MONTH), null, null, inApp.lastVersionId).toString()
                finalArrayJSON.put(JSONObject(showOnce))
            }
            // Written last, so any earlier exception leaves the stored list unchanged.
            PreferenceUtils.setInAppDismissForever(context, finalArrayJSON.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scale the webView to fill the screen.
     *
     * @param widthWebview
     * @param heightWebview
     * @return scaleInPx
     */
    fun fullScreenResize(widthWebview: Int, heightWebview: Int): DoubleArray {
        val sizeWebview = DoubleArray(2)
        // Target box is 90% of the screen in each direction.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels * 0.9
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels * 0.9

        val restWidth = screenWidth - widthWebview.toDouble()
        val restHeight = screenHeight - heightWebview.toDouble()

        // When the webview fits, both sides grow by the smaller spare amount. Screen 1000x2000
        // gives 900x1800; webview 300x400 has spare 600 and 1400, so it becomes 900x1000.
        // Otherwise the 90% box is returned as is.
        if (restWidth >= 0 && restHeight >= 0) {
            if (restWidth > restHeight) {
                sizeWebview[0] = widthWebview.toDouble() + restHeight
                sizeWebview[1] = heightWebview.toDouble() + restHeight
            } else {
                sizeWebview[0] = widthWebview.toDouble() + restWidth
                sizeWebview[1] = heightWebview.toDouble() + restWidth
            }
        } else {
            sizeWebview[0] = screenWidth
            sizeWebview[1] = screenHeight
        }

        return sizeWebview
    }

    /**
     * Scale the webView to fit the screen.
     *
     * @param widthWebview
     * @param heightWebview
     * @return scale factor
     */
    fun scalePopUp(widthWebview: Float, heightWebview: Float): Double {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toDouble()
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toDouble()

        // A side that fits gets factor 1.0.
        val scaleWidth = if ((widthWebview > screenWidth)) (screenWidth / widthWebview) else 1.0
        val scaleHeight = if ((heightWebview > screenHeight)) (screenHeight / heightWebview) else 1.0
        val multiplyFactor: Double

        //Choose the smaller of the two.
        if (scaleWidth == scaleHeight) {
            multiplyFactor = scaleHeight
        } else {
            if (scaleWidth < scaleHeight) {
                //Decrease the scale by 10% more.
                multiplyFactor = scaleWidth * 0.9
            } else {
                multiplyFactor = scaleHeight * 0.9
            }
        }

        return multiplyFactor
    }

    /**
     * Converts dip to pixels with the display density; 10 dip at density 2.0 gives 20f.
     */
    fun changeToDP(context: Context, dip: Int): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip.toFloat(), context.resources.displayMetrics
        )
    }
}
