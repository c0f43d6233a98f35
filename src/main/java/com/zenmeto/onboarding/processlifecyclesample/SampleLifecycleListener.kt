package com.zenmeto.onboarding.processlifecyclesample

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/** Logs when the app as a whole comes to the foreground and goes to the background. */
class SampleLifecycleListener : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        Log.d(TAG, "app in foreground")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.d(TAG, "app in background")
    }

    companion object {
        private const val TAG = "SampleLifecycleListener"
    }
}
