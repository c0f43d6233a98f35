/*
 * Registers one lifecycle listener with the process-wide lifecycle when the application is
 * created.
 */
package com.zenmeto.onboarding.processlifecyclesample

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner

class SampleApp : Application() {

    private val lifecycleListener by lazy {
        SampleLifecycleListener()
    }

    override fun onCreate() {
        super.onCreate()
        setupLifecycleListener()
    }

    private fun setupLifecycleListener() {
        // Events describe the whole app process rather than single activities.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener)
    }
}
