/*
 * Callbacks for a forced leave request. Success, connection failure and exception failure are each
 * only logged under the onboarding tag, with no state change and no retry.
 */
package com.zenmeto.onboarding.facial.view

import android.util.Log
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener
import java.net.HttpURLConnection

class ForceLeaveListener: ServiceControllerListener.ListenerLeave {

    override fun onListenerLeaveSuccess(response: String) {
        Log.e("onboarding", "forceLeave onListenerLeaveSuccess")
    }

    override fun onListenerLeaveConnectionFailure(error: HttpURLConnection) {
        Log.e("onboarding", "forceLeave onListenerLeaveConnectionFailure")
    }

    override fun onListenerLeaveExceptionFailure(error: Exception) {
        Log.e("onboarding", "forceLeave onListenerLeaveExceptionFailure")
    }
}
