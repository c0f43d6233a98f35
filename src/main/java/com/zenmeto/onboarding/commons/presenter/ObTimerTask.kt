package com.zenmeto.onboarding.commons.presenter

import java.util.TimerTask

/**
 * A step's timeout, scheduled once a second: each run reports the seconds elapsed (from 0), and
 * after [timeout] runs the task expires and stops. While paused, runs are skipped and not counted.
 */
class ObTimerTask(private val timeout: Long, private val listener: TimerTaskListener) : TimerTask() {

    constructor(timeout: Int, listener: TimerTaskListener) : this(timeout.toLong(), listener)

    private var ticks = 0L
    @Volatile
    private var paused = false

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    override fun run() {
        if (paused) return
        if (ticks >= timeout) {
            cancel()
            listener.onExpired()
        } else {
            listener.onTick(ticks++)
        }
    }

    interface TimerTaskListener {
        fun onExpired()
        fun onTick(ticks: Long)
    }
}
