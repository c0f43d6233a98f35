package com.zenmeto.doblogger.library.entities

/** A log line's level; [value] is the android.util.Log priority sent to the log server. */
enum class LogType(val value: Int) {
    VERBOSE(2), DEBUG(3), INFO(4), WARNING(5), ERROR(6)
}
