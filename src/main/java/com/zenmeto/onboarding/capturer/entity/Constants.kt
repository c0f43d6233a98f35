package com.zenmeto.onboarding.capturer.entity

object Constants {
    /** Off and on times, in milliseconds, of the vibration on a capture. */
    val VIBRATE_PATTERN = longArrayOf(0, 70, 10, 40)
}
